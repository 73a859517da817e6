/*
 * Reads VCF text from either a plain or gzip stream or a tabix-indexed file, and turns it into a
 * header object plus one parsed object per data line. parseHeaders has to run first: it reads
 * lines up to and including the #CHROM line, collects the ## entries that carry an ID and a
 * Description, builds the VcfHeader with an optional sample column filter, and records where INFO
 * and FORMAT sit. nextLine and parseToLine use that header state. They apply the sample filter to
 * each raw line and split it into a VcfLine, which holds the INFO pairs, one ANN row and FORMAT
 * values for each sample. The nested filters select lines by number, by ID column or by position.
 */
package net.sf.zalrabex.varsearch.vcf;

import htsjdk.samtools.util.Locatable;
import htsjdk.tribble.readers.LineReader;
import htsjdk.tribble.readers.TabixIteratorLineReader;
import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.zalrabex.util.FileUtil;
import net.sf.zalrabex.util.InputStreamTracker;
import net.sf.zalrabex.util.Values;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLog;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLogger;
import net.sf.zalrabex.util.filter.Filter;
import net.sf.zalrabex.varsearch.index.VcfFile;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Class for reading a VCF file from a stream.
 * Supports both gzipped and raw VCF files.
 */
public class VcfParser implements Closeable
{
  public static final ExtensionsLogger logger = ExtensionsLog.getLogger("net.sf.zalrabex.varsearch.service", true)
    .wrap(LoggerFactory.getLogger(VcfParser.class));
  
  /**
   * Counts bytes taken from the raw stream; null in tabix mode.
   */
  private final InputStreamTracker vcfIn;
  private final TabixReader tbi;
  /**
   * Not final because parseToLine replaces it with a tabix query reader.
   */
  private LineReader vcfReader;
  
  private List<VcfMeta> meta;
  private VcfHeader header;
  /**
   * Number of data lines returned by nextLine since the header; the first data line gets 1.
   */
  private int lineNo;
  /**
   * Column indexes in the filtered header; -1 when the column is absent.
   */
  private int infoCol;
  private int formatCol;
  
  
  /**
   * With a tabix reader, lines come straight from it. Otherwise the stream is wrapped in the byte
   * tracker and decompressed when the name ends in ".gz"; the flag true makes the gzip stream read
   * concatenated members. The tracker sits below the decompressor, so it counts compressed bytes.
   */
  public VcfParser(VcfFile vcf) throws IOException
  {
    this.tbi = vcf.getTabixReader();
    this.vcfIn = tbi == null ? new InputStreamTracker(vcf.getStream()) : null;
    this.vcfReader = tbi == null
      ? new BufferedLineReader(
          vcf.getName().endsWith(".gz") ? new GzipCompressorInputStream(vcfIn, true) : vcfIn)
      : new TabixLineReader(tbi);
  }
  
  
  /**
   * For gzip input this is compressed bytes, which can be compared with the file size to report
   * progress; -1 when reading through tabix.
   */
  public long getParsedBytes()
  {
    return vcfIn != null ? vcfIn.getNumRead() : -1;
  }
  
  @Override
  public void close()
  {
    // Closes from the outermost reader inward: line reader, then byte tracker, then tabix.
    FileUtil.close(vcfReader);
    FileUtil.close(vcfIn);
    FileUtil.close(tbi);
  }
  
  
  
  // ---------- VcfHeader ----------
  
