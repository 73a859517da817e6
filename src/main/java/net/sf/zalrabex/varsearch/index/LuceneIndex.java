package net.sf.zalrabex.varsearch.index;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.zalrabex.core.Application;
import net.sf.zalrabex.core.Application.Pinger;
import net.sf.zalrabex.core.DbControl;
import net.sf.zalrabex.core.Include;
import net.sf.zalrabex.core.ItemQuery;
import net.sf.zalrabex.core.ProgressReporter;
import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.SimpleProgressReporter;
import net.sf.zalrabex.core.query.IdListRestriction;
import net.sf.zalrabex.core.query.QueryFilterAction;
import net.sf.zalrabex.util.FileUtil;
import net.sf.zalrabex.util.Values;
import net.sf.zalrabex.util.extensions.InvokationContext;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLog;
import net.sf.zalrabex.util.extensions.logging.ExtensionsLogger;
import net.sf.zalrabex.varsearch.LuceneColumnFactory;
import net.sf.zalrabex.varsearch.dao.Itemlist;
import net.sf.zalrabex.varsearch.query.AllDocsCollector;
import net.sf.zalrabex.varsearch.query.LuceneQueryFactory;
import net.sf.zalrabex.varsearch.query.QueryCache;
import net.sf.zalrabex.varsearch.query.RawBioAssayIdCollector;
import net.sf.zalrabex.varsearch.service.VarSearchService;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.slf4j.LoggerFactory;

/**
 * A Lucene based index.
 * <p>Keeps track of the index reader and the directory
 * on disk.
 */
public abstract class LuceneIndex implements Closeable
{
  private static final ExtensionsLogger logger = ExtensionsLog.getLogger("net.sf.zalrabex.varsearch.service", true).wrap(LoggerFactory.getLogger(LuceneIndex.class));
  
  /**
   * Status values serve both as the working status (IDLE, INDEXING, REMOVING, REBUILDING) and as
   * the query status (ENABLED, DISABLED).
   */
  public static enum Status {
    DISABLED,
    ENABLED,
    IDLE,
    INDEXING,
    REMOVING,
    REBUILDING,
    ;
  }
  
  public static enum AutoUpdate {
    DISABLED,
    DEFAULT,
    REMOVE_NON_EXISTING,
    ADD_TO_INDEX,
    FULL_REBUILD,
    DELETE,
    CUSTOM,
    ;
  }
  
  private final String id;
  private String name;
  
  // Configuration values
  private Itemlist itemList;
  private boolean indexAllGenotypes;
  private VcfFileLocator<? super RawBioAssay> vcfLocator;
  private long extendedWaitUntil;
  private int maxToIndex;
  private boolean viewAllVariantsEnabled;
  private Status queryStatus;
  
  // Internal state
  private Status status;
  private AutoUpdate autoUpdateAction;
  private String customUpdateAction;
  private SimpleProgressReporter progress;
  private volatile CountDownLatch abort;
  private final ReentrantReadWriteLock rwLock;
  private File pathPrefix;
  private File path;
  private Directory directory;
  private IndexReader reader;
  private IndexSearcher searcher;
  private ExecutorService executor;
  private Analyzer analyzer;
  private QueryCache cache;
  private Throwable error;
  
  /**
   * This flag caps the indexing and merge threads at 2 and adds a 5 ms pause per removed raw
   * bioassay. It is shared by all indexes.
   */
  public static boolean SLOW_MODE = false;
  
  /**
   * A thread factory used to create threads in
   * the thread pool used for indexing in 
   * {@link LuceneIndex#addToIndex(DbControl, Collection, ProgressReporter)}.
   */
  public static class IndexThreadFactory implements ThreadFactory
  {
    private final ThreadGroup grp;
    private int nThreads;
    
    public IndexThreadFactory(String idxId)
    {
      grp = new ThreadGroup("Varsearch-Index-" + idxId);
    }

    @Override
    public Thread newThread(Runnable r)
    {
      nThreads++;
      Thread t = 
        new Thread(grp, r, grp.getName() + "-" + nThreads);
      // Indexing threads run at minimum priority so that indexing competes less with query
      // threads.
      t.setPriority(Thread.MIN_PRIORITY);
      return t;
    }
    
  }
  
  /**
   * A thread factory used to create threads in
   * the thread pool used for querying.
   */
  public static class QueryThreadFactory implements ThreadFactory
  {
    private final ThreadGroup grp;
    private int nThreads;
    
    public QueryThreadFactory(String idxId)
    {
      grp = new ThreadGroup("Varsearch-Query-" + idxId);
    }

    @Override
    public Thread newThread(Runnable r)
    {
      nThreads++;
      Thread t = 
        new Thread(grp, r, grp.getName() + "-" + nThreads);
      t.setPriority(Thread.NORM_PRIORITY);
      return t;
    }
    
  }
  
  /**
   * Runnable that does a full rebuild of this index.
   * It retrieves a {@link DbControl} from the root session and
   * then calls {@link LuceneIndex#fullRebuild(DbControl, ProgressReporter)}.
   */
  public static class FullRebuildRunnable implements Runnable
  {
    
