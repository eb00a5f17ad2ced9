/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class IntegrationFactory {
  private static final Host instance = new Host();

  public static Integration getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  /**
   * The file that replaces a resource name in a folder, or null.
   */
  static File replacement(File dir, String name) {
    if (dir == null || name == null) return null;
    File file = new File(dir, name.startsWith("/") ? name.substring(1) : name);
    return file.exists() ? file : null;
  }

  public static class Host implements Integration {
    private final ClassBytecodeProcessorCache cache = new ClassBytecodeProcessorCache();
    private final Map<ClassLoader, ClassResourceSource> sources = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
    private final Map<ClassLoader, Map<String, Class<?>>> reloadable = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Class<?>>>());
    private final Map<ClassLoader, File> folders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, File>());
    private volatile Object[] lastError;

    public ClassBytecodeProcessorCache getClassBytecodeProcessorCache() {
      return cache;
    }

    public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
      sources.put(cl, source);
    }

    public ClassResourceSource getSource(ClassLoader cl) {
      return sources.get(cl);
    }

    public synchronized void registerReloadableClass(ClassLoader cl, Class<?> klass) {
      if (!reloadable.containsKey(cl)) reloadable.put(cl, new HashMap<String, Class<?>>());
      reloadable.get(cl).put(klass.getName(), klass);
    }

    public synchronized Class<?> findReloadableClass(ClassLoader cl, String classname) {
      Map<String, Class<?>> classes = reloadable.get(cl);
      return classes == null ? null : classes.get(classname);
    }

    /**
     * The names that the folder holds replace the loader's resources.
     */
    public void replaceResources(ClassLoader cl, File dir) {
      folders.put(cl, dir);
    }

    public boolean isResourceReplaced(ClassLoader cl, String name) {
      return replacement(folders.get(cl), name) != null;
    }

    public URL findResource(ClassLoader cl, String name) {
      return ResourceUtils.toURL(replacement(folders.get(cl), name));
    }

    public Enumeration<URL> findResources(ClassLoader cl, String name) {
      URL url = findResource(cl, name);
      return Collections.enumeration(url == null ? Collections.<URL>emptyList() : Collections.singletonList(url));
    }

    public void reportError(Throwable e, String version, String fileName) {
      LoggerFactory.getInstance().error("Error report for " + fileName + " " + version, e);
      lastError = new Object[] { e, version, fileName };
    }

    /**
     * @return the last reported error, its version and its file name, or null
     */
    public List<Object> getLastError() {
      Object[] error = lastError;
      return error == null ? null : Arrays.asList(error);
    }
  }
}
