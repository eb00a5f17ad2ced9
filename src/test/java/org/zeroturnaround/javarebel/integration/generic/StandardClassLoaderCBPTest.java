/*
 * Patches a URL class loader subclass with the standard class-loader bytecode processor and checks
 * three things about the patched loader. It registers itself with the integration host. Its
 * resource lookups let a replacement folder win over its own. Its findClass defines its own
 * classes once and returns classes the host has registered as reloadable. The folder own holds
 * a.txt, b.txt and the compiled Plain class, and the folder replaced holds a different b.txt.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessorTest.Plain;

public class StandardClassLoaderCBPTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Passes a null parent, so lookups reach only the given URLs. The find methods are redeclared so
   * that this class itself declares them, and each one only delegates to the superclass.
   */
  public static class SampleLoader extends URLClassLoader {
    public SampleLoader(URL[] urls) {
      super(urls, null);
    }

    /**
     * Constructor over a single folder; the test calls this one reflectively on the patched class.
     */
    public SampleLoader(File dir) throws Exception {
      this(new URL[] { dir.toURI().toURL() });
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
      return super.findClass(name);
    }

    public URL findResource(String name) {
      return super.findResource(name);
    }

    public Enumeration<URL> findResources(String name) throws java.io.IOException {
      return super.findResources(name);
    }
  }

  @Test
  public void patchedLoaderRegistersAndAsksHost() throws Exception {
    File own = tmp.newFolder("own");
    File replaced = tmp.newFolder("replaced");
    Files.write(new File(own, "a.txt").toPath(), "own".getBytes());
    Files.write(new File(own, "b.txt").toPath(), "own".getBytes());
    Files.write(new File(replaced, "b.txt").toPath(), "new".getBytes());
    File classFile = new File(own, Plain.class.getName().replace('.', '/') + ".class");
    classFile.getParentFile().mkdirs();
    Files.write(classFile.toPath(), TestAgent.bytes(Plain.class));

    // The patched copy of SampleLoader is defined by the test agent, so the instance built below
    // runs the inserted code. replaceResources then points the host's lookups for this loader at
    // the replaced folder.
    Class<?> patched = TestAgent.load(new StandardClassLoaderCBP(), SampleLoader.class);
    ClassLoader loader = (ClassLoader) patched.getConstructor(File.class).newInstance(own);
    IntegrationFactory.host().replaceResources(loader, replaced);

    // registered once, through the leaf constructor, with a source over its own resources
    ClassResourceSource source = IntegrationFactory.host().getSource(loader);
    assertTrue(source instanceof FindResourceClassResourceSource);
    assertEquals("own", new String(source.getLocalResource("a.txt").getBytes()));
    assertEquals(1, source.getLocalResources("a.txt").length);

    // b.txt exists in both folders and resolves to the replaced copy, while a.txt, found only in
    // own, still resolves locally. getResources for b.txt yields the single replaced URL rather
    // than both.
    assertEquals(new File(replaced, "b.txt").toURI().toURL(), loader.getResource("b.txt"));
    assertEquals(new File(own, "a.txt").toURI().toURL(), loader.getResource("a.txt"));
    assertEquals(1, Collections.list(loader.getResources("b.txt")).size());
    assertEquals(new File(replaced, "b.txt").toURI().toURL(), loader.getResources("b.txt").nextElement());

    // findClass is protected, so it is reached through reflection with access enabled.
    Method findClass = patched.getDeclaredMethod("findClass", String.class);
    findClass.setAccessible(true);
    // its own class, defined once and then found loaded
    Class<?> defined = (Class<?>) findClass.invoke(loader, Plain.class.getName());
    assertSame(loader, defined.getClassLoader());
    assertSame(defined, findClass.invoke(loader, Plain.class.getName()));
    // Once the host has String registered as reloadable for this loader, findClass returns that
    // class, although the own folder holds no String class file.
    IntegrationFactory.host().registerReloadableClass(loader, String.class);
    assertSame(String.class, findClass.invoke(loader, "java.lang.String"));
  }
}