    private final LuceneIndex idx;
    public FullRebuildRunnable(LuceneIndex idx)
    {
      this.idx = idx;
    }
    
    @Override
    public void run()
    {
      DbControl dc = null;
      try
      {
        dc = VarSearchService.getInstance().getRootSessionControl().newDbControl("Variant search: Full index rebuild");
        idx.fullRebuild(dc, null);
        dc.commit();
      }
      finally
      {
        if(dc != null) dc.close();
        // This runs even when the rebuild fails, so the auto update action goes back to DEFAULT
        // and a close waiting on the latch is released.
        idx.setNextAutoUpdateAction(AutoUpdate.DEFAULT, null);
        idx.releaseCloseWait();
      }
    }
  }
  
  /**
   * Create a new index.
   * <p>The index should not be used until {@link #open(File, ExecutorService)} 
   * is called.
   * <p>This base class takes care of accessing the data base
   * and for this it needs a {@link VcfFileLocator}.
   * You can set it with {@link #setVcfFileLocator(VcfFileLocator)}.
   * 
   * @param id The unique id for this index
   */
  public LuceneIndex(String id)
  {
    this.id = id;
    // These defaults apply until the setters are called. The index stays DISABLED until open
    // succeeds.
    this.maxToIndex = 500;
    this.viewAllVariantsEnabled = true;
    this.status = Status.DISABLED;
    this.queryStatus = Status.DISABLED;
    this.autoUpdateAction = AutoUpdate.DISABLED;
    this.rwLock = new ReentrantReadWriteLock();
  }
  
  public String getId() 
  { 
    return id; 
  }
  
  /**
   * Get the name for this index.
   */
  public String getName()
  {
    return name;
  }
  /**
   * Set the name for this index.
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Set the list of raw bioassays that should be indexed.
   */
  public void setItemList(Itemlist itemList) 
  { 
    this.itemList = itemList; 
  }
  
  /**
   * Get the item list for this index.
   */
  public Itemlist getItemList() 
  { 
    return itemList; 
  }

  /**
   * Set the max number of raw bioassays to index.
   */
  public void setMaxToIndex(int maxToIndex)
  {
    this.maxToIndex = maxToIndex;
  }

  /**
   * Get the max number of raw bioassays to index.
   */
  public int getMaxToIndex()
  {
    return this.maxToIndex;
  }

  /**
   * Set if this index should be able to handle queries
   * without any raw bioassay restrictions.
   */
  public void setViewAllVariantsEnabled(boolean enabled) 
  { 
    viewAllVariantsEnabled = enabled; 
  }
  
  /**
   * Query if the index can handle queries without
   * a raw bioassay restriction.
   * @see #setViewAllVariantsEnabled(boolean)
   */
  public boolean viewAllVariantsEnabled()
  { 
    return viewAllVariantsEnabled; 
  }
  
  /**
   * Set the {@link VcfFileLocator} for this index.
   */
  public void setVcfFileLocator(VcfFileLocator<? super RawBioAssay> vcfLocator) 
  { 
    this.vcfLocator = vcfLocator; 
  }
  
  /**
   * Get the {@link VcfFileLocator} for this index.
   */
  public VcfFileLocator<? super RawBioAssay> getVcfFileLocator() 
  { 
    return vcfLocator; 
  }
  
  /**
   * Set whether or not all genotypes should be included in
   * the index or only variants.
   */
  public void setIndexAllGenotypes(boolean indexAllGenotypes)
  {
    this.indexAllGenotypes = indexAllGenotypes;
  }
  
  /**
   * Query if the index contains all genotypes or only variants.
   */
  public boolean getIndexAllGenotypes()
  {
    return this.indexAllGenotypes;
  }
  
  /**
   * Get the working status for this index.
   * <p>This describes the state of the index itself.
   * Is it ready for queries or is it in the process
   * of being updated?
   */
  public Status getWorkingStatus()
  {
    return status;
  }

  protected void setWorkingStatus(Status status)
  {
    this.status = status;
  }
  
  public Status getQueryStatus()
  {
    return queryStatus;
  }
  
  public void setQueryStatus(Status queryStatus)
  {
    this.queryStatus = queryStatus;
  }
  
  public Status autoSetQueryStatus() throws IOException
  {
    // Queries are enabled only when a reader exists and holds at least one document.
    queryStatus = reader == null || reader.numDocs() <= 0 ? Status.DISABLED : Status.ENABLED;
    return queryStatus;
  }
  
  public AutoUpdate getNextAutoUpdateAction()
  {
    return autoUpdateAction;
  }
  
  public String getCustomUpdateAction()
  {
    return customUpdateAction;
  }
  
  public void setNextAutoUpdateAction(AutoUpdate action, String customAction)
  {
    autoUpdateAction = action;
    customUpdateAction = customAction;
  }
  
  public Throwable getError()
  {
    return error;
  }
  
  public void setError(Throwable error)
  {
    this.error = error;
  }

