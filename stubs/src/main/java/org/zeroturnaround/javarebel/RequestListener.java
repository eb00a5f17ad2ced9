/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public interface RequestListener {
  /**
   * @return true when this listener has answered the request itself
   */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;

  int priority();
}
