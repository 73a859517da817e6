/*
 * Turns the VCF files of one raw bioassay into Lucene documents for a shared IndexWriter. call
 * reads each file's header to get the sample names, then walks its lines and adds one document per
 * alternate allele, counting variants and sample values as it goes. After the last file, a summary
 * document stores both counts under mainId. Between lines it checks whether the index is closing;
 * if it is, it stops, marks itself aborted and adds no summary. It returns itself, so whoever runs
 * the Callable can read the counts and the aborted flag.
 */
package net.sf.zalrabex.varsearch.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLog;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLogger;
import net.sf.zalrabex.varsearch.vcf.VcfParser;
import net.sf.zalrabex.varsearch.vcf.VcfParser.VcfHeader;
import net.sf.zalrabex.varsearch.vcf.VcfParser.VcfLine;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.slf4j.LoggerFactory;

/**
 * Reads the VCF files of one raw bioassay and adds its variants to the index.
 * <p>Each alternate allele on a VCF line is one document with the samples
 * whose genotype holds that allele (all samples if the index holds all genotypes).
 * When all files have been read, a summary document with the number of
 * variants and genotypes is added.
 */
public class Indexer implements Callable<Indexer>
{
  private static final ExtensionsLogger logger = ExtensionsLog.getLogger("net.sf.zalrabex.varsearch.service", true).wrap(LoggerFactory.getLogger(Indexer.class));
  
  private final LuceneIndex index;
  private final IndexWriter writer;
  /**
   * Only used in the debug message.
   */
  private final int numRba;
  private final RawBioAssay rba;
  private final List<VcfFile> vcfFiles;
  private int numVariants;
  /**
   * Counts the sample values added across all files of the raw bioassay; with all genotypes on,
   * every sample counts once for every allele.
   */
  private int numGenotypes;
  private boolean aborted;
  
  /**
   * @param index The index, which tells if all genotypes should be indexed and if it is closing
   * @param writer The writer to add documents to
   * @param numRba The sequence number of this raw bioassay in the indexing job
   * @param rba The raw bioassay
   * @param vcfFiles The VCF files of the raw bioassay
   */
  public Indexer(LuceneIndex index, IndexWriter writer, int numRba, RawBioAssay rba, List<VcfFile> vcfFiles)
  {
    this.index = index;
    this.writer = writer;
    this.numRba = numRba;
    this.rba = rba;
    this.vcfFiles = vcfFiles;
  }
  
  @Override
  public Indexer call() throws IOException
  {
    logger.debug("Indexing #" + numRba + ": " + rba.getName());
    boolean allGenotypes = index.getIndexAllGenotypes();
    for (VcfFile vcf : vcfFiles)
    {
      try (VcfParser parser = new VcfParser(vcf))
      {
        VcfHeader header = parser.parseHeaders();
        // Sample names come from the #CHROM header, so a file without that header cannot be read
        // and ends call with an exception.
        if(header == null) throw new IOException("No #CHROM header in: " + vcf.getName());
        VcfLine line;
        while((line = parser.nextLine()) != null)
        {
          if(index.isClosing())
          {
            aborted = true;
            return this;
          }
          addVariants(vcf.getName(), line, header.samples(), allGenotypes);
        }
      }
    }
    Document summary = new Document();
    addId(summary, "mainId", rba.getId());
    summary.add(new StoredField("numVariants", numVariants));
    summary.add(new StoredField("numGenotypes", numGenotypes));
    writer.addDocument(summary);
    return this;
  }
  
  private void addVariants(String fileName, VcfLine line, String[] samples, boolean allGenotypes) throws IOException
  {
    List<List<String>> genotypes = new ArrayList<>(samples.length);
    for(int s=0; s<samples.length; s++)
    {
      String gt = line.format(s, "GT");
      // GT values are split on / and |, so both 0/1 and 0|1 give the alleles 0 and 1. A sample
      // without a GT gets an empty list and matches no allele.
      genotypes.add(gt == null ? List.of() : Arrays.asList(gt.split("[/|]")));
    }
    String[] alts = line.col(4).split(",");
    for(int a=0; a<alts.length; a++)
    {
      // GT numbers the alternate alleles from 1 because 0 is the reference, so the first ALT entry
      // is allele 1. For example, with ALT T,G and GT 1/2, the sample is kept on both documents.
      String allele = Integer.toString(a + 1);
      Document doc = new Document();
      int numSamples = 0;
      for(int s=0; s<samples.length; s++)
      {
        if(allGenotypes || genotypes.get(s).contains(allele))
        {
          doc.add(new StringField("sample", samples[s], Store.YES));
          numSamples++;
        }
      }
      // An allele that no sample has is skipped, unless there are no samples at all
      if(numSamples == 0 && samples.length > 0) continue;
      
      addId(doc, "rbaId", rba.getId());
      doc.add(new StringField("fileName", fileName, Store.YES));
      doc.add(new StringField("chrom", line.chr(), Store.YES));
      doc.add(new StringField("pos", line.col(1), Store.YES));
      doc.add(new StringField("ref", line.col(3), Store.YES));
      doc.add(new StringField("alt", alts[a], Store.YES));
      String snpId = line.col(2);
      // A dot means the line has no id, and the snpId field is then left out of the document.
      if(!".".equals(snpId)) doc.add(new StringField("snpId", snpId, Store.YES));
      writer.addDocument(doc);
      numVariants++;
      numGenotypes += numSamples;
    }
  }
  
  /**
   * Each id goes in three forms: a point for exact and range queries, a doc value for reading per
   * document while collecting, and a stored value for the loaded document.
   */
  private void addId(Document doc, String field, int id)
  {
    doc.add(new IntPoint(field, id));
    doc.add(new NumericDocValuesField(field, id));
    doc.add(new StoredField(field, id));
  }
  
  public RawBioAssay getRawBioAssay()
  {
    return rba;
  }
  
  public int getNumVariants()
  {
    return numVariants;
  }
  
  public int getNumGenotypes()
  {
    return numGenotypes;
  }
  
  /**
   * True if the indexing stopped because the index is closing.
   */
  public boolean wasAborted()
  {
    return aborted;
  }
}
