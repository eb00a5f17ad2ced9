/*
 * Tests the base Javassist-driven processor and provides sample classes and processors that other
 * test classes here reuse. The tests cover adding a method, keeping bytes and reporting errors to
 * the integration host on failure, adding an interface to a generic class, protection against
 * patching the same bytes twice, and which names the processor's class pool resolves. Reporting is
 * checked by polling the host's last error through TestAgent.await.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.TestAgent;

public class JavassistClassBytecodeProcessorTest {

  /**
   * Empty class used as the patch target by the support and generic tests.
   */
  public static class Plain {
  }

  /**
   * Generic class with a parameterised interface, so an added interface has to join its generic
   * signature.
   */
  public static class Generic<T> implements Comparable<T> {
    public int compareTo(T o) {
      return 0;
    }
  }

  /**
   * Adds a public greet method and counts real runs, so tests can tell a skipped pass from one
   * that ran.
   */
  static class AddGreet extends JavassistClassBytecodeProcessor {
    int runs;

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      runs++;
      ctClass.addMethod(CtNewMethod.make("public String greet() { return \"hello\"; }", ctClass));
    }
  }

  /**
   * Throws the given exception from process, to drive the failure path.
   */
  static class Failing extends JavassistClassBytecodeProcessor {
    final Exception failure;

    Failing(Exception failure) {
      this.failure = failure;
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      throw failure;
    }
  }

  @Test
  public void processAddsMethod() throws Exception {
    Class<?> patched = TestAgent.load(new AddGreet(), Plain.class);
    assertEquals("hello", patched.getMethod("greet").invoke(patched.newInstance()));
  }

  @Test
  public void failedProcessingKeepsBytesAndReportsOurOwn() throws Exception {
    final IllegalStateException failure = new IllegalStateException("broken");
    byte[] bytes = TestAgent.bytes(Plain.class);
    // On failure the very same byte array comes back, and the thrown exception becomes the first
    // element of the host's last error.
    assertSame(bytes, TestAgent.process(new Failing(failure), Plain.class, bytes));
    assertTrue(TestAgent.await(new Callable<Boolean>() {
      public Boolean call() {
        List<Object> error = IntegrationFactory.host().getLastError();
        return error != null && error.get(0) == failure;
      }
    }));

    // an IOException anywhere in the cause chain is not reported
    Exception io = new RuntimeException(new IOException("disk"));
    assertSame(bytes, TestAgent.process(new Failing(io), Plain.class, bytes));
    // The pause gives any report time to arrive; the last error must still be the earlier failure.
    Thread.sleep(300);
    assertSame(failure, IntegrationFactory.host().getLastError().get(0));

    // a class loaded from a web archive is reported under the archive's name
    File war = File.createTempFile("app", ".war");
    war.deleteOnExit();
    String path = Plain.class.getName().replace('.', '/');
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war));
    out.putNextEntry(new ZipEntry(path + ".class"));
    out.write(bytes);
    out.close();
    URLClassLoader loader = new URLClassLoader(new URL[] { war.toURI().toURL() }, null);
    final IllegalStateException warFailure = new IllegalStateException("broken in war");
    // This entry point takes the loader and the slash-separated class path. The error's third
    // element must equal the war's file name.
    assertSame(bytes, new Failing(warFailure).process(loader, path, bytes));
    assertTrue(TestAgent.await(new Callable<Boolean>() {
      public Boolean call() {
        List<Object> error = IntegrationFactory.host().getLastError();
        return error.get(0) == warFailure && war.getName().equals(error.get(2));
      }
    }));
    loader.close();
  }

  @Test
  public void addedInterfaceJoinsGenericSignature() throws Exception {
    Class<?> patched = TestAgent.load(new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(Serializable.class.getName()));
      }
    }, Generic.class);
    // The generic signature now lists Comparable<T> and then Serializable, giving two interfaces
    // with Serializable second.
    assertEquals(2, patched.getGenericInterfaces().length);
    assertEquals(Serializable.class, patched.getGenericInterfaces()[1]);
  }

  @Test
  public void duplicatePatchingProtectionSkipsProcessedBytes() throws Exception {
    // enableAvoid sets up the processor so that bytes it has already processed are handed back as
    // the same array without a run.
    AddGreet cbp = AvoidDuplicatePatchingUtil.enableAvoid(new AddGreet());
    byte[] once = TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    assertSame(once, TestAgent.process(cbp, Plain.class, once));
    assertEquals(1, cbp.runs);

    // without protection the second pass runs and fails on the duplicate method
    AddGreet plain = new AddGreet();
    assertNotSame(once, TestAgent.process(plain, Plain.class, TestAgent.bytes(Plain.class)));
    // The failed second pass hands back its input, so the result equals once while the run count
    // still rises to two.
    assertArrayEquals(once, TestAgent.process(plain, Plain.class, once));
    assertEquals(2, plain.runs);
  }

  @Test
  public void poolRefusesUnacceptedAndDefaultPackageNames() throws Exception {
    final List<Boolean> found = new ArrayList<Boolean>();
    JavassistClassBytecodeProcessor cbp = new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) {
        // The five names are a normal class, the lowercase class below, a default-package name, a
        // primitive, and an array of the default-package name.
        for (String name : new String[] { "java.util.List", lowercase.class.getName(), "InDefaultPackage", "int", "InDefaultPackage[]" }) {
          try {
            found.add(cp.get(name) != null);
          }
          catch (NotFoundException e) {
            found.add(false);
          }
        }
      }
    };
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    // Only the regular class and the primitive resolve. The lowercase-named class, the
    // default-package name and its array are refused.
    assertEquals(Arrays.asList(true, false, false, true, false), found);

    found.clear();
    // Mapping InDefaultPackage to java.util.List makes that name and its array resolve, while the
    // lowercase name stays refused.
    cbp.setImplicitClassNames(Collections.singletonMap("InDefaultPackage", "java.util.List"));
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    assertTrue(found.get(2));
    assertTrue(found.get(4));
    assertFalse(found.get(1));
  }
}

/**
 * A class whose name the pool does not accept as a class name.
 */
class lowercase {
}