  /**
   * Open and initialize the index.
   * <p>This must be done before any methods can be used.
   * <p>This build the index if it doesn't exist and 
   * caches the index reader.
   * @param pathPrefix Used to create the path for
   *    the index on disk.
   * @param executor The executor to use for the index searcher
   * @throws IOException If this fails to create the
   *    index or fails to read the index.
   */
  public void open(File pathPrefix, ExecutorService executor) throws IOException
  {
    logger.debug("Opening index: " + name + " (" + path + ")");
    this.executor = executor;
    this.pathPrefix = pathPrefix;
    this.abort = null;
    // Order matters: the path must be known before the directory is opened, and the reader before
    // the searcher. The status becomes IDLE only after everything is in place.
    this.path = getExistingOrNewPath(pathPrefix);
    this.directory = createIndexIfNeeded(path);
    this.reader = createIndexReader(directory);
    this.searcher = createIndexSearcher(reader);
    this.analyzer = createAnalyzer();
    this.cache = createQueryCache();
    this.status = Status.IDLE;
    this.autoSetQueryStatus();
    this.autoUpdateAction = AutoUpdate.DEFAULT;
  }
  
  /**
   * Re-open the index to get an updated view.
   * Should be called after the contents of the index has been changed.
   * The cache, reader and searcher are replaced while holding the write lock.
   * @throws IOException
   */
  protected void reOpen() throws IOException
  {
    // While a close is pending, the old view is kept. The new cache, reader and searcher are
    // created under the write lock so readers never see a mix of old and new; the replaced reader
    // is then closed.
    if( !isClosing() )
    {
      rwLock.writeLock().lock();
      try
      {
        IndexReader replaced = this.reader;
        this.cache = createQueryCache();
        this.reader = createIndexReader(directory);
        this.searcher = createIndexSearcher(reader);
        FileUtil.close(replaced);
      }
      finally
      {
        rwLock.writeLock().unlock();
      }
    }
  }
  
  protected IndexReader createIndexReader(Directory directory) throws IOException
  {
    return DirectoryReader.open(directory); 
  }

  /**
   * Create an indexSearcher. By default it uses the
   * executor that was passed to {@link #open(File, ExecutorService)}
   * so override this method if you don't want to use it.
   */
  protected IndexSearcher createIndexSearcher(IndexReader reader)
  {
    return new IndexSearcher(reader, executor);
  }
  
  protected IndexWriter createIndexWriter(IndexWriterConfig config) throws IOException
  {
    return new IndexWriter(directory, config);
  }
  
  protected abstract Analyzer createAnalyzer();
  
  protected QueryCache createQueryCache()
  {
    return new QueryCache(60);
  }

  @Override
  public void close()
  {
    logger.debug("Closing index: " + name);
    if(status != Status.IDLE && status != Status.DISABLED)
    {
      logger.debug("Need to wait before closing: Status=" + status);
      // The running job must call releaseCloseWait to count this latch down. close waits at most
      // 60 seconds, then shuts down anyway; an interrupt ends the wait early and is swallowed.
      // While the latch is set, isClosing is true, which makes running jobs stop and skips reOpen.
      abort = new CountDownLatch(1);
      boolean aborted = false;
      try
      {
        aborted = abort.await(60, TimeUnit.SECONDS);
      }
      catch(InterruptedException ie)
      {
      }
      logger.debug("Proceeding with close: Status=" + status + "; aborted=" + aborted);
      // Only a released latch ends the closing state. After a timeout or an interrupt the job is
      // still running, so isClosing stays true and the job stops instead of committing to the
      // closed directory. open clears it.
      if(aborted) abort = null;
    }
    
    if(executor != null)
    {
      executor.shutdown();
      executor = null;
    }
    
    status = Status.DISABLED;
    queryStatus = Status.DISABLED;
    FileUtil.close(reader);
    FileUtil.close(directory);
    searcher = null;
    reader = null;
    analyzer = null;
    cache = null;
  }
  
  public boolean isClosing()
  {
    return abort != null;
  }
  
  public void releaseCloseWait()
  {
    if(abort != null)
    {
      logger.debug("Releasing close wait latch");
      abort.countDown();
    }
  }

  /**
   * Get the path to an existing index directory
   * and if no index exists, create a new directory on disk. 
   * In Lucene each index needs to be in a separate directory.
   * @param pathPrefix Used to create the path for
   *    the index on disk.
   * @return An existing path or a new one if there were no existing.
   * @throws IOException If no path could be created
   */
  protected File getExistingOrNewPath(File pathPrefix) throws IOException
  {
    // Try to locate an existing index directory that starts with the prefix
    File dir = pathPrefix.getParentFile();
    String prefix = pathPrefix.getName();
    if(dir.exists())
    {
      for(File subDir : dir.listFiles())
      {
        // The first subdirectory whose name starts with the prefix is used. listFiles gives no
        // fixed order, and a name only has to start with the prefix to match. Example: prefix
        // "idx" gives "idx.1" when none exists yet.
        if(subDir.isDirectory() && subDir.getName().startsWith(prefix))
        {
          return subDir;
        }
      }
    }
    File subDir = new File(dir, prefix + ".1");
    if(!subDir.mkdirs() && !subDir.exists()) throw new IOException("Could not create: " + subDir.getAbsolutePath());
    return subDir;
  }
  
