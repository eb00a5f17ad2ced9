package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties objects to the life of a class loader.
 */
public class ClassLoaderLocalUtil {

  /**
   * Values are kept by the class they are computed for, which lives as long as its loader.
   */
  private static final ClassValue<List<Object>> bound = new ClassValue<List<Object>>() {
    protected List<Object> computeValue(Class<?> type) {
      return new ArrayList<Object>();
    }
  };

  /**
   * Keeps obj alive as long as the class loader of obj's class.
   *
   * @return obj, for callers to hold weakly
   */
  public static <T> T bind(T obj) {
    List<Object> objects = bound.get(obj.getClass());
    synchronized (objects) {
      objects.add(obj);
    }
    return obj;
  }
}
