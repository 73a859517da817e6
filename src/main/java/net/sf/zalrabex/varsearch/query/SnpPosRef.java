/*
 * Identifies a SNP by file, chromosome, position, ref and alt, serving as a map key, a sort key,
 * an htsjdk location and a filter on VCF lines. equals and compareTo use all five parts, while
 * hashCode uses file, chromosome and position only, which stays consistent because equal refs
 * share those. The filter matches on chromosome and position only, so it accepts a line whatever
 * its alleles.
 */
package net.sf.zalrabex.varsearch.query;

import htsjdk.samtools.util.Locatable;

import net.sf.zalrabex.util.filter.Filter;
import net.sf.zalrabex.varsearch.vcf.VcfParser;

/**
    Reference to a SNP by file, chromosome, position, ref and alt.
    
**/
public class SnpPosRef implements SnpRef, Locatable, Comparable<SnpPosRef>, Filter<VcfParser.VcfLine> {
  
  private final String file;
  private final String chr;
  private final int pos;
  private final String ref;
  private final String alt;
  
  public SnpPosRef(String file, String chr, String pos, String ref, String alt) {
    this.file = file;
    this.chr = chr;
    // The position arrives as text from a stored field, so a non-numeric value throws
    // NumberFormatException here.
    this.pos = Integer.parseInt(pos);
    this.ref = ref;
    this.alt = alt;
  }
  
  public String getFile() {
    return file;
  }
  
  public String getChr() {
    return chr;
  }
  
  public int getPos() {
    return pos;
  }

  public String toString() {
    return file + ": " + chr + "_" + pos + "_" + ref + "_" + alt;
  }
  
  public int hashCode() {
    return file.hashCode() + 7 * chr.hashCode() * 13 + pos;
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {
      SnpPosRef other = (SnpPosRef) obj;
      return pos == other.pos &&
        file.equals(other.file) &&
        chr.equals(other.chr) &&
        ref.equals(other.ref) &&
        alt.equals(other.alt);
    }
  }
  
  // Locatable partial implementation
  
  @Override
  public String getContig() {
    return chr;
  }
  @Override
  public int getEnd() {
    // A SNP covers one base, so start and end are both the position.
    return pos;
  }
  @Override
  public int getStart() {
    return pos;
  }

  // Comparable implementation
  
  @Override
  public int compareTo(SnpPosRef o) {
    // Files order first, so SNPs from one file stay together in a sorted map.
    int c = file.compareTo(o.file);
    if (c == 0) {
      c = chr.compareTo(o.chr);
    }
    if (c == 0) {
      c = pos - o.pos;
    }
    // Alleles at the same position are separate SNPs, as in equals().
    if (c == 0) {
      c = ref.compareTo(o.ref);
    }
    if (c == 0) {
      c = alt.compareTo(o.alt);
    }
    return c;
  }

  // Filter implementation: matches VCF lines with the same chromosome and position
  
  @Override
  public boolean evaluate(VcfParser.VcfLine line) {
    return line.pos() == pos && line.chr().equals(chr);
  }
  
}
