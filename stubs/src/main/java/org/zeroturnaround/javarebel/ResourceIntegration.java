/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ResourceIntegration {
  /**
   * @return false when the folder does not exist
   */
  boolean addFileListener(File dir, FileEventListener listener);

  void removeFileListener(FileEventListener listener);
}
