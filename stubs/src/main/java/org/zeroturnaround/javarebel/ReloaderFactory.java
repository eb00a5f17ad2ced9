/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.security.CodeSource;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ReloaderFactory {
  private static final Host instance = new Host();

  public static Reloader getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  /**
   * A class is reloadable when it was loaded from a folder; its class file there is watched.
   */
  public static class Host implements Reloader {
    private final Set<Class<?>> reloading = Collections.synchronizedSet(new HashSet<Class<?>>());
    private final Map<Class<?>, Long> checked = Collections.synchronizedMap(new WeakHashMap<Class<?>, Long>());

    public void setReloading(Class<?> klass, boolean on) {
      if (on) reloading.add(klass);
      else reloading.remove(klass);
    }

    public boolean isReloadableClass(Class<?> klass) {
      return classFile(klass) != null;
    }

    public boolean isReloadingClass(Class<?> klass) {
      return reloading.contains(klass);
    }

    /**
     * The first check of a class only takes note of its class file's time.
     */
    public boolean checkAndReload(Class<?> klass) {
      File file = classFile(klass);
      if (file == null) return false;
      Long last = checked.put(klass, file.lastModified());
      return last != null && last.longValue() != file.lastModified();
    }

    private static File classFile(Class<?> klass) {
      CodeSource cs = klass == null ? null : klass.getProtectionDomain().getCodeSource();
      if (cs == null || cs.getLocation() == null) return null;
      File dir = ResourceUtils.getFile(cs.getLocation());
      return dir.isDirectory() ? new File(dir, klass.getName().replace('.', '/') + ".class") : null;
    }
  }
}