  public VcfHeader parseHeaders() throws IOException
  {
    return parseHeaders(null);
  }
  /**
   * The loop consumes the #CHROM line itself, so the next readLine returns the first data line. If
   * the input ends before #CHROM, the header field is not reassigned.
   */
  public VcfHeader parseHeaders(Filter<SampleColumn> sampleFilter) throws IOException
  {
    String annHeader = null;
    this.meta = new ArrayList<>();
    String line;
    do
    {
      line = vcfReader.readLine();
      // A later line containing ID=ANN replaces an earlier one, so the last such line wins.
      if (line != null && line.contains("ID=ANN"))
      {
        annHeader = line;
      }
      // Lines that do not match the meta pattern, including #CHROM with its single #, give null
      // and are skipped.
      VcfMeta m = line == null ? null : VcfMeta.parse(line);
      if (m != null)
      {
        meta.add(m);
      }
    }
    while(line != null && !line.startsWith("#CHROM"));
    if(line != null)
    {
      // line contains actual header with columns
      this.header = new VcfHeader(line, annHeader, sampleFilter);
      // Restarts numbering so nextLine numbers data lines from 1.
      this.lineNo = 0;
      infoCol = header.indexOf("INFO");
      formatCol = header.indexOf("FORMAT");
    }
    return header;   // test if header != null to check what you got
  }
  
  
  public VcfLine nextLine() throws IOException
  {
    String line = vcfReader.readLine();
    if(line == null)
    {
      return null;
    }
    // Incremented before the VcfLine is built, so the first data line is numbered 1, the numbering
    // LineNoFilter compares against.
    lineNo++;
    return new VcfLine(lineNo, header.applySampleFilter(line), infoCol, formatCol, 
                       header.samples.length);
  }
  
  
  /**
   * Returns the first line the filter accepts, or null when the input runs out. In the sequential
   * branch the search continues from the current position and does not rewind.
   */
  public VcfLine parseToLine(Filter<VcfLine> toLine) throws IOException
  {
    VcfLine line = null;
    if(tbi != null && toLine instanceof Locatable)
    {
      // Limit the number of lines to parse
      Locatable loc = (Locatable) toLine;
      // The query reader replaces vcfReader for good, so later nextLine calls read from this
      // query's results. The start is passed as getStart()-1; a LocatableFilter at chr1:100
      // queries ("chr1", 99, 100).
      this.vcfReader = new TabixIteratorLineReader(
        tbi.query(loc.getContig(), loc.getStart()-1, loc.getEnd()));
      do
      {
        String l = vcfReader.readLine();
        if(l != null)
        {
          // Lines from a tabix query get number -1, so LineNoFilter never matches them.
          line = new VcfLine(-1, header.applySampleFilter(l), infoCol, formatCol, 
                             header.samples.length);
        }
        else
        {
          line = null;
        }
      }
      while(line != null && !toLine.evaluate(line));
    }
    else
    {
      // Read the entire file and find line
      do
      {
        line = nextLine();
      }
      while(line != null && !toLine.evaluate(line));
    }
    
    return line;
  }
  
  
  /**
   * Merges into json.meta[type][id]. An entry with the same type and ID as an earlier one
   * overwrites it.
   */
  public void exportMeta(JSONObject json)
  {
    JSONObject jsonMeta = (JSONObject) json.get("meta");
    if(jsonMeta == null)
    {
      jsonMeta = new JSONObject();
      json.put("meta", jsonMeta);
    }
    
    for(VcfMeta m : meta)
    {
      JSONObject jsonMetaType = (JSONObject) jsonMeta.get(m.getType());
      if(jsonMetaType == null)
      {
        jsonMetaType = new JSONObject();
        jsonMeta.put(m.getType(), jsonMetaType);
      }
      jsonMetaType.put(m.getId(), m.asJSONObject());
    }
  }
  
  
  
  
  // ---------- VCF Headers ----------
  
  private static final Info[] EMPTY_INFO = new Info[0];
  /**
   * Shared empty defaults, so a line without INFO, FORMAT or ANN gives empty arrays rather than
   * null.
   */
  private static final Info[][] EMPTY_FORMAT = new Info[0][];
  private static final String[] EMPTY = new String[0];
  
  public static class VcfMeta
  {
    /**
     * Matches a whole line such as ##INFO=<ID=DP,Number=1,Type=Integer,Description="Total Depth">,
     * giving type INFO, id DP and description "Total Depth". The ID must be followed by a comma,
     * and the description cannot contain a double quote.
     */
    private static final Pattern p = Pattern.compile("##([A-Z]+)\\=\\<.*ID\\=(\\w+),.*Description\\=\\\"([^\"]*)\\\".*\\>");
    
    /**
     * Parse the line into meta data object, null otherwise.
     */
    static VcfMeta parse(String line)
    {
      Matcher m = p.matcher(line);
      return m.matches() ? new VcfMeta(m.group(1), m.group(2), m.group(3)) : null;
    }
    
    private final String type, id, description;
    
