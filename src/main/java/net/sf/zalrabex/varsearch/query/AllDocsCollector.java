/*
 * Collects stored Lucene documents for every hit, counting all hits but loading only the first
 * maxDocs found. A comparator, if given, sorts only the documents that were kept.
 */
package net.sf.zalrabex.varsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
    Collect the stored documents that match a query. All hits are counted
    but only the first max documents are kept.
    
    <p>
    <b>Note that this class is not thread safe.</b>
**/
public class AllDocsCollector extends SimpleCollector {
  
  private final int maxDocs;
  private final Comparator<Document> sort;
  private final List<Document> documents;
  private int totalHits;
  private LeafReader reader;
  
  /**
      @param maxDocs The max number of documents to keep
      @param sort Sort order of the documents, or null to keep them in the order they were found
  **/
  public AllDocsCollector(int maxDocs, Comparator<Document> sort) {
    this.maxDocs = maxDocs;
    this.sort = sort;
    this.documents = new ArrayList<>();
  }
  
  public int getTotalHits() {
    return totalHits;
  }
  
  /**
      Get the collected documents, sorted if a comparator was given.
  **/
  public List<Document> getDocuments() {
    if (sort != null) {
      // Sorts the kept list in place and returns that same list, so the result is the first
      // maxDocs found put in order, not the first maxDocs of the whole result in sort order.
      documents.sort(sort);
    }
    return documents;
  }
  
  @Override
  public void collect(int docId) throws IOException {
    if (documents.size() < maxDocs) {
      // With maxDocs 2 and five hits, two documents are loaded and totalHits reaches 5.
      documents.add(reader.document(docId));
    }
    totalHits++;
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    // The doc ids passed to collect are relative to the current segment, so the reader must switch
    // with each segment.
    reader = context.reader();
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }
}
