/*
 * Tests VcfParser on the shared VCF1 content in three forms: plain text, gzip and tabix-indexed
 * gzip. It checks header parsing, the lookup of info, format and ANN values, sample filtering,
 * seeking to a line by number, id or position, files that lack the column header or sample
 * columns, and the JSON export of the headers. Every test closes the parser with
 * try-with-resources and calls parseHeaders before it reads any line.
 */
package net.sf.zalrabex.varsearch.vcf;

import static net.sf.zalrabex.varsearch.TestData.VCF1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.sf.zalrabex.varsearch.TestData;
import net.sf.zalrabex.varsearch.index.VcfFile;
import net.sf.zalrabex.varsearch.vcf.VcfParser.VcfHeader;
import net.sf.zalrabex.varsearch.vcf.VcfParser.VcfLine;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VcfParserTest
{
  @TempDir
  File dir;
  
  /**
   * The names start with a, b and c, so the tests tell the tabix-indexed file by its leading "c".
   */
  private VcfFile[] allKinds() throws IOException
  {
    return new VcfFile[] {
      TestData.write(dir, "a.vcf", VCF1),
      TestData.write(dir, "b.vcf.gz", VCF1),
      TestData.writeIndexed(dir, "c.vcf.gz", VCF1)
    };
  }
  
  @Test
  void readsHeadersAndLinesOfPlainGzipAndTabixFiles() throws IOException
  {
    for(VcfFile vcf : allKinds())
    {
      try (VcfParser parser = new VcfParser(vcf))
      {
        VcfHeader header = parser.parseHeaders();
        assertArrayEquals(new String[] { "S1", "S2" }, header.samples(), vcf.getName());
        // Columns are counted from 0, so with #CHROM at 0, INFO is 7.
        assertEquals(7, header.indexOf("INFO"));
        assertArrayEquals(new String[] { "Allele", "Annotation", "Gene_Name" }, header.annHeaders());
        
        VcfLine line = parser.nextLine();
        // Line numbers count data lines from 1, leaving out the header lines.
        assertEquals(1, line.lineNo());
        assertEquals("chr1", line.chr());
        assertEquals(100, line.pos());
        assertEquals("40", line.info("DP"));
        // A flag with no value gives its own key as the value.
        assertEquals("DB", line.info("DB"));
        // Two info entries remain: ANN is kept out of info() and read through ann() instead.
        assertEquals(2, line.info().length, "ANN is not an info value");
        // The index comes from the ANN header names, where Annotation is the second of the three.
        assertEquals("missense_variant", line.ann(header.annIndexOf("Annotation")));
        // The first argument is the sample index, so 0 is S1 and 1 is S2.
        assertEquals("0/1", line.format(0, "GT"));
        assertEquals("0.250", line.format(0, "AF"));
        assertEquals("10", line.format(0, "VD"));
        assertEquals("1.000", line.format(1, "AF"));
        
        assertEquals(200, parser.nextLine().pos());
        // A phased genotype keeps its | as written.
        assertEquals("0|1", parser.nextLine().format(1, "GT"));
        // Null marks the end of the data lines.
        assertNull(parser.nextLine());
        if(vcf.getName().startsWith("c"))
        {
          // Read through the tabix index, the parser reports -1 bytes; plain and gzip files report
          // a positive count.
          assertEquals(-1, parser.getParsedBytes());
        }
        else
        {
          assertTrue(parser.getParsedBytes() > 0);
        }
      }
    }
  }
  
  @Test
  void sampleFilterKeepsOnlySomeSamples() throws IOException
  {
    try (VcfParser parser = new VcfParser(TestData.write(dir, "a.vcf", VCF1)))
    {
      // Only S2 is kept, and it becomes sample index 0.
      VcfHeader header = parser.parseHeaders(VcfParser.SampleColumn.asFilter("S2"));
      assertArrayEquals(new String[] { "S2" }, header.samples());
      assertEquals(0, header.sampleIndex("S2"));
      VcfLine line = parser.nextLine();
      assertEquals("1/2", line.format(0, "GT"));
      // An index past the kept samples gives null instead of throwing.
      assertNull(line.format(1, "GT"));
    }
  }
  
  @Test
  void parseToLineFindsLinesByNumberIdAndPosition() throws IOException
  {
    for(VcfFile vcf : allKinds())
    {
      // A new parser for each lookup makes every search start right after the headers.
      try (VcfParser parser = new VcfParser(vcf))
      {
        parser.parseHeaders();
        assertEquals(200, parser.parseToLine(new VcfParser.LineNoFilter(2)).pos(), vcf.getName());
      }
      try (VcfParser parser = new VcfParser(vcf))
      {
        parser.parseHeaders();
        assertEquals("chr2", parser.parseToLine(new VcfParser.IdFilter("rs3", 2)).chr());
      }
      try (VcfParser parser = new VcfParser(vcf))
      {
        parser.parseHeaders();
        // Position 200 on chr1 is the second line, whose REF in column 3 is C.
        VcfLine line = parser.parseToLine(new VcfParser.LocatableFilter("chr1", 200));
        assertEquals("C", line.col(3));
        // A region query gives no line number
        assertEquals(vcf.getName().startsWith("c") ? -1 : 2, line.lineNo());
        // No line sits at chr1 150, so the search gives null.
        assertNull(parser.parseToLine(new VcfParser.LocatableFilter("chr1", 150)));
      }
    }
  }
  
  @Test
  void fileWithoutColumnHeaderGivesNoHeader() throws IOException
  {
    // Without a #CHROM line, parseHeaders gives null.
    try (VcfParser parser = new VcfParser(TestData.write(dir, "a.vcf", "##fileformat=VCFv4.2\nchr1\t1\t.\tA\tT\n")))
    {
      assertNull(parser.parseHeaders());
    }
  }
  
  @Test
  void fileWithoutSampleColumnsHasNoSamples() throws IOException
  {
    try (VcfParser parser = new VcfParser(TestData.write(dir, "a.vcf", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\nchr1\t1\t.\tA\tT\t5\tPASS\tDP=3\n")))
    {
      // An eight-column file has no samples: format values come back as an empty array or null,
      // and a format key has index -1.
      assertEquals(0, parser.parseHeaders().samples().length);
      VcfLine line = parser.nextLine();
      assertEquals("3", line.info("DP"));
      assertEquals(0, line.format(0).length);
      assertNull(line.format(0, "GT"));
      assertEquals(-1, line.formatIndex("GT"));
    }
  }
  
  @Test
  void exportsMetaAndAnnHeadersAsJson() throws IOException
  {
    try (VcfParser parser = new VcfParser(TestData.write(dir, "a.vcf", VCF1)))
    {
      JSONObject json = new JSONObject();
      parser.parseHeaders().exportAnnHeaders(json);
      parser.exportMeta(json);
      // exportAnnHeaders adds the three ANN header names under "annHeaders".
      assertEquals(3, ((JSONArray) json.get("annHeaders")).size());
      // exportMeta adds a "meta" map that groups the ## lines by kind and keys each entry by its
      // ID, with a map of its attributes such as "description" and "id".
      Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) json.get("meta")).get("INFO");
      assertEquals(3, info.size());
      assertEquals("Total depth", ((Map<?, ?>) info.get("DP")).get("description"));
      assertEquals("GT", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) json.get("meta")).get("FORMAT")).get("GT")).get("id"));
    }
  }
}