  protected File getNewPath(File pathPrefix) throws IOException
  {
    File dir = pathPrefix.getParentFile();
    String prefix = pathPrefix.getName() + ".";
    // Suffixes 1 to 99 are tried, and the first path that does not exist yet is created. Example:
    // with "idx.1" present, "idx.2" is returned. When all 99 exist, an IOException is thrown.
    for(int suffix = 1; suffix < 100; suffix++)
    {
      File path = new File(dir, prefix + suffix);
      if(!path.exists())
      {
        if(!path.mkdirs()) throw new IOException("Could not create: " + path.getAbsolutePath());
        return path;
      }
    }
    throw new IOException("Could not create new path for prefix: " + pathPrefix);
  }
  
  /**
   * Get the Lucene directory for the index.
   * Creates an index if it doesn't already exist.
   * @param indexDir The location on disk.
   * @return An existing Lucene index or a new empty index.
   * @throws IOException If fails so setup the index.
   */
  protected Directory createIndexIfNeeded(File indexDir) throws IOException
  {
    if(!indexDir.isDirectory()) throw new IOException("Directory doesn't exists: " + indexDir);
    Directory dir = new NIOFSDirectory(indexDir.toPath());
    
    // An empty index is committed here so that DirectoryReader.open, which fails on a directory
    // without an index, works on a fresh path.
    if(!DirectoryReader.indexExists(dir))
    {
      logger.debug("Creating index: " + name + " (" + indexDir + ")");
      IndexWriter create = new IndexWriter(
        dir, 
        new IndexWriterConfig().setOpenMode(OpenMode.CREATE));
      create.close();
    }
    return dir;
  }
  
  
  /**
   * Add raw bioassay data to the index.
   * <p>Uses a data base session to get information
   * about which files to read variant data from
   * and then uses the files to read the variants
   * and add them to the index.
   * <p>An {@link Indexer} is created for each
   * raw bioassay to index and these are run
   * in a thread pool with a maximum of 8 threads.
   * @param dc The data base session to use
   * @param rawBioAssays The raw bioassays to index.
   *    If the index already contains variants or
   *    genotypes for any of these they will be 
   *    indexed again, duplicates are not checked.
   * @param p The progress reporter
   * @return The raw bioassays that were processed,
   *    or null if the indexing failed.
   */
  public List<RawBioAssay> addToIndex(final DbControl dc, final Collection<RawBioAssay> rawBioAssays, ProgressReporter p)
  {
    // Returns null both when the index is disabled and when indexing fails. Raw bioassays without
    // VCF files are still returned as processed.
    if(status == Status.DISABLED) return null;
    logger.debug("Adding " + rawBioAssays.size() + " rawbioassays to index: " + name);
    // Resetting this lets the next getExtendedWaitUntil call start a new deadline for this job.
    extendedWaitUntil = 0;
    IndexWriter writer = null;
    List<RawBioAssay> processed = null;
    try
    {
      progress = new SimpleProgressReporter(p);
      status = Status.INDEXING;
      
      IndexWriterConfig config = new IndexWriterConfig(analyzer);
      config.setOpenMode(OpenMode.CREATE_OR_APPEND);
      int numMergeThreads = getNumThreads(1, 8);
      ConcurrentMergeScheduler mergeScheduler = new ConcurrentMergeScheduler();
      // This allows up to twice as many queued merges as merge threads. Example: 4 threads allow 8
      // merges.
      mergeScheduler.setMaxMergesAndThreads(numMergeThreads * 2, numMergeThreads);
      config.setMergeScheduler(mergeScheduler);
      
      TieredMergePolicy mergePolicy = new TieredMergePolicy();
      // Merged segments are capped at 1000 MB.
      mergePolicy.setMaxMergedSegmentMB(1000);
      config.setMergePolicy(mergePolicy);
      
      writer = createIndexWriter(config);
      processed = addToIndex(dc, rawBioAssays, writer);
      
      // Throwing here sends the job to the rollback path, so a job cut short by close is never
      // committed.
      if(isClosing()) throw new RuntimeException("Index is closing");
      logger.debug("Committing index to disk (" + name + ")");
      progress.display(98, "Committing changes...");
      writer.commit();
      logger.debug("Commit completed (" + name + ")");
      progress.display(99, "Commit complete. Cleaning up...");
      reOpen();
    }
    catch(Exception ex)
    {
      setError(new RuntimeException("Indexing failed: " + ex.getMessage(), ex));
      logger.error("Indexing failed (" + name + ")", ex);
      processed = null;
      if(writer != null)
      {
        try
        {
          writer.rollback();
        }
        catch(Exception ex2)
        {
          logger.warn("Exception during rollback", ex2);
        }
      }
    }
    finally
    {
      logger.debug("Closing writer (" + name + ")");
      // The pinger keeps the session alive while the writer closes. This block also runs after a
      // rollback, and status returns to IDLE whether the job succeeded or not.
      Pinger pinger = Application.newPinger(dc.getSessionControl());
      FileUtil.close(writer);
      pinger.stop();
      logger.debug("Closed writer (" + name + ")");
      status = Status.IDLE;
      progress = null;
    }
    return processed;
  }
  
