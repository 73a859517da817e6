/*
 * Supplies VCF text and helpers for the tests: writing that text as plain, gzipped, or bgzipped
 * files with tabix indexes, saving raw bioassays 1 and 2, and opening a SplitIndex whose locator
 * looks up files by raw bioassay id. Indexed without all genotypes, VCF1 gives four variant
 * documents with six sample values, and VCF2 gives three with three.
 */
package net.sf.zalrabex.varsearch;

import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.tribble.index.IndexFactory;
import htsjdk.tribble.index.tabix.TabixFormat;
import htsjdk.variant.vcf.VCFCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import net.sf.zalrabex.core.DbControl;
import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.SessionControl;
import net.sf.zalrabex.varsearch.index.LuceneIndex;
import net.sf.zalrabex.varsearch.index.SplitIndex;
import net.sf.zalrabex.varsearch.index.VcfFile;

/**
 * VCF files and indexes for the tests.
 */
public class TestData
{
  /** Two samples, a multi-allelic line, INFO flags and ANN, AD without AF. */
  public static final String VCF1 = lines(
    "##fileformat=VCFv4.2",
    "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total depth\">",
    "##INFO=<ID=DB,Number=0,Type=Flag,Description=\"dbSNP member\">",
    "##INFO=<ID=ANN,Number=.,Type=String,Description=\"Functional annotations: 'Allele | Annotation | Gene_Name'\">",
    "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
    "##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"Allelic depths\">",
    "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2",
    "chr1\t100\trs1\tA\tT,G\t50\tPASS\tDP=40;DB;ANN=T|structural_interaction_variant|G1,T|missense_variant|G1\tGT:AD\t0/1:30,10\t1/2:0,5,5",
    "chr1\t200\t.\tC\tA\t50\tPASS\tDP=7\tGT:AD\t0/0:7,0\t0/1:3,4",
    "chr2\t50\trs3\tG\tC\t50\tPASS\tDP=9\tGT\t1/1\t0|1");
  
  /** One sample; chr10 positions that sort differently as text. */
  public static final String VCF2 = lines(
    "##fileformat=VCFv4.2",
    "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS3",
    "chr1\t100\trs1\tA\tT\t50\tPASS\t.\tGT\t0/1",
    "chr10\t9\t.\tT\tC\t50\tPASS\t.\tGT\t1/1",
    "chr10\t10\t.\tG\tA\t50\tPASS\t.\tGT\t0/1");
  
  public static String lines(String... lines)
  {
    // The trailing newline ends the last data line like the others.
    return String.join("\n", lines) + "\n";
  }
  
  /**
   * Write a VCF file: gzipped if the name ends with .gz, else plain.
   */
  public static VcfFile write(File dir, String name, String text) throws IOException
  {
    File file = new File(dir, name);
    // Plain GZIP output is not block compressed, so such files cannot get a tabix index;
    // writeIndexed covers that case.
    try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file))
    {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return new VcfFile(file);
  }
  
  /**
   * Write a bgzipped VCF file with a tabix index beside it.
   */
  public static VcfFile writeIndexed(File dir, String name, String text) throws IOException
  {
    File file = new File(dir, name);
    // Tabix needs BGZF block compression, which this stream writes.
    try (OutputStream out = new BlockCompressedOutputStream(file))
    {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    // The index is written beside the file under the name that VcfFile.getTabixReader looks for.
    IndexFactory.createTabixIndex(file, new VCFCodec(), TabixFormat.VCF, null)
      .write(new File(file.getPath() + ".tbi").toPath());
    return new VcfFile(file);
  }
  
  /**
   * Save raw bioassays 1 and 2 in the stand-in database.
   */
  public static List<RawBioAssay> saveRawBioAssays(SessionControl sc)
  {
    // Ids 1 and 2 match the keys the tests use for their file map.
    List<RawBioAssay> rbas = List.of(new RawBioAssay(1, "rba1"), new RawBioAssay(2, "rba2"));
    // Uses its own database control, committed and closed here, so the items are committed before
    // a test opens its own control.
    DbControl dc = sc.newDbControl("test");
    rbas.forEach(dc::saveItem);
    dc.commit();
    dc.close();
    return rbas;
  }
  
  /**
   * Open a SplitIndex in the folder whose locator gives the files of each raw bioassay id.
   */
  public static SplitIndex openIndex(File dir, boolean allGenotypes, Map<Integer, List<VcfFile>> files) throws IOException
  {
    SplitIndex idx = new SplitIndex("test");
    idx.setName("test");
    idx.setIndexAllGenotypes(allGenotypes);
    // The map lookup gives null for ids without files, which the locator interface allows.
    idx.setVcfFileLocator((dc, rba) -> files.get(rba.getId()));
    // Opened under dir/idx, which the index turns into a numbered path such as idx.1.
    idx.open(new File(dir, "idx"), Executors.newFixedThreadPool(2, new LuceneIndex.QueryThreadFactory("test")));
    return idx;
  }
}
