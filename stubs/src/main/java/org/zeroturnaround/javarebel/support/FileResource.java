/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.zeroturnaround.javarebel.Resource;

public class FileResource implements Resource {
  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  /**
   * @return null when the file cannot be read, or is a folder
   */
  public byte[] getBytes() {
    try {
      return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
    catch (IOException e) {
      return null;
    }
  }

  public long lastModified() {
    return file.lastModified();
  }

  public URL toURL() {
    return ResourceUtils.toURL(file);
  }

  public String toString() {
    return file.getPath();
  }
}
