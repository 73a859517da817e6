/*
 * Builds per-raw-bioassay views of a Lucene filter: a column action reuses the query of a
 * LuceneFilterAction, narrows it to one raw bioassay, hands the matches to a fresh SnpCollector
 * and returns the variants that collector gathered.
 */
package net.sf.zalrabex.varsearch;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;

import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.varsearch.index.LuceneIndex;
import net.sf.zalrabex.varsearch.query.LuceneQueryFactory;
import net.sf.zalrabex.varsearch.query.SnpCollector;
import net.sf.zalrabex.varsearch.query.SnpRef;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Creates columns on raw bioassay lists that show the variants a
 * Lucene query matches.
 */
public class LuceneColumnFactory
{
  
  /**
   * Gets the variants that the query of a filter action matches in one raw bioassay.
   */
  public static class LuceneColumnAction<I extends LuceneIndex, V extends SnpRef>
  {
    private final LuceneQueryFactory.LuceneFilterAction<? extends I> filterAction;
    /**
     * Called once for each getValue, because a collector keeps the variants it has gathered.
     */
    private final Supplier<? extends SnpCollector<V>> collectorFactory;
    
    /**
     * @param filterAction The filter action with the query
     * @param collectorFactory Creates a new collector for each raw bioassay
     */
    public LuceneColumnAction(LuceneQueryFactory.LuceneFilterAction<? extends I> filterAction, Supplier<? extends SnpCollector<V>> collectorFactory)
    {
      this.filterAction = filterAction;
      this.collectorFactory = collectorFactory;
    }
    
    /**
     * Get the variants in the raw bioassay that match the query.
     */
    public Collection<V> getValue(RawBioAssay rba) throws IOException
    {
      // The filter's query must match, and the exact rbaId point limits hits to this raw
      // bioassay's variant documents without affecting scores. Summary documents carry mainId
      // instead of rbaId, so they never match.
      Query query = new BooleanQuery.Builder()
        .add(filterAction.getQuery(), Occur.MUST)
        .add(IntPoint.newExactQuery("rbaId", rba.getId()), Occur.FILTER)
        .build();
      SnpCollector<V> collector = collectorFactory.get();
      filterAction.getIndex().getIndexSearcher().search(query, collector);
      return collector.getVariants();
    }
  }
}
