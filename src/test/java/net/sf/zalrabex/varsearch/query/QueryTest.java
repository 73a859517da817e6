/*
 * Tests the variant search against a real Lucene index built from two small VCF files, one
 * tabix-indexed a.vcf.gz and one plain b.vcf. Before each test, setUp saves the raw bioassays,
 * writes both files, opens a split index with a map keyed 1 and 2, and indexes the raw bioassays;
 * tearDown then closes the index. Filter actions made from query text restrict an ItemQuery, give
 * a cached QueryResult and feed column actions. The collectors, the cache, the lookup of a
 * SnpPosRef in a VCF file and the wildcard query fields are also driven directly.
 */
package net.sf.zalrabex.varsearch.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.zalrabex.core.DbControl;
import net.sf.zalrabex.core.ItemQuery;
import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.SessionControl;
import net.sf.zalrabex.util.extensions.InvokationContext;
import net.sf.zalrabex.varsearch.TestData;
import net.sf.zalrabex.varsearch.index.SplitIndex;
import net.sf.zalrabex.varsearch.index.VcfFile;
import net.sf.zalrabex.varsearch.vcf.VcfParser;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTest
{
  /**
   * JUnit makes a fresh directory for each test and removes it afterwards, so the VCF files
   * written by one test never reach another.
   */
  @TempDir
  File dir;
  
  private DbControl dc;
  private List<RawBioAssay> rbas;
  /**
   * Kept so that the position lookup test can reread the same tabix-indexed file.
   */
  private VcfFile vcf1;
  private SplitIndex idx;
  
  @BeforeEach
  void setUp() throws IOException
  {
    SessionControl sc = new SessionControl();
    rbas = TestData.saveRawBioAssays(sc);
    dc = sc.newDbControl("test");
    vcf1 = TestData.writeIndexed(dir, "a.vcf.gz", TestData.VCF1);
    idx = TestData.openIndex(dir, false, Map.of(1, List.of(vcf1), 2, List.of(TestData.write(dir, "b.vcf", TestData.VCF2))));
    // Every test starts from these documents: four variant documents from a.vcf.gz and three from
    // b.vcf, seven in all, as the counts further down show.
    idx.addToIndex(dc, rbas, null);
  }
  
  @AfterEach
  void tearDown()
  {
    idx.close();
    dc.close();
  }
  
  /**
   * The query text travels as the context's current item, and a text that will not parse fails
   * here already, as the last check of the first test shows.
   */
  private LuceneQueryFactory.LuceneFilterAction<?> filterAction(String query)
  {
    return idx.createFilterAction(new InvokationContext<>(query));
  }
  
  /**
   * Names come back in id order, because the stub table is sorted by id, so the expected lists can
   * be compared in order.
   */
  private List<String> filter(String query)
  {
    ItemQuery<RawBioAssay> rbaQuery = RawBioAssay.getQuery();
    filterAction(query).filter(rbaQuery);
    List<String> names = new ArrayList<>();
    rbaQuery.list(dc).forEach(rba -> names.add(rba.getName()));
    return names;
  }
  
  @Test
  void filterRestrictsRawBioAssaysToThoseWithAMatchingVariant() throws IOException
  {
    assertEquals(List.of("rba1", "rba2"), filter("chrom:chr1 AND alt:T"));
    assertEquals(List.of("rba1"), filter("sample:S2"));
    // A bare term with no field name still finds rs3, which only raw bioassay 1 has.
    assertEquals(List.of("rba1"), filter("rs3"));
    // A query with no match must restrict to nothing, not leave the list unrestricted.
    assertEquals(List.of(), filter("chrom:chrX"));
    
    // Both chr10 lines are in b.vcf, so two documents match but only one raw bioassay id, 2, is
    // collected.
    QueryResult result = filterAction("chrom:chr10").getResult();
    assertEquals(Set.of(2), result.getIdList());
    assertEquals(2, result.getTotalDocuments());
    
    IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> filterAction("chrom:("));
    assertTrue(ex.getMessage().startsWith("Cannot parse"), ex.getMessage());
  }
  
  @Test
  void resultsComeFromTheCacheAsCopiesUntilTheIndexChanges() throws IOException
  {
    QueryResult first = filterAction("alt:T").getResult();
    QueryResult cached = filterAction("alt:T").getResult();
    // Each call hands out a new object, even when the result comes from the cache.
    assertNotSame(first, cached);
    assertEquals(Set.of(1, 2), cached.getIdList());
    // Clearing the copy's ids leaves the cached entry whole: the next lookup still reports 2 hits.
    cached.getIdList().clear();
    assertEquals(2, filterAction("alt:T").getResult().getHits());
    
    QueryCache cache = idx.getQueryCache();
    // Removing from the index replaces the cache, so the same query is run again and now finds
    // only id 1.
    idx.removeFromIndex(dc, List.of(2), null);
    assertNotSame(cache, idx.getQueryCache());
    assertEquals(Set.of(1), filterAction("alt:T").getResult().getIdList());
  }
  
  @Test
  void queryCacheDropsTheOldestEntry()
  {
    // With room for two entries, the third put pushes out "a", the first one stored, which was
    // never read in between.
    QueryCache cache = new QueryCache(2);
    cache.put("a", new QueryResult(0));
    cache.put("b", new QueryResult(0));
    cache.put("c", new QueryResult(0));
    assertNull(cache.get("a"));
    assertEquals(0, cache.get("c").getHits());
  }
  
  @Test
  void columnGivesTheMatchingVariantsSorted() throws IOException
  {
    LuceneQueryFactory.LuceneFilterAction<?> filterAction = filterAction("chrom:chr1 OR chrom:chr10");
    // The chr1 100 line of a.vcf.gz gives one entry per alternative allele, G before T.
    assertEquals("[a.vcf.gz: chr1_100_A_G, a.vcf.gz: chr1_100_A_T, a.vcf.gz: chr1_200_C_A]",
      idx.createColumnAction(filterAction).getValue(rbas.get(0)).toString());
    // Positions sort as numbers: chr10 9 comes before chr10 10, though the text "10" sorts before
    // "9".
    assertEquals("[b.vcf: chr1_100_A_T, b.vcf: chr10_9_T_C, b.vcf: chr10_10_G_A]",
      idx.createColumnAction(filterAction).getValue(rbas.get(1)).toString());
  }
  
  @Test
  void columnKeepsAtMostTenVariants() throws IOException
  {
    // This VCF has no sample columns, and all twelve lines are A>C on chr5 at positions 1 to 12.
    StringBuilder vcf = new StringBuilder("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
    for(int pos=1; pos<=12; pos++)
    {
      vcf.append("chr5\t").append(pos).append("\t.\tA\tC\t50\tPASS\t.\n");
    }
    RawBioAssay rba = new RawBioAssay(3, "rba3");
    // The locator gives c.vcf for any item, so it only affects raw bioassays indexed after this
    // point; the file just has to exist by the time addToIndex reads it.
    idx.setVcfFileLocator((db, item) -> List.of(new VcfFile(new File(dir, "c.vcf"))));
    TestData.write(dir, "c.vcf", vcf.toString());
    idx.addToIndex(dc, List.of(rba), null);
    // All twelve lines match, but the column value holds only ten.
    assertEquals(10, idx.createColumnAction(filterAction("chrom:chr5")).getValue(rba).size());
  }
  
  @Test
  void timedOutQueryCountsAllDocumentsButCollectsNoIds() throws Exception
  {
    RawBioAssayIdCollectorManager manager = new RawBioAssayIdCollectorManager("rbaId", 1);
    // The manager is made before the sleep, so the search below starts more than a second after it
    // and reports a timeout.
    Thread.sleep(1100);
    QueryResult result = idx.getIndexSearcher().search(IntPoint.newRangeQuery("rbaId", 0, 10), manager);
    assertTrue(result.hasTimedOut());
    // A timed-out search still counts all seven documents in the rbaId range 0 to 10, yet collects
    // no ids.
    assertEquals(7, result.getTotalDocuments());
    assertEquals(0, result.getHits());
    
    // The copy starts from the alt:T result (ids 1 and 2, 2 documents); the merge adds the other
    // result's 7 documents to give 9 and carries over its timeout flag.
    QueryResult merged = new QueryResult(filterAction("alt:T").getResult());
    merged.mergeResults(result);
    assertEquals(Set.of(1, 2), merged.getIdList());
    assertEquals(9, merged.getTotalDocuments());
    assertTrue(merged.hasTimedOut());
    // The merged-in result is left as it was.
    assertEquals(7, result.getTotalDocuments());
    assertEquals(Set.of(), result.getIdList());
  }
  
  @Test
  void snpCollectorsCollectVariantsFromTheIndex() throws IOException
  {
    Query allVariants = IntPoint.newRangeQuery("rbaId", 0, 10);
    SnpIdCollector ids = new SnpIdCollector(100, SplitIndex.RequestedGenotype.VARIANT);
    idx.getIndexSearcher().search(allVariants, ids);
    // Only variants with an id give an entry here, but all seven documents are counted.
    assertEquals(Set.of(new SnpIdRef("rs1"), new SnpIdRef("rs3")), Set.copyOf(ids.getVariants()));
    assertEquals(7, ids.getNumVariants());
    
    SnpPosCollector pos = new SnpPosCollector(2, SplitIndex.RequestedGenotype.VARIANT);
    idx.getIndexSearcher().search(allVariants, pos);
    assertEquals(7, pos.getNumVariants());
    // With 2 as its first argument, only two variants are kept while all seven are counted.
    assertEquals(2, pos.getVariants().size());
    // with gives a document whose "gt" field holds the given value.
    SnpDocument<SnpPosRef> doc = pos.getDocuments().iterator().next().with("gt", "0/1");
    assertEquals("0/1", doc.doc().get("gt"));
    
    AllDocsCollector all = new AllDocsCollector(100, new SortByChromAndPos());
    idx.getIndexSearcher().search(new TermQuery(new Term("chrom", "chr2")), all);
    // One collector gathers from both searches: 1 chr2 document plus 3 of raw bioassay 2 gives 4
    // hits, sorted by chromosome and then by numeric position.
    idx.getIndexSearcher().search(IntPoint.newExactQuery("rbaId", 2), all);
    List<String> order = new ArrayList<>();
    for(Document d : all.getDocuments())
    {
      order.add(d.get("chrom") + ":" + d.get("pos"));
    }
    assertEquals(List.of("chr1:100", "chr2:50", "chr10:9", "chr10:10"), order);
    assertEquals(4, all.getTotalHits());
    
    SumFieldCollector sum = new SumFieldCollector("numVariants", "numGenotypes");
    idx.getIndexSearcher().search(IntPoint.newExactQuery("mainId", 1), sum);
    // The first named field sums to 4 and the second, asked for by index 1, to 6.
    assertEquals(4, sum.getSum());
    assertEquals(6, sum.getSum(1));
  }
  
  @Test
  void snpPosRefFindsItsLineInTheVcfFile() throws IOException
  {
    // The same lookup runs on the tabix-indexed file and on a plain copy of the same content.
    for(VcfFile vcf : new VcfFile[] { vcf1, TestData.write(dir, "plain.vcf", TestData.VCF1) })
    {
      try (VcfParser parser = new VcfParser(vcf))
      {
        parser.parseHeaders();
        VcfParser.VcfLine line = parser.parseToLine(new SnpPosRef(vcf.getName(), "chr1", "200", "C", "A"));
        // The chr1 200 C>A line is found, and its second sample's GT is read.
        assertEquals("0/1", line.format(1, "GT"), vcf.getName());
      }
    }
  }
  
  @Test
  void wildcardFieldsStripTheLeadingWildcard()
  {
    // Removing the leading * leaves no wildcard at all, so a plain TermQuery is enough.
    assertEquals(new TermQuery(new Term("f", "abc")), StripWildcardQueryField.INSTANCE.newWildcardQuery("f", "*abc"));
    // A ? left after the stripped * keeps it a WildcardQuery.
    assertEquals(new WildcardQuery(new Term("f", "ab?c")), StripWildcardQueryField.INSTANCE.newWildcardQuery("f", "*ab?c"));
    // A value without a leading * gives null from this field, while the base QueryField below
    // still builds a WildcardQuery for it.
    assertNull(StripWildcardQueryField.INSTANCE.newWildcardQuery("f", "abc*"));
    assertInstanceOf(WildcardQuery.class, new QueryField().newWildcardQuery("f", "abc*"));
  }
}
