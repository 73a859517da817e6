/*
 * Turns Lucene query text into a filter on raw bioassay queries. The text is parsed once, with the
 * index's own query parser, when the filter action is made. getResult searches the index for
 * matching raw bioassay ids, or reuses the index's cached result for the same text. filter then
 * restricts an item query to those ids.
 */
package net.sf.zalrabex.varsearch.query;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.sf.zalrabex.core.ItemQuery;
import net.sf.zalrabex.core.query.IdListRestriction;
import net.sf.zalrabex.core.query.QueryFilterAction;
import net.sf.zalrabex.varsearch.index.LuceneIndex;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
    Creates filters on raw bioassay lists from Lucene queries.
**/
public class LuceneQueryFactory {
  
  /**
      Filters a raw bioassay list to those that have a variant matching
      a Lucene query.
  **/
  public static class LuceneFilterAction<I extends LuceneIndex> implements QueryFilterAction {
    
    private final I index;
    private final String queryText;
    private final Query query;
    
    /**
        @param index The index to search
        @param queryText The Lucene query text
        @throws IllegalArgumentException If the query text can't be parsed
    **/
    public LuceneFilterAction(I index, String queryText) {
      this.index = index;
      this.queryText = queryText;
      try {
        this.query = index.createQueryParser().parse(queryText);
      } catch (ParseException ex) {
        // Parse failures become unchecked, so callers can catch IllegalArgumentException and
        // report the parser's message.
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    
    public I getIndex() {
      return index;
    }
    
    /**
        Get the query parsed with the index's query parser.
    **/
    public Query getQuery() {
      return query;
    }
    
    /**
        Get the result of the query, from the index's cache if it is there.
    **/
    public QueryResult getResult() throws IOException {
      QueryCache cache = index.getQueryCache();
      // The key is the query text exactly as given, so two texts that parse to the same query are
      // cached separately.
      QueryResult result = cache.get(queryText);
      if (result == null) {
        result = index.getIndexSearcher().search(query, new RawBioAssayIdCollectorManager("rbaId", 30));
        cache.put(queryText, result);
      }
      return result;
    }
    
    /**
        Restrict the query to the raw bioassays that match.
    **/
    @Override
    public void filter(ItemQuery<?> query) {
      try {
        query.restrict(new IdListRestriction(getResult().getIdList()));
      } catch (IOException ex) {
        // filter declares no checked exceptions, so a failed search is rethrown unchecked.
        throw new UncheckedIOException(ex);
      }
    }
  }
}