  /**
   * Get the number of threads to use in indexing and merging.
   * Based on number of available processors but not more than
   * the max supplied.
   */
  protected int getNumThreads(int minThreads, int maxThreads)
  {
    int numProc = Runtime.getRuntime().availableProcessors();
    // Half the processors, at least 1 and at most maxThreads. SLOW_MODE then caps the result at 2,
    // and minThreads is applied last, so it wins over maxThreads. Example: 16 processors and max 8
    // give 8; 3 processors give 1.
    int numThreads = Math.min(maxThreads, Math.max(1, numProc / 2));
    if(SLOW_MODE && numThreads > 2) numThreads = 2;
    if(numThreads < minThreads) numThreads = minThreads;
    return numThreads;
  }

  private List<RawBioAssay> addToIndex(DbControl dc, Collection<RawBioAssay> rawBioAssays, IndexWriter writer) throws IOException, InterruptedException
  {
    ExecutorService threadPool = null;

    int numRba = rawBioAssays.size();
    int numThreads = getNumThreads(1, 8);
    progress.display(1, "Indexing... (0 of " + numRba + "; " + numThreads + " threads)");
    List<RawBioAssay> processedRba = new ArrayList<RawBioAssay>(numRba);
    logger.info("Adding " + numRba + " raw bioassays to index; Using " + numThreads + " threads: " + name);
    try
    {
      ThreadFactory threadFactory = new IndexThreadFactory(id);
      threadPool = Executors.newFixedThreadPool(numThreads, threadFactory);
      ExecutorCompletionService<Indexer> executor = new ExecutorCompletionService<Indexer>(threadPool);
      // From here on numRba counts only the raw bioassays that were actually submitted. The
      // collect loop below takes exactly that many results, so the two counts must stay in step.
      numRba = 0;
      int allRba = rawBioAssays.size();
      for (RawBioAssay rba : rawBioAssays)
      {
        List<VcfFile> vcfFiles = vcfLocator.getVcfFiles(dc, rba);
        if(vcfFiles != null && vcfFiles.size() > 0)
        {
          numRba++;
          // The sequence number passed to the indexer is 1-based and follows submission order.
          executor.submit(createIndexer(writer, numRba, rba, vcfFiles));
          // Submission progress runs from 1 to 11. Example: 300 submitted of 1000 gives 1 +
          // 3000/1000 = 4.
          if(numRba % 100 == 0) progress.display(1 + (10 * numRba) / allRba, "Submitting... (" + numRba + " of " + allRba + ")");
        } 
        else
        {
          // No VCF files to index, just count it as successful
          processedRba.add(rba);
        }
      }
      
      logger.debug("Submitted " + numRba + " rawbioassays for indexing (" + name + ")");
      
      int numVariants = 0;
      int numGenotypes = 0;
      int numIndexed = 0, numFailed = 0, numAborted = 0;
      // Only indexers that finish without being aborted go into the returned list. Failed and
      // aborted raw bioassays are counted in the log only.
      for(int i = 0; i < numRba; i++)
      {
        Future<Indexer> result = executor.take();
        dc.getSessionControl().updateLastAccess(); // Reset auto logout for long processes
        if(result != null && !result.isCancelled())
        {
          try
          {
            Indexer indexer = result.get();
            if(!indexer.wasAborted())
            {
              numVariants += indexer.getNumVariants();
              numGenotypes += indexer.getNumGenotypes();
              processedRba.add(indexer.getRawBioAssay());
              numIndexed++;
              // Indexing progress runs from 11 to 96. Example: 50 of 100 done gives 11 +
              // (85*50)/100 = 11 + 42 = 53, using integer division.
              progress.display(11 + (85 * numIndexed) / numRba, "Indexing... (" + numIndexed + " of " + numRba + "; " + numThreads + " threads)");
            }
            else
            {
              numAborted++;
            }
          }
          catch(Exception ex)
          {
            numFailed++;
          }
        }
      }
      logger.info("Indexing complete, " + numIndexed + " rawbioassays (" + numFailed + " failed, " + numAborted + " aborted); " + 
        numVariants + " variants; " + numGenotypes + " genotypes (" + name + ")");
    }
    finally
    {
      if(threadPool != null) threadPool.shutdown();
    }
    return processedRba;
  }
  
  protected abstract Indexer createIndexer(IndexWriter writer, int numRba, RawBioAssay rba, List<VcfFile> vcfFiles);
  
