package net.sf.zalrabex.varsearch.index;

import java.util.List;

import net.sf.zalrabex.core.DbControl;

/**
 * Finds the VCF files that hold the variants of an item.
 * The caller hands it to the index with
 * {@link LuceneIndex#setVcfFileLocator(VcfFileLocator)}.
 */
public interface VcfFileLocator<I>
{
  /**
   * Get the VCF files for the item, or null or an empty list if it has none.
   */
  List<VcfFile> getVcfFiles(DbControl dc, I item);
}
