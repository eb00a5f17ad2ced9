/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Enumeration;

public interface Integration {
  ClassBytecodeProcessorCache getClassBytecodeProcessorCache();

  void registerClassLoader(ClassLoader cl, ClassResourceSource source);

  Class<?> findReloadableClass(ClassLoader cl, String classname);

  boolean isResourceReplaced(ClassLoader cl, String name);

  URL findResource(ClassLoader cl, String name);

  Enumeration<URL> findResources(ClassLoader cl, String name);

  void reportError(Throwable e, String version, String fileName);
}
