package org.zeroturnaround.javarebel.integration.support;

import java.net.URL;

/**
 * Javassist class path that finds class files through this library's own class loader.
 */
public class RestrictedClassClassPath extends RestrictedLoaderClassPath {

  public RestrictedClassClassPath() {
    super(null);
  }

  protected URL getResource(String path) {
    return RestrictedClassClassPath.class.getResource("/" + path);
  }
}
