/*
 * Saves one raw bioassay per VCF file named on the command line, indexes them in a SplitIndex
 * under the index folder, and runs a Lucene query against that index. The raw bioassays are saved
 * and committed first. The index is then opened with a locator that maps each raw bioassay id back
 * to its file. The query is parsed before any indexing, so bad query text ends the run early.
 * Counts, the matching raw bioassays with their matching variants, and the hit summary are
 * printed, and the index and database control are closed at the end.
 */
package net.sf.zalrabex.varsearch.example;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.sf.zalrabex.core.DbControl;
import net.sf.zalrabex.core.ItemQuery;
import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.SessionControl;
import net.sf.zalrabex.util.extensions.InvokationContext;
import net.sf.zalrabex.varsearch.LuceneColumnFactory;
import net.sf.zalrabex.varsearch.index.LuceneIndex;
import net.sf.zalrabex.varsearch.index.SplitIndex;
import net.sf.zalrabex.varsearch.index.VcfFile;
import net.sf.zalrabex.varsearch.query.LuceneQueryFactory;
import net.sf.zalrabex.varsearch.query.QueryResult;
import net.sf.zalrabex.varsearch.service.VarSearchService;

/**
 * Plays the host platform: indexes the VCF files given, one raw bioassay
 * per file, and runs a query on the index.
 * <p>Usage: Example &lt;index folder&gt; &lt;query&gt; &lt;vcf file&gt;...
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    if(args.length < 3)
    {
      fail("Usage: Example <index folder> <query> <vcf file>...");
    }
    SessionControl root = new SessionControl();
    // The service keeps this session as its root session.
    VarSearchService.getInstance().start(root);
    DbControl dc = root.newDbControl("Variant search example");
    
    List<RawBioAssay> rawBioAssays = new ArrayList<>();
    Map<Integer, VcfFile> vcfFiles = new HashMap<>();
    for(int i=2; i<args.length; i++)
    {
      File file = new File(args[i]);
      if(!file.isFile()) fail("No such VCF file: " + file);
      // Ids follow the argument position: the first file (args[2]) gets id 1, the second gets id
      // 2, and so on, and the map below uses these ids as keys.
      RawBioAssay rba = new RawBioAssay(i - 1, file.getName());
      dc.saveItem(rba);
      rawBioAssays.add(rba);
      vcfFiles.put(rba.getId(), new VcfFile(file));
    }
    dc.commit();
    
    SplitIndex idx = new SplitIndex("example");
    idx.setName("example");
    idx.setVcfFileLocator((db, rba) -> List.of(vcfFiles.get(rba.getId())));
    // The index lives in a subfolder named after the index inside the given folder, and searches
    // get a pool of two threads made by the index's query thread factory.
    idx.open(new File(args[0], idx.getName()), Executors.newFixedThreadPool(2, new LuceneIndex.QueryThreadFactory(idx.getId())));
    try
    {
      LuceneQueryFactory.LuceneFilterAction<?> filterAction;
      try
      {
        filterAction = idx.createFilterAction(new InvokationContext<>(args[1]));
      }
      catch(IllegalArgumentException ex)
      {
        fail("Query does not parse: " + ex.getMessage().lines().findFirst().orElse(""));
        // fail never returns, but the compiler cannot know that, so this return keeps filterAction
        // definitely assigned.
        return;
      }
      
      // Variants from an earlier run in the same folder are replaced
      idx.removeFromIndex(dc, idx.getIndexedRawBioAssays(), null);
      List<RawBioAssay> indexed = idx.addToIndex(dc, rawBioAssays, (percent, message) -> System.out.println(percent + "% " + message));
      for(RawBioAssay rba : rawBioAssays)
      {
        // addToIndex gives null when the whole job fails, and it leaves out raw bioassays whose
        // files could not be read.
        if(indexed == null || !indexed.contains(rba))
        {
          System.out.println(rba.getName() + ": not indexed");
        }
        else
        {
          System.out.println(rba.getName() + ": " + idx.countVariants(rba) + " variants, " + idx.countGenotypes(rba) + " genotypes");
        }
      }
      System.out.println("Index: " + idx.getNumRawBioAssays() + " raw bioassays, " + idx.getNumVariants() + " variants, " + idx.getSizeOnDisk() + " bytes on disk");
      
      ItemQuery<RawBioAssay> query = RawBioAssay.getQuery();
      // Restricting the query runs the search and caches its result under the query text, so
      // getResult below reads the result from the cache.
      filterAction.filter(query);
      LuceneColumnFactory.LuceneColumnAction<?, ?> column = idx.createColumnAction(filterAction);
      System.out.println("Query: " + filterAction.getQuery());
      for(RawBioAssay rba : query.list(dc))
      {
        System.out.println("  " + rba.getName() + ": " + column.getValue(rba));
      }
      QueryResult result = filterAction.getResult();
      System.out.println("Hits: " + result.getHits() + " raw bioassays (" + result.getTotalDocuments() + " variants); timed out: " + result.hasTimedOut());
    }
    finally
    {
      idx.close();
      dc.close();
    }
  }
  
  private static void fail(String message)
  {
    System.err.println(message);
    System.exit(1);
  }
}
