package org.zeroturnaround.javarebel.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Plays the agent: reads a class file, runs it through a processor and defines the result in a
 * fresh loader, which asks its parent for every other class.
 */
public class TestLoader extends ClassLoader {
  private final String name;
  private final byte[] bytes;

  public TestLoader(String name, byte[] bytes) {
    super(TestLoader.class.getClassLoader());
    this.name = name;
    this.bytes = bytes;
  }

  protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
    if (!className.equals(name)) return super.loadClass(className, resolve);
    Class<?> c = findLoadedClass(className);
    return c != null ? c : defineClass(className, bytes, 0, bytes.length);
  }

  public static byte[] bytes(Class<?> klass) throws IOException {
    InputStream in = klass.getResourceAsStream("/" + klass.getName().replace('.', '/') + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  public static byte[] process(ClassBytecodeProcessor cbp, Class<?> klass) throws IOException {
    return cbp.process(klass.getClassLoader(), klass.getName().replace('.', '/'), bytes(klass));
  }

  /**
   * The class after processing, in a fresh loader.
   */
  public static Class<?> load(ClassBytecodeProcessor cbp, Class<?> klass) throws Exception {
    return new TestLoader(klass.getName(), process(cbp, klass)).loadClass(klass.getName());
  }
}