    VcfMeta(String type, String id, String description)
    {
      this.type = type;
      this.id = id;
      this.description = description;
    }
    

    public String getType()
    {
      return type;
    }
    
    public String getId()
    {
      return id;
    }
    
    public String getDescription()
    {
      return description;
    }
    
    
    JSONObject asJSONObject()
    {
      JSONObject json = new JSONObject();
      json.put("type", type);
      json.put("id", id);
      json.put("description", description);
      return json;
    }
  }
  
  
  
  public static class VcfHeader
  {
    /**
     * Null means every column is kept; otherwise true marks each column to keep.
     */
    private final boolean[] colFilter;
    private final String[] cols;
    private final String[] samples;
    /**
     * Names of the pipe-separated ANN subfields, taken from the ANN header's description.
     */
    private String[] ann = EMPTY;
    
    VcfHeader(String header, String annHeader, Filter<SampleColumn> sampleFilter)
    {
      // Must be set before the next line, because applySampleFilter reads colFilter.
      this.colFilter = createSampleFilter(header, sampleFilter);
      this.cols = applySampleFilter(header).split("\\t");  // use the filtered columns
      // The first nine columns are the fixed VCF columns through FORMAT; everything after them is
      // a sample column.
      this.samples = cols.length > 9 ? new String[cols.length - 9] : new String[0];
      if(samples.length > 0)
      {
        System.arraycopy(cols, 9, samples, 0, samples.length);  // copy sample columns from filtered cols
      }
      if(annHeader != null)
      {
        // The greedy leading .* makes the group the text between the last two single quotes. For
        // example, 'Allele | Annotation | Gene_Name' gives three names, split on a pipe with one
        // whitespace character on each side.
        Matcher m = Pattern.compile("Description=.*\\'(.*)\\'").matcher(annHeader);
        if(m.find())
        {
          ann = m.group(1).split("\\s\\|\\s");
        }
      }
    }
    
    /**
     * Returns null when there is no filter, when the header has no sample columns (fewer than 10),
     * or when every sample passes. Samples are offered to the filter with index i-9, so the first
     * sample is index 0. For header columns ..., FORMAT, A, B and filter asFilter("B"), the result
     * is nine trues, then false, then true.
     */
    private boolean[] createSampleFilter(String header, Filter<SampleColumn> filter)
    {
      if(filter == null)
      {
        return null;
      }
      String[] cols = header.split("\\t");
      if(cols.length < 10)
      {
        return null;
      }
      boolean[] cc = new boolean[cols.length];
      boolean allTrue = true;
      for(int i=0; i<cols.length; i++)
      {
        cc[i] = i < 9 || filter.evaluate(new SampleColumn(i-9, cols[i]));
        allTrue &= cc[i];
      }
      return allTrue ? null : cc;
    }
    
    /**
     * Filters a line or header on sample columns.
     */
    public String applySampleFilter(String line)
    {
      if(colFilter != null && line != null)
      {
        String[] cols = line.split("\\t");
        StringBuilder sb = new StringBuilder();
        // Columns beyond the header's width are dropped, and a shorter line is filtered only as
        // far as it reaches.
        for(int i=0, len=Math.min(cols.length, colFilter.length); i<len; i++)
        {
          if(colFilter[i])
          {
            if(sb.length() > 0) { sb.append('\t'); }
            sb.append(cols[i]);
          }
        }
        line = sb.toString();
      }
      return line;
    }
    
    public String[] headers()
    {
      return cols;
    }
    
    public String[] samples()
    {
      return samples;
    }
    
    /**
     * Searches the filtered columns, so indexes match lines produced by applySampleFilter.
     */
    public int indexOf(String header)
    {
      for(int idx=0; idx<cols.length; idx++)
      {
        if(header.equals(cols[idx]))
        {
          return idx;
        }
      }
      return -1;
    }
    
    /**
     * Position among the kept samples, the same index that VcfLine.format(int, String) expects.
     */
    public int sampleIndex(String name)
    {
      for(int idx=0; idx<samples.length; idx++)
      {
        if(name.equals(samples[idx]))
        {
          return idx;
        }
      }
      return -1;
    }
    
    public String[] annHeaders()
    {
      return ann;
    }
    
