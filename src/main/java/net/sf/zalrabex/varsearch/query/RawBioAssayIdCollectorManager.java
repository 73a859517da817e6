/*
 * Hands each search thread its own RawBioAssayIdCollector and folds their ids and counters into
 * one QueryResult. All collectors share one absolute deadline fixed when the manager is built, so
 * the timeout runs from construction rather than from the first match. reduce merges into a new
 * result, so an id found by several collectors is kept once while document counts add up.
 */
package net.sf.zalrabex.varsearch.query;

import java.io.IOException;
import java.util.Collection;

import net.sf.zalrabex.util.extensions.logging.ExtensionsLog;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLogger;

import org.apache.lucene.search.CollectorManager;
import org.slf4j.LoggerFactory;

/**
    Collect unique ids per thread and merge them to one single result.
**/
public class RawBioAssayIdCollectorManager implements CollectorManager<RawBioAssayIdCollector, QueryResult> {
  
  private static final ExtensionsLogger logger = ExtensionsLog.getLogger("net.sf.zalrabex.varsearch.lucene-query", true).wrap(
    LoggerFactory.getLogger(RawBioAssayIdCollectorManager.class)
  );

  private final String idField;
  private final int timeOutInSeconds;
  private final long timeLimit;
  /**
   * Counts collectors handed out; it is read only by the trace message.
   */
  private int numCollectors;
  
  public RawBioAssayIdCollectorManager(String idField, int timeOutInSeconds) {
    this.idField = idField;
    this.timeOutInSeconds = timeOutInSeconds;
    // Example: a 30 second timeout built at time T gives T + 30000 ms; zero or below means no
    // limit.
    this.timeLimit = timeOutInSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (1000 * timeOutInSeconds);
  }
  
  @Override
  public RawBioAssayIdCollector newCollector() throws IOException {
    numCollectors++;
    logger.trace("newCollector: " + numCollectors);
    return new RawBioAssayIdCollector(idField, timeLimit);
  }

  @Override
  public QueryResult reduce(Collection<RawBioAssayIdCollector> collectors)
  throws IOException {
    QueryResult result = new QueryResult(timeOutInSeconds);
    for (RawBioAssayIdCollector c : collectors) {
      if (logger.isTraceEnabled()) {
        logger.trace("mergeResults: rba=" + c.getRbaIds().size() + "; variants=" + c.getNumTotalCollect() + "; after timeout=" + c.getNumCollectAfterTimeout());  
      }
      result.mergeResults(c);
    }
    return result;
  }

}
