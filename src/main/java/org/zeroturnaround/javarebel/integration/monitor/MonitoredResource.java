/*
 * Tracks a Resource's timestamp and content hash to report real modifications. A check reports a
 * change only when the timestamp has increased and, if a hash is available, the content hash
 * differs. Checks run through SecurityController.doWithoutSecurityManager and are synchronized per
 * instance.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.FileResource;

public class MonitoredResource {
  private static final Logger log = LoggerFactory.getLogger("MonitoredResource");

  public final Resource res;

  private long lastModified;

  /**
   * Zero means no hash is available: the timestamp was 0, the resource is a directory, or its
   * bytes were null.
   */
  private int hash = 0;

  public MonitoredResource(Resource res) {
    this.res = res;
    this.lastModified = res.lastModified();
    this.hash = getHash();
  }

  public synchronized boolean modified() {
    return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
      public Boolean run() {
        return isModified();
      }
    });
  }

  @SuppressWarnings("boxing")
  private boolean isModified() {
    long newLastModified = this.res.lastModified();

    // An equal or older timestamp returns false without reading the bytes.
    if (newLastModified <= this.lastModified) {
      return false;
    } else {
      // The timestamp is updated before hashing because getHash returns 0 for a 0 timestamp. With
      // no initial hash, the hash is never computed, so every later timestamp increase reports
      // true.
      this.lastModified = newLastModified;
      if (this.hash == 0) {
        return true;
      }
      int newHash = getHash();
      // A touched timestamp with unchanged content is not a modification.
      if (this.hash == newHash) {
        return false;
      } else {
        this.hash = newHash;
        return true;
      }
    }
  }

  private int getHash() {
    // Directories are detected only for FileResource, so other resource types are always read and
    // hashed.
    if (this.lastModified == 0 || (this.res instanceof FileResource && ((FileResource)this.res).getFile().isDirectory())) {
      return 0;
    }
    StopWatch sw = log.createStopWatch("MonitoredResource#hash");

    try {
      byte[] bytes = this.res.getBytes();
      if (bytes == null) {
        return 0;
      } else {
        return MiscUtil.hash32(bytes);
      }
    } finally {
      sw.stop();
    }
  }

  @Override
  public String toString() {
    return res.toString();
  }
}
