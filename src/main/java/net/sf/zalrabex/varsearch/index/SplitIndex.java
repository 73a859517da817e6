/*
 * Defines a LuceneIndex in which every alternate allele is its own document, built by Indexer.
 * Values are indexed as whole keywords, and queries are parsed with snpId as the default field, so
 * a bare term such as rs1 matches the id exactly. Filter actions take their query text from the
 * invocation context, and column actions collect matching positions per raw bioassay. The total
 * variant count sums the summary documents, and the variant lookup combines exact field terms;
 * both answer with nothing when the index is disabled.
 */
package net.sf.zalrabex.varsearch.index;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.query.QueryFilterAction;
import net.sf.zalrabex.util.extensions.InvokationContext;
import net.sf.zalrabex.varsearch.LuceneColumnFactory;
import net.sf.zalrabex.varsearch.query.LuceneQueryFactory;
import net.sf.zalrabex.varsearch.query.RawBioAssayIdCollector;
import net.sf.zalrabex.varsearch.query.SnpPosCollector;
import net.sf.zalrabex.varsearch.query.SnpPosRef;
import net.sf.zalrabex.varsearch.query.SumFieldCollector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * An index where every alternate allele on a VCF line is a document of its own.
 * <p>Each variant document has the fields <code>rbaId</code>, <code>fileName</code>,
 * <code>chrom</code>, <code>pos</code>, <code>ref</code>, <code>alt</code>, 
 * <code>snpId</code> (if the line has one) and one <code>sample</code> value 
 * for each sample with the allele. Each raw bioassay also has a summary document
 * with <code>mainId</code>, <code>numVariants</code> and <code>numGenotypes</code>.
 */
public class SplitIndex extends LuceneIndex
{
  
  /**
   * The genotypes to look for: those with an alternate allele, or all of them
   * (only in an index that holds all genotypes).
   */
  public static enum RequestedGenotype
  {
    VARIANT,
    ALL;
  }
  
  public SplitIndex(String id)
  {
    super(id);
  }
  
  @Override
  protected Analyzer createAnalyzer()
  {
    // KeywordAnalyzer keeps each value as a single token, which matches the untokenized
    // StringField values that Indexer stores.
    return new KeywordAnalyzer();
  }
  
  @Override
  public QueryParser createQueryParser()
  {
    return new QueryParser("snpId", getAnalyzer());
  }
  
  @Override
  protected Indexer createIndexer(IndexWriter writer, int numRba, RawBioAssay rba, List<VcfFile> vcfFiles)
  {
    return new Indexer(this, writer, numRba, rba, vcfFiles);
  }
  
  @Override
  public LuceneQueryFactory.LuceneFilterAction<SplitIndex> createFilterAction(InvokationContext<? super QueryFilterAction> context)
  {
    return new LuceneQueryFactory.LuceneFilterAction<>(this, (String) context.getCurrentItem());
  }
  
  @Override
  public LuceneColumnFactory.LuceneColumnAction<LuceneIndex, SnpPosRef> createColumnAction(LuceneQueryFactory.LuceneFilterAction<?> filterAction)
  {
    // ALL is chosen only for an index that holds every genotype, as the enum allows.
    RequestedGenotype gt = getIndexAllGenotypes() ? RequestedGenotype.ALL : RequestedGenotype.VARIANT;
    return new LuceneColumnFactory.LuceneColumnAction<LuceneIndex, SnpPosRef>(filterAction, () -> new SnpPosCollector(10, gt));
  }
  
  @Override
  public long getNumVariants() throws IOException
  {
    if(getWorkingStatus() == Status.DISABLED) return -1;
    SumFieldCollector sum = new SumFieldCollector("numVariants");
    // Only summary documents have mainId, so this range over all non-negative ids selects one
    // document per raw bioassay and sums their numVariants. With the test files that is 4 plus 3,
    // giving 7.
    getIndexSearcher().search(IntPoint.newRangeQuery("mainId", 0, Integer.MAX_VALUE), sum);
    return sum.getSum();
  }
  
  @Override
  public Set<Integer> getRawBioAssaysWithVariant(String chromosome, long position, String reference, String alternate, String sampleName) throws IOException
  {
    if(getWorkingStatus() == Status.DISABLED) return Collections.emptySet();
    // All clauses are FILTER clauses, so they must match but add no score. pos is matched as the
    // decimal text that Indexer stored from the VCF line.
    BooleanQuery.Builder query = new BooleanQuery.Builder()
      .add(new TermQuery(new Term("chrom", chromosome)), Occur.FILTER)
      .add(new TermQuery(new Term("pos", Long.toString(position))), Occur.FILTER)
      .add(new TermQuery(new Term("ref", reference)), Occur.FILTER)
      .add(new TermQuery(new Term("alt", alternate)), Occur.FILTER);
    // Without a sample name, every raw bioassay that has the variant is returned.
    if(sampleName != null) query.add(new TermQuery(new Term("sample", sampleName)), Occur.FILTER);
    RawBioAssayIdCollector collector = new RawBioAssayIdCollector("rbaId", -1);
    getIndexSearcher().search(query.build(), collector);
    return collector.getRbaIds();
  }
}