    /**
     * Gives the index to pass to VcfLine.ann(int).
     */
    public int annIndexOf(String header)
    {
      for(int idx=0; idx<ann.length; idx++)
      {
        if(header.equals(ann[idx]))
        {
          return idx;
        }
      }
      return -1;
    }
    
    /**
     * Writes the list under "annHeaders", replacing any existing value.
     */
    public void exportAnnHeaders(JSONObject json)
    {
      JSONArray jsonHeaders = new JSONArray();
      for(String h : ann)
      {
        jsonHeaders.add(h);
      }
      json.put("annHeaders", jsonHeaders);
    }
  }
  
  
  /**
   * A filter for columns on a VCF line, matching on name and/or index.
   * Not so useful for the actual data columns,
   * but is used for selecting sample columns in the header line.
   */
  public static class SampleColumn implements Filter<SampleColumn>
  {
    /**
     * An index of -1 or a null name acts as a wildcard in evaluate.
     */
    public static SampleColumn asFilter(int index)
    {
      return new SampleColumn(index, null);
    }
    public static SampleColumn asFilter(String name)
    {
      return new SampleColumn(-1, name);
    }
    
    private final int index;
    private final String name;
    
    public SampleColumn(int index, String name)
    {
      this.index = index;
      this.name = name;
    }
    
    @Override
    public boolean evaluate(SampleColumn col)
    {
      // This object's fields are the criteria and col is the candidate; asFilter(1) matches the
      // second sample whatever its name.
      return (name == null || name.equals(col.name)) &&
             (index == -1  || index == col.index);
    }
  }
  
  
  
  public static class VcfLine
  {
    private final String line;
    private final int lineNo;
    private final String[] cols;
    private Info[] info = EMPTY_INFO;
    private String[] ann = EMPTY;
    /**
     * Stays null when the line has no FORMAT column followed by at least one sample column.
     */
    private String[] formatKeys = null; 
    private Info[][] format = EMPTY_FORMAT;
    
    public VcfLine(int lineNo, String line, int infoCol, int formatCol, int numSamples)
    {
      this.lineNo = lineNo;
      this.line = line;
      this.cols = line.split("\\t");
      // INFO is parsed only when the column exists on this line.
      if(0 <= infoCol && infoCol < cols.length)
      {
        parseInfo(cols[infoCol]);
      }
      // FORMAT is used only when at least one column follows it. Otherwise format stays empty. The
      // line must then hold numSamples columns after FORMAT.
      if(0 <= formatCol && formatCol < cols.length-1)
      {
        formatKeys = cols[formatCol].split("\\:");
        format = new Info[numSamples][];
        for(int sampleNo=0; sampleNo < numSamples; sampleNo++)
        {
          format[sampleNo] = parseFormat(formatKeys, cols[formatCol + sampleNo + 1]);
        }
      }
    }
    
    /**
     * Parse the INFO column into key-value pairs. If the pair has only one value
     * it is kept as key and also used as value (like UG:UG but in reality only exists as UG).
     */
    private void parseInfo(String info)
    {
      // "DP=10;DB;ANN=A|b" gives the pairs DP=10 and DB=DB, sets ann to [A, b], and trims the
      // result to two entries.
      String[] tmp = info.split("\\;");
      Info[] result = new Info[tmp.length];
      int r = 0;
      for(String t : tmp)
      {
        String[] kv = t.split("\\=", 2);
        // An empty value, as in "X=", is also stored as X=X.
        if(kv.length == 1 || kv[1].length() == 0)
        {
          result[r] = new Info(kv[0], kv[0]);
          r++;
        }
        else if("ANN".equals(kv[0]))
        {
          String[] annRows = kv[1].split("\\,");
          // Falls back to the first row when every row is one of the skipped kinds.
          String annTmp = annRows[0];
          for(String annRow : annRows)
          {
            // Skip rows with structural_interaction or protein_protein_contact annotations
            if(!annRow.contains("structural_interaction") && !annRow.contains("protein_protein_contact"))
            {
              annTmp = annRow;
              break;
            }
          }
          // The -1 limit keeps trailing empty fields, so positions stay aligned with the header's
          // ANN names.
          ann = annTmp.split("\\|", -1);  // a single row only for now
        }
        else
        {
          result[r] = new Info(kv[0], kv[1]);
          r++;
        }
      }
      // Shrinks the array to drop the slot the ANN entry left unused.
      if(r < result.length)
      {
        Info[] result2 = new Info[r];
        System.arraycopy(result, 0, result2, 0, r);
        result = result2;
      }
      this.info = result;
    }
    
