/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public interface RequestIntegration {
  void addRequestListener(RequestListener listener);

  void addRequestListener(RebelServletContext context, RequestListener listener);

  void removeRequestListener(RequestListener listener);

  void removeRequestListener(RebelServletContext context, RequestListener listener);
}
