/*
 * Builds wildcard queries for a field, in which * matches any run of characters and ? matches
 * exactly one; subclasses may build them differently.
 */
package net.sf.zalrabex.varsearch.query;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;

/**
    Creates the query for a field in a query. Subclasses can change
    how wildcard terms are handled.
**/
public class QueryField {
  
  /**
      Create a query for a term with wildcards.
  **/
  public Query newWildcardQuery(String field, String term) {
    return new WildcardQuery(new Term(field, term));
  }
}
