/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  /**
   * A recursive listener also hears the files of every folder below the one it is registered on.
   */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  void onFileDirty(File file);

  void onFailure();
}
