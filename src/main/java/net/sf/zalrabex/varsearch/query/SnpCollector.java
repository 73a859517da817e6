package net.sf.zalrabex.varsearch.query;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.sf.zalrabex.varsearch.index.SplitIndex;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
    Common things for collecting SNPs. Subclasses can implement sorting,
    different documents for different kinds of collected SNPs etc.
    
    <p>
    <b>Note that this class is not thread safe.</b>
    It should only be used from the same thread as the one performing the search.
    
**/
public abstract class SnpCollector<S extends SnpRef> extends SimpleCollector {
 
  private final Map<S, SnpDocument<S>> snpDocuments;
  private final int maxHits;
  private final SplitIndex.RequestedGenotype requestedGt;
  private int totalHits = 0;
  private LeafReader reader;
  
  public SnpCollector(int maxHits, SplitIndex.RequestedGenotype requestedGt, Comparator<? super S> sort) {
    this.maxHits = maxHits;
    this.requestedGt = requestedGt;
    // A comparator gives a TreeMap with sorted keys; null gives a HashMap with no defined order.
    this.snpDocuments = sort == null ? new HashMap<S, SnpDocument<S>>() : new TreeMap<S, SnpDocument<S>>(sort);
  }
  
  /**
      Get the total number of SNPs matching the query. Not all of them
      are necessarily collected if the number is higher than max hits.
  **/
  public int getNumVariants() {
    return totalHits;
  }
  
  public SplitIndex.RequestedGenotype getRequstedGenotype() {
    return requestedGt;
  }
  
  /**
      Get collected SNPs. This collection contains at most the number of SNPs
      specified by the max hits limit.
  **/
  public Collection<S> getVariants() {
    // A live view of the map keys, in the map's order.
    return snpDocuments.keySet();
  }
  
  public Collection<SnpDocument<S>> getDocuments() {
    return snpDocuments.values();
  }
  
  @Override
  public void collect(int docId) throws IOException {
    // Only the first maxHits matches load their stored document. Later matches are only counted,
    // so getNumVariants() can exceed the collected size.
    if (totalHits < maxHits) {
      Document doc = reader.document(docId);
      S snpRef = createSnpRef(doc);
      // Documents without a usable reference are skipped, but they still use up one of the maxHits
      // slots.
      if (snpRef != null) {
        // An equal key replaces the earlier entry, so fewer than maxHits SNPs may be kept.
        snpDocuments.put(snpRef, createDocWrapper(snpRef, doc));
      }
    }
    totalHits++;
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    // Must be set before collect() runs, since docIds are relative to the current segment.
    reader = context.reader();
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }

  protected abstract S createSnpRef(Document doc);
  
  protected abstract SnpDocument<S> createDocWrapper(S ref, Document doc);
  
  
}
