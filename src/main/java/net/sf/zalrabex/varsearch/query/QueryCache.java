/*
 * Keeps recent query results by query text in a bounded map, with both methods locked on the cache
 * object.
 */
package net.sf.zalrabex.varsearch.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
    Cache for query results, keyed by the query text. The oldest entry is
    dropped when there are more than the max number of entries.
**/
public class QueryCache {
  
  private final Map<String, QueryResult> cache;
  
  public QueryCache(final int maxEntries) {
    // The map keeps insertion order, not access order, so a lookup never keeps an entry alive;
    // with maxEntries 2, putting a, b and c drops a.
    this.cache = new LinkedHashMap<String, QueryResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, QueryResult> eldest) {
        return size() > maxEntries;
      }
    };
  }
  
  /**
      Get a copy of the cached result for the query, or null if it is not cached.
  **/
  public synchronized QueryResult get(String query) {
    QueryResult cached = cache.get(query);
    return cached == null ? null : new QueryResult(cached);
  }
  
  public synchronized void put(String query, QueryResult result) {
    cache.put(query, result);
  }
}
