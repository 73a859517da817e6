/*
 * Collects SNP documents keyed by their snpId stored field, unordered because no comparator is
 * passed. Documents without snpId are not kept but still count toward the total and the max hits
 * limit. Each wrapper gets an extra gt field.
 */
package net.sf.zalrabex.varsearch.query;

import net.sf.zalrabex.varsearch.index.SplitIndex;

import org.apache.lucene.document.Document;

public class SnpIdCollector extends SnpCollector<SnpIdRef> {

  /**
      Create a collector that will collect at most the number of SNPs specified.
  **/
  public SnpIdCollector(int maxHits, SplitIndex.RequestedGenotype requestedGt) {
    super(maxHits, requestedGt, null);
  }
  
  @Override
  protected SnpIdRef createSnpRef(Document doc) {
    String val = doc.get("snpId");
    return val == null ? null : new SnpIdRef(val);
  }

  @Override
  protected SnpDocument<SnpIdRef> createDocWrapper(SnpIdRef ref, Document doc) {
    return new SnpDocument<SnpIdRef>(ref, doc, "gt");
  }
  
}
