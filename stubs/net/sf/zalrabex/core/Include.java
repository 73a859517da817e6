// Stands in for the host platform's Include options of an item query.
package net.sf.zalrabex.core;

public enum Include
{
  /** Every item, removed ones included. */
  ALL,
  /** Items flagged as removed. */
  REMOVED;
}
