package net.sf.zalrabex.varsearch.query;

import java.util.HashSet;
import java.util.Set;

/**
    Wrapper for holding and merging query results 
**/
public class QueryResult {
  
  /**
   * Fixed at creation. Merging never changes it, so a merged result keeps the timeout of the first
   * result.
   */
  private final int timeoutInSeconds;
  private final Set<Integer> idList;
  private int totalDocuments;
  private int documentsAfterTimeout;
  
  QueryResult(int timeoutInSeconds) {
    this.timeoutInSeconds = timeoutInSeconds;
    this.idList = new HashSet<>();
  }
  
  /**
   * Copies into a new set, so later merges into this result leave the source's id set untouched.
   */
  QueryResult(QueryResult merge) {
    this(merge.getTimeoutInSeconds());
    mergeResults(merge);
  }
  
  /**
      Merge the results from another query result 
  **/
  void mergeResults(QueryResult r) {
    // Set union: an id found by several collectors counts once in getHits(), while the document
    // counts below are summed.
    idList.addAll(r.idList);
    totalDocuments += r.totalDocuments;
    documentsAfterTimeout += r.documentsAfterTimeout;
  }
  
  /** 
      Merge the results from a result collector 
  **/
  void mergeResults(RawBioAssayIdCollector collector) {
    idList.addAll(collector.getRbaIds());
    totalDocuments += collector.getNumTotalCollect();
    documentsAfterTimeout += collector.getNumCollectAfterTimeout();
  }
  
  /**
    Set the total number of documents. This also resets the
    number of documents collected after a timeout.
  **/
  public void setTotalDocuments(int totalDocuments) {
    // Resetting documentsAfterTimeout also makes hasTimedOut() return false from now on.
    this.totalDocuments = totalDocuments;
    documentsAfterTimeout = 0;
  }
  
  public int getTimeoutInSeconds() {
    return timeoutInSeconds;
  }
  
  /**
      Get the set of matching raw bioassay ids 
  **/
  public Set<Integer> getIdList() {
    // The live set is returned, so changes made by the caller affect getHits().
    return idList;
  }
  
  /** 
      Get the number of matching raw bioassays (the size of the id list).
  **/
  public int getHits() {
    return idList.size();
  }
  
  /** 
      Check whether the query timed out.
  **/
  public boolean hasTimedOut() {
    return documentsAfterTimeout > 0;
  }
  
  /** 
      Get total number of documents collected, including those collected after a timeout,
      or the value set by {@link #setTotalDocuments(int)}.
  **/
  public int getTotalDocuments() {
    return totalDocuments;
  }
  
  /** 
      Get total number of documents collected after a timeout.
      
      @see #setTotalDocuments(int)
  **/
  public int getDocumentsAfterTimeout() {
    return documentsAfterTimeout;
  }
  
}
