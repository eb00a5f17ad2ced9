/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {
  byte[] getBytes();

  long lastModified();

  URL toURL();
}
