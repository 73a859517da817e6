/*
 * Sums the numeric values of given stored fields over all matching documents, keeping a separate
 * count and total per field. Each hit loads the document from the segment reader set in
 * doSetNextReader, and a field absent from a document is skipped for that field only.
 */
package net.sf.zalrabex.varsearch.query;

import java.io.IOException;

import net.sf.zalrabex.util.Values;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

public class SumFieldCollector extends SimpleCollector {
    
  private final String[] fields;
  private final int[] totalHits;
  private final long[] sum;
  private LeafReader reader;
  
  public SumFieldCollector(String... fields) {
    this.fields = fields;
    this.totalHits = new int[fields.length];
    this.sum = new long[fields.length];
  }
  
  public String[] getFields() {
    return fields;
  }
  
  /**
   * The getters without an index report the first field, so with no fields they throw
   * ArrayIndexOutOfBoundsException.
   */
  public long getSum() {
    return sum[0];
  }
  
  public long getSum(int field) {
    return sum[field];
  }
  
  public int getTotalHits() {
    return totalHits[0];
  }
  
  public long getTotalHits(int field) {
    return totalHits[field];
  }
  
  @Override
  public void collect(int docId) throws IOException {
    Document d = reader.document(docId);
    for (int i = 0; i < fields.length; i++) {
      String val = d.get(fields[i]);
      if (val != null) {
        // Example: fields a and b and a document with a=5 and no b: the count and sum of a rise by
        // 1 and 5, and b is untouched.
        totalHits[i]++;
        sum[i] += Values.getLong(val);
      }
    }
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    reader = context.reader();
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }
  
}