    /**
     * Pairs keys with values only up to the shorter list. For keys GT:AD and values 0/1:30,10, it
     * adds AF = 10/(30+10) = 0.25, formatted with Values.formatNumber(…, 3), and VD = 10. Derived
     * entries come after the parsed ones, and a repeated AD, AF or VD key makes its last value
     * win.
     */
    private Info[] parseFormat(String[] keys, String values)
    {
      String[] vals = values.split("\\:");
      List<Info> result = new ArrayList<>();
      String ad = null;
      String af = null;
      String vd = null;
      for(int i=0; i<Math.min(keys.length, vals.length); i++)
      {
        result.add(new Info(keys[i], vals[i]));
        if("AD".equals(keys[i])) { ad = vals[i]; }
        if("AF".equals(keys[i])) { af = vals[i]; }
        if("VD".equals(keys[i])) { vd = vals[i]; }
      }
      if(ad != null)
      {
        String[] tmp = ad.split(",");
        if(af == null && tmp.length >= 2)
        {
          float ref = Values.getFloat(tmp[0]);
          float alt = Values.getFloat(tmp[1]);
          // Skips the ratio when both depths are 0, avoiding division by zero.
          if(ref > 0 || alt > 0)
          {
            // Add AF if missing
            result.add(new Info("AF", Values.formatNumber(alt / (ref + alt), 3)));
          }
        }
        if(vd == null && tmp.length >= 2)
        {
          // Add VD (alt base depth) if missing
          result.add(new Info("VD", tmp[1]));
        }
      }
      return result.toArray(new Info[result.size()]);
    }
    
    
    public String line()
    {
      return line;
    }
    
    public int lineNo()
    {
      return lineNo;
    }
    
    public String col(int index)
    {
      // Returns null for an index outside the line instead of throwing.
      return 0 <= index && index < cols.length ? cols[index] : null;
    }
    
    public String chr()
    {
      return cols[0];
    }
    
    public int pos()
    {
      // Throws NumberFormatException when POS is not an integer.
      return Integer.parseInt(cols[1]);
    }
    
    /**
     * Null both for a missing column and for a non-numeric one.
     */
    public Long longValue(int index)
    {
      String val = col(index);
      if(val == null)
      {
        return null;
      }
      try
      {
        return Long.parseLong(val);
      }
      catch(NumberFormatException e)
      {
        return null;
      }
    }
    
    
    public String ann(int index)
    {
      return 0 <= index && index < ann.length ? ann[index] : null;
    }
    
    
    public Info[] info()
    {
      return this.info;
    }
    
    /**
     * Returns the first match; for a flag such as DB the value equals the key.
     */
    public String info(String key)
    {
      for(Info i : info)
      {
        if(i.key.equals(key))
        {
          return i.value;
        }
      }
      return null;
    }
    
    
    /**
     * Get all format information. This is only supported for NOW first sample only (single sample).
     */
    @Deprecated
    public Info[] format()
    {
      return format(0);
    }
    
    public String[] formatKeys()
    {
      return formatKeys;
    }
    
    /**
     * Returns -1 when the line has no FORMAT keys.
     */
    public int formatIndex(String key)
    {
      for(int idx=0; formatKeys != null && idx<formatKeys.length; idx++)
      {
        if(key.equals(formatKeys[idx]))
        {
          return idx;
        }
      }
      return -1;
    }
    
    
    /**
     * Get format information for the selected sample.
     */
    public Info[] format(int sampleIndex)
    {
      // Returns an empty array, never null, for a sample index out of range.
      return 0 <= sampleIndex && sampleIndex < format.length ? format[sampleIndex] : EMPTY_INFO;
    }
    
    
    /**
     * Get info value on first sample (single sample).
     * @see #format(int, String)
     */
    @Deprecated
    public String format(String key)
    {
      return format(0, key);
    }
    
