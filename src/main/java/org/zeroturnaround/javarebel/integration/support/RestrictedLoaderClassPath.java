package org.zeroturnaround.javarebel.integration.support;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Javassist class path that finds class files through a class loader, held weakly. Each lookup
 * runs with this library's own permissions.
 */
public class RestrictedLoaderClassPath implements ClassPath {
  private final WeakReference<ClassLoader> loader;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    this.loader = new WeakReference<ClassLoader>(cl);
  }

  public URL find(final String classname) {
    return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URL>() {
      public URL run() {
        return getResource(classname.replace('.', '/') + ".class");
      }
    });
  }

  /**
   * @return null when the class file is not found
   */
  public InputStream openClassfile(String classname) {
    final URL url = find(classname);
    return url == null ? null : SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<InputStream>() {
      public InputStream run() {
        try {
          return url.openStream();
        }
        catch (IOException e) {
          return null;
        }
      }
    });
  }

  /**
   * Null once the loader has been collected.
   */
  protected URL getResource(String path) {
    ClassLoader cl = loader.get();
    return cl == null ? null : cl.getResource(path);
  }
}
