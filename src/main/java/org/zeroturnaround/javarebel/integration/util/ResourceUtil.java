/*
 * Turns a URL into a Resource. A file: URL becomes a FileResource. Any other URL gets an anonymous
 * Resource that caches nothing: it opens the URL again on every getBytes and asks a new connection
 * on every lastModified, so each call shows the URL's current state.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceUtil {

  /**
   * A FileResource for a file: URL, else a Resource that reads the URL on each call.
   */
  public static Resource asResource(final URL url) {
    if (ResourceUtils.isFileURL(url)) {
      return new FileResource(ResourceUtils.getFile(url));
    }
    return new Resource() {
      public byte[] getBytes() {
        try {
          // A fresh stream per call, closed in the finally block even when a read fails.
          InputStream in = url.openStream();
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
              out.write(buf, 0, n);
            }
            return out.toByteArray();
          }
          finally {
            in.close();
          }
        }
        catch (IOException e) {
          // A failed read gives null rather than an exception, so callers must check for null.
          return null;
        }
      }

      public long lastModified() {
        try {
          return url.openConnection().getLastModified();
        }
        catch (IOException e) {
          // Reports 0 when the connection fails, the same value URLConnection gives when the time
          // is unknown.
          return 0;
        }
      }

      public URL toURL() {
        return url;
      }

      public String toString() {
        return url.toString();
      }
    };
  }
}
