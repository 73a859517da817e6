/*
 * Tests SplitIndex against real files: raw bioassay 1 reads VCF1 from a bgzipped file with a tabix
 * index, and raw bioassay 2 reads VCF2 from a plain file. Each test gets a new folder, session and
 * database control, and most tests index both raw bioassays first. The checks cover opening,
 * counts, lookups, removal, deletion, rebuilding, closing during a job, and a disabled index.
 */
package net.sf.zalrabex.varsearch.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.sf.zalrabex.core.DbControl;
import net.sf.zalrabex.core.RawBioAssay;
import net.sf.zalrabex.core.SessionControl;
import net.sf.zalrabex.varsearch.TestData;
import net.sf.zalrabex.varsearch.service.VarSearchService;

import org.apache.lucene.index.IndexReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitIndexTest
{
  /**
   * JUnit makes a new empty folder for each test, so every test starts without an index.
   */
  @TempDir
  File dir;
  
  private SessionControl sc;
  private DbControl dc;
  private List<RawBioAssay> rbas;
  private Map<Integer, List<VcfFile>> files;
  private SplitIndex idx;
  
  @BeforeEach
  void setUp() throws IOException
  {
    sc = new SessionControl();
    rbas = TestData.saveRawBioAssays(sc);
    dc = sc.newDbControl("test");
    files = new HashMap<>();
    files.put(1, List.of(TestData.writeIndexed(dir, "a.vcf.gz", TestData.VCF1)));
    files.put(2, List.of(TestData.write(dir, "b.vcf", TestData.VCF2)));
  }
  
  @AfterEach
  void tearDown()
  {
    if(idx != null) idx.close();
    dc.close();
  }
  
  private SplitIndex indexBoth(boolean allGenotypes) throws IOException
  {
    idx = TestData.openIndex(dir, allGenotypes, files);
    // Both raw bioassays must come back, in the order given, or the test fails here.
    assertEquals(rbas, idx.addToIndex(dc, rbas, null));
    return idx;
  }
  
  @Test
  void openCreatesAnEmptyIndexAndFindsItAgain() throws IOException
  {
    idx = TestData.openIndex(dir, false, files);
    assertEquals(new File(dir, "idx.1"), idx.getPath());
    assertEquals(LuceneIndex.Status.IDLE, idx.getWorkingStatus());
    // An empty index is disabled for queries, and the same call enables it once raw bioassays are
    // added.
    assertEquals(LuceneIndex.Status.DISABLED, idx.autoSetQueryStatus());
    assertEquals(0, idx.getNumRawBioAssays());
    assertTrue(idx.getSizeOnDisk() > 0);
    idx.addToIndex(dc, rbas, null);
    assertEquals(LuceneIndex.Status.ENABLED, idx.autoSetQueryStatus());
    idx.close();
    
    // Opening the same base again finds the numbered folder and its two raw bioassays instead of
    // making a new one.
    idx = TestData.openIndex(dir, false, files);
    assertEquals(new File(dir, "idx.1"), idx.getPath());
    assertEquals(2, idx.getNumRawBioAssays());
  }
  
  @Test
  void addToIndexSplitsAllelesAndKeepsSamplesWithTheAllele() throws IOException
  {
    List<String> messages = new ArrayList<>();
    idx = TestData.openIndex(dir, false, files);
    assertEquals(rbas, idx.addToIndex(dc, rbas, (percent, message) -> messages.add(percent + " " + message)));
    assertTrue(messages.contains("98 Committing changes..."), messages.toString());
    
    // chr1:100 T (S1, S2) and G (S2); chr1:200 A (S2); chr2:50 C (S1, S2)
    assertEquals(4, idx.countVariants(rbas.get(0)));
    // Summing the samples listed above gives 2+1+1+2 = 6 genotypes.
    assertEquals(6, idx.countGenotypes(rbas.get(0)));
    assertEquals(Set.of(1), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "G", "S2"));
    // S1 has GT 0/1 at chr1:100, so it holds T but not G, which is allele 2.
    assertEquals(Set.of(), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "G", "S1"));
  }
  
  @Test
  void addToIndexWithAllGenotypesKeepsEverySample() throws IOException
  {
    indexBoth(true);
    assertEquals(4, idx.countVariants(rbas.get(0)));
    // Every sample is kept on every allele document: 4 alleles times 2 samples gives 8.
    assertEquals(8, idx.countGenotypes(rbas.get(0)));
    // S1 is 0/0 at chr1:200, yet it is stored because all genotypes are kept.
    assertEquals(Set.of(1), idx.getRawBioAssaysWithVariant("chr1", 200, "C", "A", "S1"));
  }
  
  @Test
  void rawBioAssayWithUnreadableFileIsNotReturned() throws IOException
  {
    files.put(1, List.of(new VcfFile(new File(dir, "missing.vcf"))));
    idx = TestData.openIndex(dir, false, files);
    // The missing file fails only raw bioassay 1, which is left out of the result and has no
    // variant count, while raw bioassay 2 is indexed as usual.
    assertEquals(List.of(rbas.get(1)), idx.addToIndex(dc, rbas, null));
    assertNull(idx.countVariants(rbas.get(0)));
    assertEquals(3, idx.countVariants(rbas.get(1)));
  }
  
  @Test
  void countsVariantsGenotypesAndRawBioAssays() throws IOException
  {
    indexBoth(false);
    assertEquals(3, idx.countVariants(rbas.get(1)));
    assertEquals(3, idx.countGenotypes(rbas.get(1)));
    // An id that was never indexed has no count, rather than a count of zero.
    assertNull(idx.countVariants(new RawBioAssay(3, "not indexed")));
    assertEquals(2, idx.getNumRawBioAssays());
    // Four variants from VCF1 plus three from VCF2.
    assertEquals(7, idx.getNumVariants());
    assertEquals(Set.of(1, 2), idx.getIndexedRawBioAssays());
  }
  
  @Test
  void findsRawBioAssaysWithAVariant() throws IOException
  {
    indexBoth(false);
    // chr1:100 A>T appears in both files, S3 exists only in raw bioassay 2's file, and no file has
    // A>C.
    assertEquals(Set.of(1, 2), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "T", null));
    assertEquals(Set.of(2), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "T", "S3"));
    assertEquals(Set.of(), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "C", null));
  }
  
  @Test
  void removeFromIndexRemovesAllDocumentsOfTheRawBioAssay() throws IOException
  {
    indexBoth(false);
    IndexReader replaced = idx.getIndexReader();
    idx.removeFromIndex(dc, List.of(1), null);
    // Removal replaces the index reader, and the old reader must be closed, with its reference
    // count at zero.
    assertEquals(0, replaced.getRefCount(), "the replaced reader is closed");
    assertNull(idx.countVariants(rbas.get(0)));
    assertEquals(Set.of(2), idx.getRawBioAssaysWithVariant("chr1", 100, "A", "T", null));
    assertEquals(1, idx.getNumRawBioAssays());
    assertEquals(3, idx.getNumVariants());
  }
  
  @Test
  void nonExistingAreThoseTheHostDoesNotHaveOrHasRemoved() throws IOException
  {
    // Raw bioassay 3 reuses raw bioassay 2's file but is never saved, so the host does not know
    // it.
    files.put(3, files.get(2));
    indexBoth(false);
    idx.addToIndex(dc, List.of(new RawBioAssay(3, "never saved")), null);
    assertEquals(Set.of(3), idx.getNonExistingRawBioAssays(dc));
    rbas.get(1).setRemoved(true);
    assertEquals(Set.of(2, 3), idx.getNonExistingRawBioAssays(dc));
  }
  
  @Test
  void deleteIndexGivesAnEmptyIndexAtANewPath() throws IOException
  {
    indexBoth(false);
    File old = idx.getPath();
    idx.deleteIndex();
    // Deletion moves the index to a new path and removes the old folder instead of emptying it in
    // place.
    assertNotEquals(old, idx.getPath());
    assertFalse(old.exists());
    assertEquals(0, idx.getNumRawBioAssays());
  }
  
  @Test
  void fullRebuildReadsTheFilesAgainAtANewPath() throws Exception
  {
    indexBoth(false);
    File old = idx.getPath();
    VarSearchService.getInstance().start(sc);
    Thread rebuild = new Thread(new LuceneIndex.FullRebuildRunnable(idx));
    rebuild.start();
    // Joining waits for the rebuild, which must end on a new path with the old folder gone and all
    // 7 variants read again.
    rebuild.join();
    assertNotEquals(old, idx.getPath());
    assertFalse(old.exists());
    assertEquals(7, idx.getNumVariants());
    assertEquals(LuceneIndex.AutoUpdate.DEFAULT, idx.getNextAutoUpdateAction());
    
    // A raw bioassay that the host has removed is left out
    rbas.get(0).setRemoved(true);
    idx.fullRebuild(dc, null);
    assertEquals(Set.of(2), idx.getIndexedRawBioAssays());
    // Only raw bioassay 2 remains, so the count drops to its 3 variants.
    assertEquals(3, idx.getNumVariants());
  }
  
  @Test
  void jobStillRunningAfterCloseStopsWithoutCommitting() throws Exception
  {
    // located tells the test that the job has reached the locator, and go holds the job there
    // until close has begun.
    CountDownLatch located = new CountDownLatch(1);
    CountDownLatch go = new CountDownLatch(1);
    idx = TestData.openIndex(dir, false, files);
    idx.setVcfFileLocator((db, rba) -> {
      located.countDown();
      try
      {
        go.await();
      }
      catch(InterruptedException ex)
      {
      }
      return files.get(rba.getId());
    });
    List<List<RawBioAssay>> result = new ArrayList<>();
    // The job's result is passed out through the list, and the join below makes it visible to this
    // thread.
    Thread job = new Thread(() -> result.add(idx.addToIndex(dc, rbas, null)));
    job.start();
    located.await();
    Thread closer = new Thread(idx::close);
    closer.start();
    while(!idx.isClosing()) Thread.sleep(5);
    // Ends the wait in close as the 60 second limit would
    closer.interrupt();
    closer.join();
    // Released only after isClosing is true, so the job resumes into a closing index.
    go.countDown();
    job.join();
    // The stopped job returns null and records the reason in the index's error.
    assertNull(result.get(0));
    assertEquals("Indexing failed: Index is closing", idx.getError().getMessage());
  }
  
  @Test
  void disabledIndexAnswersNothing() throws IOException
  {
    // Never opened, so the index is disabled and every query answers null, -1 or an empty set.
    idx = new SplitIndex("closed");
    assertNull(idx.countVariants(rbas.get(0)));
    assertEquals(-1, idx.getNumRawBioAssays());
    assertEquals(-1, idx.getNumVariants());
    assertEquals(Set.of(), idx.getIndexedRawBioAssays());
    assertNull(idx.addToIndex(dc, rbas, null));
    indexBoth(false);
    idx.close();
    // After close the searcher is gone, and no raw bioassay is reported as non-existing.
    assertNull(idx.getIndexSearcher());
    assertEquals(Set.of(), idx.getNonExistingRawBioAssays(dc));
  }
}
