/*
 * Orders stored variant documents by chromosome name, then numeric position, then ref>alt text.
 * Chromosome names are compared as strings after padding, and positions are parsed to longs so
 * that 9 sorts before 10.
 */
package net.sf.zalrabex.varsearch.query;

import java.util.Comparator;

import net.sf.zalrabex.util.Values;

import org.apache.lucene.document.Document;

public class SortByChromAndPos implements Comparator<Document> {
  
  @Override
  public int compare(Document o1, Document o2) {
    String chr1 = makeComparable(o1.get("chrom"));
    String chr2 = makeComparable(o2.get("chrom"));
    int c = chr1.compareTo(chr2);
    if (c != 0) {
      return c;
    }
    
    long pos1 = Values.getLong(o1.get("pos"));
    long pos2 = Values.getLong(o2.get("pos"));
    if (pos1 != pos2) {
      return pos1 < pos2 ? -1 : 1;
    }
    
    String refAlt1 = o1.get("ref") + ">" + o1.get("alt");
    String refAlt2 = o2.get("ref") + ">" + o2.get("alt");
    return refAlt1.compareTo(refAlt2);
  }
  
  // Pad single-digit chromosome numbers with a zero so they sort before two-digit ones
  private String makeComparable(String chr) {
    // Example: chr7 becomes chr07, which sorts before chr10, while chrX and chr12 stay unchanged.
    if (chr.length() == 4) {
      char last = chr.charAt(3);
      if (last >= '0' && last <= '9') {
        chr = "chr0" + chr.substring(3);
      }
    }
    return chr;
  }
}
