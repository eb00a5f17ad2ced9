/*
 * Checks ReloaderUtil against the host stub, where a class is reloadable only when its class file
 * lies in a folder, so the nested fixtures qualify and JDK classes such as String do not. The
 * reloading flag lives in the shared static host, so the test that sets it clears it in a finally
 * block.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtilTest {

  interface Shape {
  }

  static class Base implements Shape {
  }

  static class Square extends Base implements Serializable {
  }

  @Test
  public void reloadableClassesAndHierarchies() {
    List<Class<?>> classes = Arrays.<Class<?>>asList(String.class, Square.class);
    assertTrue(ReloaderUtil.containsReloadableClass(classes));
    assertEquals(Collections.singletonList(Square.class), ReloaderUtil.getReloadableClasses(classes));
    assertFalse(ReloaderUtil.existsReloadableClassHierarchy(new Class<?>[] { String.class }));
    // Serializable comes from the JDK and is left out, so Square's reloadable hierarchy is itself,
    // Base and Shape.
    assertEquals(new HashSet<Class<?>>(Arrays.asList(Square.class, Base.class, Shape.class)), ReloaderUtil.getReloadableClassHierarchy(Square.class));
    assertEquals(Collections.emptySet(), ReloaderUtil.getReloadableClassHierarchy(String.class));
    assertEquals(new HashSet<Class<?>>(Arrays.asList(Base.class, Shape.class)), ReloaderUtil.getReloadableClassHierarchies(new Class<?>[] { String.class, Base.class }));
  }

  @Test
  public void isReloadingAnyClassSkipsExcluded() {
    List<Class<?>> classes = Arrays.<Class<?>>asList(Base.class, Square.class);
    ReloaderFactory.host().setReloading(Square.class, true);
    try {
      assertTrue(ReloaderUtil.isReloadingAnyClass(classes));
      // The second argument excludes Square, the only class marked as reloading, so nothing is
      // left to report.
      assertFalse(ReloaderUtil.isReloadingAnyClass(classes, Square.class));
    }
    finally {
      ReloaderFactory.host().setReloading(Square.class, false);
    }
    assertFalse(ReloaderUtil.isReloadingAnyClass(classes));
  }

  @Test
  public void checkAndReloadAsksTheHost() throws Exception {
    ReloaderUtil.checkAndReload(Collections.<Class<?>>singletonList(Base.class));
    File classFile = new File(Base.class.getResource("ReloaderUtilTest$Base.class").toURI());
    // The assertion holds only if the call above reached the host, whose first check of a class
    // just records the file time; moving that time 2000 ms ahead makes the next check report a
    // change.
    classFile.setLastModified(classFile.lastModified() + 2000);
    assertTrue(ReloaderFactory.getInstance().checkAndReload(Base.class));
  }

  @Test
  public void getLoadedClassNeverLoads() {
    ClassLoader loader = getClass().getClassLoader();
    assertSame(Base.class, ReloaderUtil.getLoadedClass(loader, Base.class.getName()));
    // Unused is named only as a string, never as a class literal, so nothing in the test loads it
    // and null is expected.
    assertNull(ReloaderUtil.getLoadedClass(loader, ReloaderUtilTest.class.getName() + "$Unused"));
  }

  static class Unused {
  }
}