    /**
     * Get info value on selected sample.
     */
    public String format(int sampleIndex, String key)
    {
      if(0 <= sampleIndex && sampleIndex < format.length)
      {
        for(Info i : format[sampleIndex])
        {
          if(i.key.equals(key))
          {
            return i.value;
          }
        }
      }
      return null;
    }
  }
  
  
  
  public static class Info
  {
    public final String key;
    public final String value;
    
    Info(String key, String value)
    {
      this.key = key;
      this.value = value;
    }
    
    
    /**
     * Each numeric accessor returns null for a null or unparsable value instead of throwing.
     */
    public Integer intValue()
    {
      if(value == null)
      {
        return null;
      }
      try
      {
        return Integer.parseInt(value);
      }
      catch(NumberFormatException e)
      {
        return null;
      }
    }
    
    public Long longValue()
    {
      if(value == null)
      {
        return null;
      }
      try
      {
        return Long.parseLong(value);
      }
      catch(NumberFormatException e)
      {
        return null;
      }
    }
    
    public Float floatValue()
    {
      if(value == null)
      {
        return null;
      }
      try
      {
        return Float.parseFloat(value);
      }
      catch(NumberFormatException e)
      {
        return null;
      }
    }
  }
  
  
  
  
  // ---------- VCF Line filters ----------
  
  public static class LineNoFilter implements Filter<VcfLine>
  {
    private final int lineNo;
    
    public LineNoFilter(int lineNo)
    {
      this.lineNo = lineNo;
    }
    
    @Override
    public boolean evaluate(VcfLine line)
    {
      // Compares against nextLine's numbering, which starts at 1 after the header.
      return line.lineNo() == lineNo;
    }
    
    @Override
    public String toString()
    {
      return "Line[#" + lineNo + "]";
    }
  }
  
  
  public static class IdFilter implements Filter<VcfLine>
  {
    private final String snpId;
    private final int idCol;
    
    public IdFilter(String snpId, int idCol)
    {
      this.snpId = snpId;
      this.idCol = idCol;
    }
    
    @Override
    public boolean evaluate(VcfLine line)
    {
      // The caller supplies the column index, such as header.indexOf("ID"); a missing column gives
      // null and never matches.
      return snpId.equals(line.col(idCol));
    }
    
    @Override
    public String toString()
    {
      return "ID[" + snpId + "]";
    }
  }
  
  public static class LocatableFilter implements Filter<VcfLine>, Locatable
  {
    private final String chr;
    private final int pos;
    private final String spos;
    
    /**
     * Start and end are the same, so the tabix query covers a single position.
     */
    public LocatableFilter(String chr, int pos)
    {
      this.chr = chr;
      this.pos = pos;
      this.spos = Integer.toString(pos);
    }
    
    @Override
    public String getContig()
    {
      return chr;
    }
    @Override
    public int getStart()
    {
      return pos;
    }
    @Override
    public int getEnd()
    {
      return pos;
    }
    
    @Override
    public boolean evaluate(VcfLine line)
    {
      // Compares POS as text, so "0100" would not match position 100.
      return line.cols[1].equals(spos) && line.cols[0].equals(chr);
    }
    
    @Override
    public String toString()
    {
      return "[" + chr + ":" + pos + "]";
    }
  }
  
  
  
  
  // ---------- internal classes ----------
  
  static class BufferedLineReader implements LineReader
  {
    private final BufferedReader r;
    
    BufferedLineReader(BufferedReader r)
    {
      this.r = r;
    }
    
    @SuppressWarnings("resource") // closed in close()
    BufferedLineReader(InputStream in)
    {
      // Decodes the stream as UTF-8.
      this.r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }


    @Override
    public String readLine() throws IOException
    {
      return r.readLine();
    }


    @Override
    public void close()
    {
      FileUtil.close(r);
    }
  }
  
  
  static class TabixLineReader implements LineReader
  {
    private final TabixReader tbi;
    
    TabixLineReader(TabixReader tbi)
    {
      this.tbi = tbi;
    }

    @Override
    public String readLine() throws IOException
    {
      // Reads the tabix-backed file line by line, from the start, through the same TabixReader
      // that region queries use.
      return tbi.readLine();
    }

    @Override
    public void close()
    {
      FileUtil.close(tbi);
    }
  }
}
