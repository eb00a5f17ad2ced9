package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Utilities to deal with Reloader functions.
 * Methods contained in this class are not allowed to depend on any integration specific classes.
 */
public class ReloaderUtil {
  /**
   * Reloader to check for changes and reload if needed.
   */
  private static final Reloader reloader = ReloaderFactory.getInstance();
  /**
   * Resolved once at class initialisation. If it is null, getLoadedClass always returns null.
   */
  private static final Method findLoadedClass = getFindLoadedClass();

  /**
   * Check for changes and reload the list of classes if needed.
   */
  public static void checkAndReload(Collection<Class<?>> classes) {
    if (classes == null)
      return;
    // Iterating a copy keeps the loop valid if the collection changes while classes are reloaded.
    for (Class<?> c : classes.toArray(new Class[0])) {
      reloader.checkAndReload(c);
    }
  }

  public static boolean isReloadingAnyClass(Collection<Class<?>> classes) {
    return isReloadingAnyClass(classes, null);
  }

  public static boolean isReloadingAnyClass(Collection<Class<?>> classes, Class<?> exclude) {
    if (classes == null)
      return false;
    // Iterates a copy for the same reason as checkAndReload.
    for (Class<?> klass : classes.toArray(new Class[0])) {
      if (exclude != null && exclude.equals(klass))
        continue;
      if (reloader.isReloadingClass(klass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if list of classes contains at least one class, that is reloadable.
   */
  public static boolean containsReloadableClass(Collection<Class<?>> classes) {
    if (classes == null)
      return false;
    for (Class<?> klass : classes) {
      if (reloader.isReloadableClass(klass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns list of classes containing only reloadable classes.
   */
  public static Collection<Class<?>> getReloadableClasses(Collection<Class<?>> classes) {
    // A null input gives null here, while the hierarchy methods give an empty set.
    if (classes == null)
      return null;
    Collection<Class<?>> result = new ArrayList<Class<?>>();
    for (Class<?> klass : classes) {
      if (reloader.isReloadableClass(klass)) {
        result.add(klass);
      }
    }
    return result;
  }

  public static boolean isReloadableClassHierarchy (Class<?> klass) {
    return reloader.isReloadableClass(klass);

  }

  /**
   * Same as {@link #containsReloadableClass(Collection classes)} except
   * that this method takes array instead of collection.
   */
  public static boolean existsReloadableClassHierarchy(Class<?>[] classes) {
    // A null array throws NullPointerException, unlike the collection variant.
    for (int i = 0; i < classes.length; i++) {
      Class<?> klass = classes[i];
      if (reloader.isReloadableClass(klass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same as {@link #getReloadableClasses(Collection classes)} except that returns all
   * reloadable parent classes and interfaces of the specified class.
   */
  public static Set<Class<?>> getReloadableClassHierarchy(Class<?> klass) {
    // The root itself must be reloadable. A non-reloadable class gives an empty set even when its
    // parents are reloadable.
    if (klass != null && reloader.isReloadableClass(klass)) {
      return collectReloadableHierarchy(Collections.singleton(klass));
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Same as {@link #withParentInterfaces(Collection interfaceClasses)} except operates on
   * array instead of collection.
   */
  public static Set<Class<?>> getReloadableClassHierarchies(Class<?>[] classes) {
    if (classes == null || classes.length == 0) {
      return Collections.emptySet();
    } else {
      return collectReloadableHierarchy(Arrays.asList(classes));
    }
  }

  /**
   * Collects all reloadable classes of the list and all their reloadable parent classes and interfaces.
   * Returns result as a set.
   */
  public static Set<Class<?>> getReloadableClassHierarchies(Collection<Class<?>> classes) {
    if (classes == null || classes.isEmpty()) {
      return Collections.emptySet();
    } else {
      return collectReloadableHierarchy(classes);
    }
  }

  /**
   * Breadth-first walk through superclasses and interfaces. It stops at any non-reloadable type,
   * so reloadable types reachable only through one are not collected.
   */
  private static Set<Class<?>> collectReloadableHierarchy(Iterable<? extends Class<?>> roots) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    Deque<Class<?>> stack = new ArrayDeque<Class<?>>();
    for (Class<?> root : roots) {
      if (reloader.isReloadableClass(root)) {
        stack.add(root);
      }
    }
    while(!stack.isEmpty()) {
      Class<?> c = stack.removeFirst();
      // Already collected, so it is not expanded again. This keeps interfaces shared in diamond
      // hierarchies from being walked twice.
      if (!result.add(c))
        continue;
      // super class
      Class<?> sup = c.getSuperclass();
      if (reloader.isReloadableClass(sup)) {
        stack.add(sup);
      }
      for (Class<?> iface : c.getInterfaces()) {
        if (reloader.isReloadableClass(iface)) {
          stack.add(iface);
        }
      }
    }
    return result;
  }

  private static final Method getFindLoadedClass() {
    return ReflectionUtil.getDeclaredMethod(ClassLoader.class, "findLoadedClass", String.class);
  }

  /**
   * Returns only a class this loader has already recorded, and never triggers loading. Any failure
   * is logged and gives null.
   */
  public static final Class<?> getLoadedClass(ClassLoader cl, String name) {
    if (findLoadedClass == null) {
      return null;
    }
    try {
      return (Class<?>) findLoadedClass.invoke(cl, name);
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Util").info("findLoadedClass for '" + name + "' failed on " + MiscUtil.identityToString(cl), e);
      return null;
    }
  }

  public static final boolean isLoadedClass(ClassLoader cl, String name) {
    return getLoadedClass(cl, name) != null;
  }
  
  /**
   * Same as {@link #getReloadableClassHierarchy(Class klass)}.
   */
  public static Set<Class<?>> withParentInterfaces (Class<?> interfaceClass) {
    return ReloaderUtil.getReloadableClassHierarchy(interfaceClass);
  }

  /**
   * Same as {@link #getReloadableClassHierarchies(Collection classes)}.
   */
  public static Set<Class<?>> withParentInterfaces (Collection<Class<?>> interfaceClasses) {
    return ReloaderUtil.getReloadableClassHierarchies(interfaceClasses);
  }
  
}
