// Stands in for the host platform's Filter interface.
package net.sf.zalrabex.util.filter;

public interface Filter<T>
{
  boolean evaluate(T object);
}
