package net.sf.zalrabex.varsearch.query;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
    Take a wildcard query and remove the starting wildcard. If no wildcard at all
    is used in the rest of the string, this will be transformed to a simple term query
    instead. Wildcard queries that do not start with a wildcard return null.
    
**/
public class StripWildcardQueryField extends QueryField {
  
  public static final StripWildcardQueryField INSTANCE = new StripWildcardQueryField();
  
  private StripWildcardQueryField() { }
  
  @Override
  public Query newWildcardQuery(String field, String term) {
    Query q = null;
    // Only one leading character is stripped. Example: "**ab" becomes a WildcardQuery on "*ab".
    if (term.startsWith("*") || term.startsWith("?")) {
      String term2 = term.substring(1);
      if (term2.indexOf('*') == -1 && term2.indexOf('?') == -1) {
        // No wildcard left, so an exact term query is used. Example: "*abc" becomes term "abc",
        // while "*ab?c" stays a wildcard on "ab?c".
        q = new TermQuery(new Term(field, term2));
      } else {
        q = new WildcardQuery(new Term(field, term2));
      }
    }
    // A term without a leading wildcard, such as "abc*", gives null.
    return q;
  }
}