  /**
   * Remove raw bioassay variants from the index.
   * @param dc The data base session
   * @param rawBioAssays The raw bioassays to remove
   *    from the index.
   * @param p The progress reporter.
   */
  public void removeFromIndex(DbControl dc, Collection<Integer> rawBioAssays, ProgressReporter p)
  {
    if(status == Status.DISABLED) return;
    logger.info("Removing " + rawBioAssays.size() + " rawbioassays from index: " + name);
    IndexWriter writer = null;
    try
    {
      progress = new SimpleProgressReporter(p);
      status = Status.REMOVING;
      IndexWriterConfig config = new IndexWriterConfig(analyzer);
      
      config.setOpenMode(OpenMode.CREATE_OR_APPEND);
      writer = createIndexWriter(config);
      
      int numRba = rawBioAssays.size();
      int numRemoved = 0;
      
      for (int rbaId : rawBioAssays)
      {
        // Documents are deleted by both rbaId and mainId, so per-variant documents and the one
        // summary document for each raw bioassay are removed together.
        writer.deleteDocuments(IntPoint.newExactQuery("rbaId", rbaId));
        writer.deleteDocuments(IntPoint.newExactQuery("mainId", rbaId));
        numRemoved++;
        if(SLOW_MODE) Thread.sleep(5);
        // With an empty collection this loop never runs, so the division by numRba is never
        // reached.
        progress.display(100 * numRemoved / numRba, "Removing... (" + numRemoved + " of " + numRba + ")");
        // Stopping early still falls through to the commit, so the removals done so far are kept.
        if(isClosing()) break;
      }
      
      logger.debug("Removed " + numRemoved + " variants (" + name + ")");
      logger.debug("Committing index to disk (" + name + ")");
      progress.display(100, "Comitting changes...");
      writer.commit();
      logger.info("Indexing complete, " + numRemoved + " rawbioassays removed");
      reOpen();
    }
    catch(Exception ex)
    {
      setError(new RuntimeException("Remove failed: " + ex.getMessage(), ex));
      logger.error("Remove failed (" + name + ")", ex);
      if(writer != null)
      {
        try
        {
          writer.rollback();
        }
        catch(Exception ex2)
        {
          logger.warn("Exception during rollback", ex2);
        }
      }
    }
    finally
    {
      FileUtil.close(writer);
      status = Status.IDLE;
      progress = null;
    }
  }
  
  /**
   * Remove the current index and create a new (empty) index.
   */
  public void deleteIndex()
  {
    if(status == Status.DISABLED) return;
    logger.debug("Deleting index: " + name);
    Directory newDir = null;
    File toDelete = null;
    boolean failed = false;
    try
    {
      // Any status other than IDLE or DISABLED makes close wait for the latch.
      status = Status.REMOVING; // So that it cannot be used in this invalid state!
      File newPath = getNewPath(pathPrefix);
      // toDelete first points at the new directory, so a failure before the swap removes it. Once
      // the new index exists, it is switched to the old path, so after a successful swap the old
      // index is removed instead.
      toDelete = newPath;
      newDir = createIndexIfNeeded(newPath);
      FileUtil.close(newDir);
      
      toDelete = path;
      // The write lock keeps getIndexReader and getIndexSearcher from returning a half-switched
      // reader and searcher pair.
      rwLock.writeLock().lock();
      try
      {
        logger.debug("Switching to new index (" + name + "): " + newDir);
        FileUtil.close(reader);
        FileUtil.close(directory);
        path = newPath;
        directory = new NIOFSDirectory(path.toPath());
        reader = createIndexReader(directory);
        searcher = createIndexSearcher(reader);
        cache = createQueryCache();
      }
      finally
      {
        rwLock.writeLock().unlock();
      }
    }
    catch(Exception ex)
    {
      setError(new RuntimeException("Delete index failed: " + ex.getMessage(), ex));
      failed = true;
      logger.error("Delete index failed (" + name + ")", ex);
    }
    finally
    {
      FileUtil.close(newDir);
      if(toDelete != null)
      {
        logger.debug("Deleting " + (failed ? "new" : "old") + " index (" + name + "): " + toDelete);
        FileUtil.deleteTempDirectory(toDelete);
        if(toDelete.exists()) 
          logger.warn((failed ? "New" : "Old") + " index could not be deleted (" + name + "): " + toDelete);
        else
          logger.debug((failed ? "New" : "Old") + " index deleted (" + name + "): " + toDelete);
      }
      // Reset in finally so a failed delete does not leave the index stuck in REMOVING.
      status = Status.IDLE;
    }
  }
  
  /**
   * Start a custom update action for this index.
   * Used if the next auto update action is of the type {@link AutoUpdate#CUSTOM}.
   * The default implementation does nothing.
   * @param customAction The identifier for the custom action.
   */
  public void doCustomAction(String customAction)
  {
  }

