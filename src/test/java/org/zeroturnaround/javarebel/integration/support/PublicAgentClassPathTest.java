/*
 * Builds a class pool with no system path and only the public agent class path. It then checks
 * that the pool finds an agent API class and its log method, but finds neither a missing name in
 * that package nor a class of these tests.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class PublicAgentClassPathTest {

  @Test
  public void poolFindsAgentClassesOnly() throws Exception {
    ClassPool cp = new ClassPool(null);
    cp.appendClassPath(PublicAgentClassPath.getInstance());
    assertEquals("log", cp.get("org.zeroturnaround.javarebel.Logger").getDeclaredMethod("log").getName());
    try {
      cp.get("org.zeroturnaround.javarebel.NoSuchClass");
      throw new AssertionError("found a missing class");
    }
    catch (NotFoundException expected) {
    }
    try {
      cp.get(PublicAgentClassPathTest.class.getName());
      throw new AssertionError("found a class of the tests");
    }
    catch (NotFoundException expected) {
    }
  }
}
