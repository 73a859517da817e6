/*
 * Holds the name of a list of raw bioassays, fixed when the object is made.
 */
package net.sf.zalrabex.varsearch.dao;

/**
 * The named list of raw bioassays that an index covers.
 */
public class Itemlist
{
  private final String name;
  
  public Itemlist(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
    return name;
  }
}
