package net.sf.zalrabex.varsearch.query;

import net.sf.zalrabex.util.ComparableComparator;
import net.sf.zalrabex.varsearch.index.SplitIndex;

import org.apache.lucene.document.Document;

public class SnpPosCollector extends SnpCollector<SnpPosRef> {
  
  /**
      Create a collector that will collect at most the number of SNPs specified.
      Collected SNPs are sorted by file, chromosome and position.
  **/
  public SnpPosCollector(int maxHits, SplitIndex.RequestedGenotype requestedGt) {
    // Orders the collected SNPs by SnpPosRef.compareTo, which compares file, then chromosome, then
    // position, then ref and alt.
    super(maxHits, requestedGt, new ComparableComparator());
  }

  @Override
  protected SnpPosRef createSnpRef(Document doc) {
    String file = doc.get("fileName");
    String chr = doc.get("chrom");
    // Parsed with Integer.parseInt by SnpPosRef, so a missing or non-numeric pos throws
    // NumberFormatException.
    String pos = doc.get("pos");
    String ref = doc.get("ref");
    String alt = doc.get("alt");
    return new SnpPosRef(file, chr, pos, ref, alt);
  }

  @Override
  protected SnpDocument<SnpPosRef> createDocWrapper(SnpPosRef ref, Document doc) {
    // Adds empty "gt" and "externalName" fields that the caller can fill with with().
    return new SnpDocument<SnpPosRef>(ref, doc, "gt", "externalName");
  }

}
