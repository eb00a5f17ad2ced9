package org.zeroturnaround.javarebel.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Plays the agent: reads a class file, runs it through a processor and defines the result in a
 * fresh loader.
 */
public class TestAgent {

  /**
   * Defines one class from the given bytes and asks its parent for every other class.
   */
  public static class Loader extends ClassLoader {
    private final String name;
    private final byte[] bytes;

    public Loader(String name, byte[] bytes) {
      super(TestAgent.class.getClassLoader());
      this.name = name;
      this.bytes = bytes;
    }

    protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
      if (!className.equals(name)) return super.loadClass(className, resolve);
      Class<?> c = findLoadedClass(className);
      return c != null ? c : defineClass(className, bytes, 0, bytes.length);
    }
  }

  public static byte[] bytes(Class<?> klass) throws IOException {
    InputStream in = klass.getResourceAsStream("/" + klass.getName().replace('.', '/') + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  public static byte[] process(ClassBytecodeProcessor cbp, Class<?> klass, byte[] bytes) {
    return cbp.process(klass.getClassLoader(), klass.getName().replace('.', '/'), bytes);
  }

  public static Class<?> define(Class<?> klass, byte[] bytes) throws ClassNotFoundException {
    return new Loader(klass.getName(), bytes).loadClass(klass.getName());
  }

  /**
   * The class after processing, in a fresh loader.
   */
  public static Class<?> load(ClassBytecodeProcessor cbp, Class<?> klass) throws Exception {
    return define(klass, process(cbp, klass, bytes(klass)));
  }

  /**
   * Waits up to five seconds for the condition, running the garbage collector in between.
   */
  public static boolean await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (condition.call()) return true;
      System.gc();
      Thread.sleep(50);
    }
    return false;
  }
}
