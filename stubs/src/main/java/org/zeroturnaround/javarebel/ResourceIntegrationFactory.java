/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceIntegrationFactory {
  private static final Host instance = new Host();

  public static ResourceIntegration getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  /**
   * The listeners on a file's folder hear of it, and the recursive ones on any folder above.
   */
  public static class Host implements ResourceIntegration {
    private final Map<File, List<FileEventListener>> listeners = new HashMap<File, List<FileEventListener>>();

    public synchronized boolean addFileListener(File dir, FileEventListener listener) {
      if (!dir.isDirectory()) return false;
      dir = canonical(dir);
      if (!listeners.containsKey(dir)) listeners.put(dir, new ArrayList<FileEventListener>());
      listeners.get(dir).add(listener);
      return true;
    }

    public synchronized void removeFileListener(FileEventListener listener) {
      for (List<FileEventListener> list : listeners.values()) {
        while (list.remove(listener));
      }
    }

    public void fileAdded(File file) {
      for (FileEventListener listener : hearing(file)) listener.onFileAdd(file);
    }

    public void fileChanged(File file) {
      for (FileEventListener listener : hearing(file)) listener.onFileChange(file);
    }

    public void fileRemoved(File file) {
      for (FileEventListener listener : hearing(file)) listener.onFileRemove(file);
    }

    /**
     * Tells every listener that the host could not watch its files.
     */
    public void failWatching() {
      List<FileEventListener> all = new ArrayList<FileEventListener>();
      synchronized (this) {
        for (List<FileEventListener> list : listeners.values()) all.addAll(list);
      }
      for (FileEventListener listener : all) listener.onFailure();
    }

    private synchronized List<FileEventListener> hearing(File file) {
      List<FileEventListener> result = new ArrayList<FileEventListener>();
      File parent = canonical(file).getParentFile();
      for (File dir = parent; dir != null; dir = dir.getParentFile()) {
        if (!listeners.containsKey(dir)) continue;
        for (FileEventListener listener : listeners.get(dir)) {
          if (dir.equals(parent) || listener.isRecursive()) result.add(listener);
        }
      }
      return result;
    }

    private static File canonical(File file) {
      try {
        return file.getCanonicalFile();
      }
      catch (IOException e) {
        return file.getAbsoluteFile();
      }
    }
  }
}