  /**
   * Completely rebuild this index.
   * <p>A new on-disk directory is created and an index writer is opened for it.
   * All raw bioassays that are currently indexed are read from the VCF files and indexed.
   * When the new index is completed it replaces the current index.
   * @param dc The data base session
   * @param p The progress reporter
   */
  public void fullRebuild(DbControl dc, ProgressReporter p)
  {
    if(status == Status.DISABLED) return;
    logger.info("Full rebuild of index: " + name);
    IndexWriter writer = null;
    Directory rebuildDir = null;
    File toDelete = null;
    boolean failed = false;
    try
    {
      progress = new SimpleProgressReporter(p);
      status = Status.REBUILDING;
      
      ItemQuery<RawBioAssay> rbaQuery = RawBioAssay.getQuery();
      rbaQuery.setIncludes(Include.ALL);
      rbaQuery.exclude(Include.REMOVED);
      rbaQuery.restrict(new IdListRestriction(getIndexedRawBioAssays()));
      List<RawBioAssay> existing = rbaQuery.list(dc);
      // An empty result returns here with toDelete still null, so the finally block deletes no
      // directory and only resets status and progress.
      if(existing.size() == 0) return;
      
      File rebuildPath = getNewPath(pathPrefix);
      // Same scheme as in deleteIndex: until the new index is committed, a failure deletes the
      // rebuild directory. After that, toDelete moves to the old path and the old index is
      // deleted.
      toDelete = rebuildPath;
      rebuildDir = new NIOFSDirectory(rebuildPath.toPath());
      
      IndexWriterConfig config = new IndexWriterConfig(analyzer);
      
      config.setOpenMode(OpenMode.CREATE_OR_APPEND);
      int numMergeThreads = getNumThreads(1, 8);
      ConcurrentMergeScheduler mergeScheduler = new ConcurrentMergeScheduler();
      mergeScheduler.setMaxMergesAndThreads(numMergeThreads * 2, numMergeThreads);
      config.setMergeScheduler(mergeScheduler);
      
      TieredMergePolicy mergePolicy = new TieredMergePolicy();
      config.setMergePolicy(mergePolicy);
      
      writer = new IndexWriter(rebuildDir, config);
      addToIndex(dc, existing, writer);
      
      if(isClosing()) throw new RuntimeException("Index is closing");
      logger.debug("Committing index to disk: " + name);
      progress.display(98, "Comitting changes...");
      writer.commit();
      logger.debug("Commit completed: " + name);
      
      progress.display(99, "Commit complete. Cleaning up...");

      logger.debug("Closing writer: " + name);
      // Closing a writer can take a while, so the pinger keeps the database session alive until it
      // returns.
      Pinger pinger = Application.newPinger(dc.getSessionControl());
      FileUtil.close(writer);
      pinger.stop();
      // Clearing the field keeps the finally block from closing this writer twice and keeps the
      // catch block from rolling back a writer that is already closed.
      writer = null;
      logger.debug("Closed writer: " + name);
      FileUtil.close(rebuildDir);
      
      toDelete = path;
      logger.info("Index rebuilt successfully: " + name);
      rwLock.writeLock().lock();
      try
      {
        logger.debug("Switching to new index (" + name + "): " + rebuildPath);
        FileUtil.close(reader);
        FileUtil.close(directory);
        path = rebuildPath;
        directory = new NIOFSDirectory(path.toPath());
        reader = createIndexReader(directory);
        searcher = createIndexSearcher(reader);
        cache = createQueryCache();
      }
      finally
      {
        rwLock.writeLock().unlock();
      }
    }
    catch(Exception ex)
    {
      setError(new RuntimeException("Full rebuild failed: " + ex.getMessage(), ex));
      failed = true;
      logger.error("Full rebuild failed: " + name, ex);
      if(writer != null)
      {
        try
        {
          writer.rollback();
        }
        catch(Exception ex2)
        {
          logger.warn("Exception during rollback", ex2);
        }
      }
    }
    finally
    {
      FileUtil.close(writer);
      FileUtil.close(rebuildDir);
      if(toDelete != null)
      {
        logger.debug("Deleting " + (failed ? "rebuild" : "old") + " index (" + name + "): " + toDelete);
        FileUtil.deleteTempDirectory(toDelete);
        if(toDelete.exists()) 
          logger.warn((failed ? "Rebuild" : "Old") + " index could not be deleted (" + name + "): " + toDelete);
        else
          logger.debug((failed ? "Rebuild" : "Old") + " index deleted (" + name + "): " + toDelete);
      }
      // The status always returns to IDLE, even after a failure or the early return when nothing
      // is indexed.
      status = Status.IDLE;
      progress = null;
    }
  }
  
  /**
   * Get the current progress reporter for this index.
   * It is set when {@link #addToIndex(DbControl, Collection, ProgressReporter)},
   * {@link #removeFromIndex(DbControl, Collection, ProgressReporter)} or {@link #fullRebuild(DbControl, ProgressReporter)}
   * is called and reset when it returns.
   */
  public SimpleProgressReporter getProgress()
  {
    return progress;
  }
  
  protected SimpleProgressReporter setProgressReporter(SimpleProgressReporter p)
  {
    this.progress = p;
    return this.progress;
  }
  
  /**
   * Create a filter action for creating a query.
   * @param context The context that holds the <em>join</em>
   *    object to create the filter for.
   */
  public abstract LuceneQueryFactory.LuceneFilterAction<?> createFilterAction(InvokationContext<? super QueryFilterAction> context);
  
  public abstract LuceneColumnFactory.LuceneColumnAction<?,?> createColumnAction(LuceneQueryFactory.LuceneFilterAction<?> filterAction);
  
