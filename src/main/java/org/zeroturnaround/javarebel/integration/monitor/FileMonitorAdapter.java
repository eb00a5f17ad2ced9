/*
 * Watches a set of files and directories through file listeners registered with
 * ResourceIntegrationFactory, and answers isDirty at most once per configured check interval.
 * Three listeners each keep a dirty flag: one for directories, one for the parent directories of
 * single files, and one recursive. A failed flag is set when registration fails or a listener
 * reports failure. A single file is watched through its parent directory, so its recorded
 * lastModified is compared to confirm which file changed. isDirty clears the dirty flags after
 * each check in which something was flagged.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class FileMonitorAdapter {
  private static final Logger log = LoggerFactory.getLogger("FileMonitorAdapter");
  /**
   * Read once when the class is initialised, in milliseconds as compared with currentTimeMillis in
   * isDirty.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Canonical paths already added, used to skip duplicate registrations.
   */
  private final Set<File> monitoredFiles = Collections.synchronizedSet(new HashSet<File>());
  /**
   * Recorded lastModified of each single file; checkFiles compares and updates it. Iteration is
   * guarded by synchronizing on this map in isDirty.
   */
  private final Map<File, Long> files = Collections.synchronizedMap(new HashMap<File, Long>());

  private final DirtyListener innerDirListener = new DirtyListener(false);
  /**
   * The inner listeners are read directly for their dirty flags, while these wrapped forms are
   * registered and later removed in destroy.
   */
  private final FileEventListener listenerDir = WeakUtil.weak(innerDirListener);

  private final DirtyListener innerFileListener = new DirtyListener(false);
  private final FileEventListener listenerFile = WeakUtil.weak(innerFileListener);

  private final DirtyListener innerRecursiveListener = new DirtyListener(true);
  private final FileEventListener listenerRecursive = WeakUtil.weak(innerRecursiveListener);

  /**
   * When true, change and remove events are ignored, and only add and dirty events set the flags.
   */
  private final boolean onlyAdd; // only trigger for add event

  /**
   * Starts at construction time, so the first real check happens only after a full interval.
   */
  private volatile long lastScan = System.currentTimeMillis();
  private volatile boolean failed = false;
  /**
   * Once any directory is added, a failure forces isDirty to report true because directory
   * contents cannot be compared here.
   */
  private volatile boolean directories = false;

  public FileMonitorAdapter() {
    this(false);
  }

  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;
    log.info("Created " + MiscUtil.identityToString(this) + " with d=" + MiscUtil.identityToString(listenerDir)
        + " and f=" + MiscUtil.identityToString(listenerFile) + "and r=" + MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File f) {
    try {
      // Canonicalising lets the same file reached through different paths be added only once; if
      // that fails, the absolute path is used instead.
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }

    // Missing files are not recorded, so adding the same path again later retries.
    if (!f.exists()) {
      return;
    }

    if (!monitoredFiles.add(f)) {
      return;
    }

    if (!f.isDirectory()) {
      // observe changes to the file through its parent directory
      files.put(f, f.lastModified());
      // A false return from registration marks the adapter as failed, which makes later checks
      // fall back to timestamp comparison.
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f.getParentFile(), listenerFile)) {
        failed = true;
      }
    } else {
      // observe changes in directory contents
      directories = true;
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f, listenerDir)) {
        failed = true;
      }
    }
  }

  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      addRecursiveDir(ResourceUtils.getFile(url));
    }
  }

  public void addRecursiveDir(RebelSource rebelSource) {
    addRecursiveDir(rebelSource.getDir());
  }

  public void addRecursiveDir(File f) {
    // The directories flag is set before the duplicate check and even if the path turns out not to
    // be a directory.
    directories = true;
    // observe changes to the directory
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }

    if (!monitoredFiles.add(f)) {
      return;
    }

    // A path that is not a directory is still recorded in monitoredFiles but gets no listener.
    if (f.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(f, listenerRecursive)) {
      failed = true;
    }
  }

  public boolean hasAnyPaths() {
    // Counts every added path, including those whose listener registration failed or was skipped.
    return monitoredFiles.size() > 0;
  }

  public boolean isDirty() {
    synchronized (files) {
      // With CHECK_INTERVAL 2000 and lastScan 10000, a check runs only once the clock passes
      // 12000.
      if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
        log.trace("Checking {} for changes {}", this);
        if (failed || isAnyDirty()) {
          // Outcomes: failed with directories gives true without comparing files. Directory or
          // recursive flags with directories give true. A file flag, or a failure without
          // directories, compares timestamps. For example, failed with no directories starts at
          // false and returns whatever checkFiles finds.
          boolean result = failed && directories;
          // rescan only if there have been some event or if integration failed
          if (directories && (this.innerDirListener.dirty || innerRecursiveListener.dirty)) {
            result = true;
          }
          if (this.innerFileListener.dirty || (failed)) {
            if (!failed || !directories) {
              result |= checkFiles();
            }
          }
          // reset clears the dirty flags and restarts the interval, but failed is never cleared by
          // this class, so a failed adapter reports on every later interval.
          reset();
          return result;
        } else {
          // Nothing flagged: only the interval restarts.
          lastScan = System.currentTimeMillis();
        }
      }
    }
    return false;
  }

  /**
   * Updates stored timestamps as it goes, so each file change is reported once. Any difference
   * counts, including a file whose lastModified drops to 0.
   */
  private boolean checkFiles() {
    StopWatch sw = log.createStopWatch("DirtyCheck");
    try {
      boolean result = false;
      for (Map.Entry<File, Long> e : files.entrySet()) {
        long last = e.getKey().lastModified();
        if (last != e.getValue().longValue()) {
          e.setValue(last);
          result = true;
        }
      }
      return result;
    } finally {
      // The stop watch is null-checked because createStopWatch may return null here.
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private boolean isAnyDirty() {
    return this.innerDirListener.dirty || this.innerFileListener.dirty || this.innerRecursiveListener.dirty;
  }

  /**
   * Leaves failed and directories untouched.
   */
  public void reset() {
    this.innerDirListener.reset();
    this.innerFileListener.reset();
    this.innerRecursiveListener.reset();
    lastScan = System.currentTimeMillis();
  }

  public String toString() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this) + " scanned at " + dateFormat.format(new Date(lastScan))
        + (isAnyDirty() ? " dirty" : "") + (failed ? " failed" : "") + (directories ? " directories" : "")
        + (files.size() > 0 ? " files:" + files.size() : "");
  }

  /**
   * Records events as a volatile dirty flag, read by the adapter's isDirty and cleared by reset.
   * It logs only the first event until the next reset.
   */
  private class DirtyListener implements FileEventListener {

    private final boolean recursive;

    volatile boolean dirty;

    DirtyListener(boolean recursive) {
      this.recursive = recursive;
    }

    public boolean isRecursive() {
      return this.recursive;
    }

    public void onFileAdd(File file) {
      if (!this.dirty) {
        log.info("{} detected adding of {}", MiscUtil.identityToString(this), file);
      }
      this.dirty = true;
    }

    public void onFileChange(File file) {
      if (!onlyAdd) {
        if (!this.dirty) {
          log.info("{} detected change in {}", MiscUtil.identityToString(this), file);
        }
        this.dirty = true;
      }
    }

    public void onFileRemove(File file) {
      if (!onlyAdd) {
        if (!this.dirty) {
          log.info("{} detected removing of {}", MiscUtil.identityToString(this), file);
        }
        this.dirty = true;
      }
    }

    public void onFileDirty(File file) {
      if (!this.dirty) {
        log.info("{} detected dirty event on {}", MiscUtil.identityToString(this), file);
      }
      this.dirty = true;
    }

    /**
     * Sets the outer adapter's flag, which the adapter never clears.
     */
    public void onFailure() {
      failed = true;
    }

    void reset() {
      this.dirty = false;
    }

    public String toString() {
      return MiscUtil.identityToString(this) + (this.recursive ? " is recursive" : "")
          + (this.dirty ? " is dirty" : "") + " in " + MiscUtil.identityToString(FileMonitorAdapter.this);
    }
  }

  /**
   * Unregisters all three listeners and forgets every path, so after this call a path can be added
   * again.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerDir);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerFile);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    this.files.clear();
    this.monitoredFiles.clear();
  }
}
