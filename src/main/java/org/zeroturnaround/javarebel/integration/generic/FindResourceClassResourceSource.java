/*
 * Answers local resource lookups by calling the wrapped class loader's own findResource and
 * findResources, which by the ClassLoader contract look only in that loader and not in its
 * parents. Each URL found is turned into a Resource through ResourceUtil.asResource.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Answers the host from the class loader's own findResource and findResources.
 */
public class FindResourceClassResourceSource implements ClassResourceSource {
  private final ClassLoader cl;

  public FindResourceClassResourceSource(ClassLoader cl) {
    this.cl = cl;
  }

  public Resource getLocalResource(String name) {
    // Called by reflection because findResource is protected on ClassLoader; a null URL becomes a
    // null Resource.
    URL url = ReflectionUtil.invoke(cl, "findResource", name);
    return url == null ? null : ResourceUtil.asResource(url);
  }

  public Resource[] getLocalResources(String name) {
    // A null enumeration counts as no matches, so the result is an empty array rather than null;
    // two URLs give a two-element array in enumeration order.
    Enumeration<URL> urls = ReflectionUtil.invoke(cl, "findResources", name);
    List<Resource> result = new ArrayList<Resource>();
    while (urls != null && urls.hasMoreElements()) {
      result.add(ResourceUtil.asResource(urls.nextElement()));
    }
    return result.toArray(new Resource[0]);
  }

  public String toString() {
    // Uses the identity form so that a loader's own toString is never run.
    return "FindResourceClassResourceSource[" + MiscUtil.identityToString(cl) + "]";
  }
}
