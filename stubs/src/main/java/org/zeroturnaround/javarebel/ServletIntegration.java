/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.URL;
import java.util.Set;

public interface ServletIntegration {
  boolean isResourceReplaced(RebelServletContext context, String path);

  URL getResource(RebelServletContext context, String path);

  InputStream getResourceAsStream(RebelServletContext context, String path);

  Set<String> getResourcePaths(RebelServletContext context, String path);

  String getRealPath(RebelServletContext context, String path);
}