  /**
   * Get the number of variants that are indexed for a given RawBioAssay.
   * @param rba The raw bioassay
   * @throws IOException If the search fails
   */
  public Integer countVariants(RawBioAssay rba) throws IOException
  {
    return countGenotypes(rba, false);
  }
  
  /**
   * Get the number of genotypes that are indexed for a given RawBioAssay.
   * Note that the number of genotypes may be more than the number of variants 
   * because multiple samples could be counted.
   * @param rba The raw bioassay
   * @throws IOException If the search fails
   */
  public Integer countGenotypes(RawBioAssay rba) throws IOException
  {
    return countGenotypes(rba, true);
  }
  
  protected Integer countGenotypes(RawBioAssay rba, boolean allGenotypes) throws IOException
  {
    if(status == Status.DISABLED) return null;
    // Each indexed raw bioassay has one document keyed by mainId that holds its variant and
    // genotype counts. null is returned when the index is disabled or the raw bioassay is not
    // indexed.
    Query query = IntPoint.newExactQuery("mainId", rba.getId());
    AllDocsCollector hits = new AllDocsCollector(1, null);
    getIndexSearcher().search(query, hits);
    boolean exists = hits.getTotalHits() > 0;
    if(!exists) return null;
    Document doc = hits.getDocuments().iterator().next();
    return Values.getInt(doc.get( allGenotypes ? "numGenotypes" : "numVariants"));
  }
  
  public long getExtendedWaitUntil(long maxExtendedWait)
  {
    // The first call after addToIndex resets the value fixes the deadline, and later calls return
    // that same deadline whatever maxExtendedWait they pass.
    if(extendedWaitUntil == 0) extendedWaitUntil = System.currentTimeMillis() + maxExtendedWait;
    return extendedWaitUntil;
  }
  
  /**
   * Get the reader for this index.
   */
  public IndexReader getIndexReader()
  {
    if(status == Status.DISABLED) return null;
    rwLock.readLock().lock();
    try
    {
      // The lock only guards reading the field. The returned reader may be replaced by a later
      // reOpen, deleteIndex or fullRebuild.
      return reader;
    }
    finally
    {
      rwLock.readLock().unlock();
    }
  }
  
  /**
   * Get an index searcher for this index.
   */
  public IndexSearcher getIndexSearcher()
  {
    if(status == Status.DISABLED) return null;
    rwLock.readLock().lock();
    try
    {
      return searcher;
    }
    finally
    {
      rwLock.readLock().unlock();
    }
  }
  
  /**
   * Get the analyzer for this index.
   */
  public Analyzer getAnalyzer()
  {
    return analyzer;
  }
  
  /**
   * Get a query parser for this index.
   */
  public abstract QueryParser createQueryParser();
  
  public QueryCache getQueryCache()
  {
    return cache;
  }
  
  public abstract long getNumVariants() throws IOException;
  
  public int getNumRawBioAssays() throws IOException
  {
    if(status == Status.DISABLED) return -1;
    // Counts the documents that have a mainId from 0 to Integer.MAX_VALUE, one per indexed raw
    // bioassay. Returns -1 when disabled.
    Query query = IntPoint.newRangeQuery("mainId", 0, Integer.MAX_VALUE);
    return searcher.count(query);
  }
  
  public Set<Integer> getIndexedRawBioAssays() throws IOException
  {
    // A disabled index reports no indexed raw bioassays.
    if(status == Status.DISABLED) return Collections.emptySet();
    Query query = IntPoint.newRangeQuery("mainId", 0, Integer.MAX_VALUE);
    RawBioAssayIdCollector collector = new RawBioAssayIdCollector("mainId", -1);
    searcher.search(query, collector);
    return collector.getRbaIds();
  }

  public abstract Set<Integer> getRawBioAssaysWithVariant(String chromosome, long position, String reference, String alternate, String sampleName) throws IOException;
  
  public Set<Integer> getNonExistingRawBioAssays(DbControl dc) throws IOException
  {
    if(status == Status.DISABLED) return Collections.emptySet();
    Set<Integer> rbaIds = getIndexedRawBioAssays();
    
    ItemQuery<RawBioAssay> rbaQuery = RawBioAssay.getQuery();
    rbaQuery.setIncludes(Include.ALL);
    rbaQuery.exclude(Include.REMOVED);
    // The result is the indexed ids minus those that still exist in the database and are not
    // marked as removed.
    rbaQuery.restrict(new IdListRestriction(rbaIds));
    List<Integer> existing = rbaQuery.idList(dc);
    
    rbaIds.removeAll(existing);
    return rbaIds;
  }

  public File getPath()
  {
    return this.path;
  }
  
  public long getSizeOnDisk()
  {
    if( path == null ) return -1;
    return getSizeOfDir(path);
  }
  
  protected long getSizeOfDir(File dir)
  {
    long size = 0;
    if( dir.exists() )
    {
      for(File f : dir.listFiles())
      {
        // Only files directly inside the directory are counted; subdirectories are not followed.
        if(f.isFile()) size += f.length();
      }
    }
    return size;
  }
}
