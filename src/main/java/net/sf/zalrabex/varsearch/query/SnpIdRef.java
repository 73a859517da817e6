/*
 * Refers to a SNP by id, with equality and hash code based on the id alone and only between
 * objects of exactly the same class.
 */
package net.sf.zalrabex.varsearch.query;

/**
    Reference to a SNP by its id.
**/
public class SnpIdRef implements SnpRef {
  
  private final String id;
  
  public SnpIdRef(String id) {
    this.id = id;
  }
  
  public int hashCode() {
    return id.hashCode();
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {
      return id.equals(((SnpIdRef) obj).id);
    }
  }
}
