/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ServletIntegrationFactory {
  private static final Host instance = new Host();

  public static ServletIntegration getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  public static class Host implements ServletIntegration {
    private final Map<RebelServletContext, File> folders = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, File>());

    /**
     * The paths that the folder holds replace the context's resources.
     */
    public void replaceResources(RebelServletContext context, File dir) {
      folders.put(context, dir);
    }

    private File file(RebelServletContext context, String path) {
      return IntegrationFactory.replacement(folders.get(context), path);
    }

    public boolean isResourceReplaced(RebelServletContext context, String path) {
      return file(context, path) != null;
    }

    public URL getResource(RebelServletContext context, String path) {
      return ResourceUtils.toURL(file(context, path));
    }

    public InputStream getResourceAsStream(RebelServletContext context, String path) {
      try {
        File file = file(context, path);
        return file == null ? null : new FileInputStream(file);
      }
      catch (FileNotFoundException e) {
        return null;
      }
    }

    public Set<String> getResourcePaths(RebelServletContext context, String path) {
      File dir = file(context, path);
      File[] children = dir == null ? null : dir.listFiles();
      if (children == null) return null;
      String prefix = path.endsWith("/") ? path : path + "/";
      Set<String> result = new TreeSet<String>();
      for (File child : children) {
        result.add(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
      }
      return result;
    }

    public String getRealPath(RebelServletContext context, String path) {
      File file = file(context, path);
      return file == null ? null : file.getAbsolutePath();
    }
  }
}
