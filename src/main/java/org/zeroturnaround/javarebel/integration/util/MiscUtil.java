package org.zeroturnaround.javarebel.integration.util;

/**
 * Small helpers shared by the integration classes.
 */
public class MiscUtil {

  /**
   * Class name and identity hash, like Object.toString, whatever the object overrides.
   */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * The object's own toString, or identityToString when that throws.
   */
  public static String dumpToString(Object o) {
    try {
      return String.valueOf(o);
    }
    catch (Throwable e) {
      return identityToString(o);
    }
  }

  /**
   * 32-bit FNV-1a hash of the bytes.
   */
  public static int hash32(byte[] bytes) {
    int hash = 0x811c9dc5;
    for (int i = 0; i < bytes.length; i++) {
      hash ^= bytes[i] & 0xff;
      hash *= 0x01000193;
    }
    return hash;
  }

  /**
   * The class names in order, e.g. "(java.lang.String,int)".
   */
  public static String toString(Class<?>[] classes) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < classes.length; i++) {
      sb.append(i == 0 ? "" : ",").append(classes[i].getName());
    }
    return sb.append(')').toString();
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /**
   * @return the previous context class loader
   */
  public static ClassLoader setContextClassLoader(ClassLoader cl) {
    Thread thread = Thread.currentThread();
    ClassLoader old = thread.getContextClassLoader();
    thread.setContextClassLoader(cl);
    return old;
  }
}
