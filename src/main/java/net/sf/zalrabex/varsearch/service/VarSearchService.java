/*
 * Holds the root session for the variant search in a single, eagerly created instance. start
 * stores the session, and getRootSessionControl returns it, or null before start is called.
 */
package net.sf.zalrabex.varsearch.service;

import net.sf.zalrabex.core.SessionControl;

/**
 * The variant search service. The host starts it with its root session.
 */
public class VarSearchService
{
  private static final VarSearchService INSTANCE = new VarSearchService();
  
  public static VarSearchService getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * Volatile, so a session set on one thread is seen by other threads.
   */
  private volatile SessionControl rootSc;
  
  private VarSearchService()
  {}
  
  /**
   * Start the service with the root session.
   */
  public void start(SessionControl rootSc)
  {
    this.rootSc = rootSc;
  }
  
  /**
   * Get the root session that the service was started with.
   */
  public SessionControl getRootSessionControl()
  {
    return rootSc;
  }
}
