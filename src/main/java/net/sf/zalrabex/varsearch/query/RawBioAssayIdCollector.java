package net.sf.zalrabex.varsearch.query;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.sf.zalrabex.util.extensions.logging.ExtensionsLog;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLogger;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.slf4j.LoggerFactory;

/**
    Collect matching raw bioassay ids for one index. Each search thread has its own collector but
    they are later merged into one single result by the {@link RawBioAssayIdCollectorManager}.
    
    <p>
    <strong>NOTE:</strong> The {@link #collect} method is <b>not thread safe</b>.
    Each thread should have its own collector (the {@link RawBioAssayIdCollectorManager}
    class handles this).
    
**/
public class RawBioAssayIdCollector extends SimpleCollector {
  
  private static final ExtensionsLogger logger = ExtensionsLog.getLogger("net.sf.zalrabex.varsearch.lucene-query", true).wrap(
    LoggerFactory.getLogger(RawBioAssayIdCollector.class)
  );

  private final String idField;
  private final Set<Integer> rbaIds;
  private final long timeLimit;
  private int totalCollect;
  private int collectAfterTimeout;

  private NumericDocValues idValues;
  
  public RawBioAssayIdCollector(String idField, long timeLimit) {
    this.idField = idField;
    this.rbaIds = new HashSet<>();
    // timeLimit is an absolute time in epoch milliseconds; zero or negative means no limit.
    this.timeLimit = timeLimit <= 0 ? Long.MAX_VALUE : timeLimit;
  }

  @Override
  public void collect(int docId) throws IOException {
    // Every matching document is counted, even after the deadline, so the total reflects all
    // matches.
    totalCollect++;
    // Past the deadline, ids are no longer read, and only the after-timeout counter grows; a
    // non-zero value marks the result as timed out.
    if (System.currentTimeMillis() < timeLimit) {
      if (idValues.advanceExact(docId)) {
        // The stored value is a long but is cast to int; the id is kept in the set, so duplicates
        // count once.
        rbaIds.add((int) idValues.longValue());
      } else {
        logger.warn("Could not advance while collecting search results: " + docId);
      }
    } else {
      collectAfterTimeout++;
    }
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    // Doc values are per segment and must be reloaded before collect() is called for docIds of a
    // new segment.
    idValues = DocValues.getNumeric(context.reader(), idField);
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }
  
  public Set<Integer> getRbaIds() {
    return rbaIds;
  }
  
  public int getNumTotalCollect() {
    return totalCollect;
  }
  
  public int getNumCollectAfterTimeout() {
    return collectAfterTimeout;
  }
  
}
