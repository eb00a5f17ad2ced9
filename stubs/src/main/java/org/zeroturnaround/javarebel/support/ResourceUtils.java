/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  public static boolean isJarURL(URL url) {
    return "jar".equals(url.getProtocol());
  }

  /**
   * The file of a file: URL, else a File of the URL's path; never null.
   */
  public static File getFile(URL url) {
    if (isFileURL(url)) {
      try {
        return new File(url.toURI());
      }
      catch (Exception e) {
        // not a hierarchical URI: use the path below
      }
    }
    return new File(url.getPath());
  }

  /**
   * The file: URL of a file, or null.
   */
  public static URL toURL(File file) {
    try {
      return file == null ? null : file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
  }
}
