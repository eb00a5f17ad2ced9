/*
 * Tests the fluent processing helpers by loading patched copies of small sample classes through
 * the test agent. The tests count static fields raised by code inserted into constructors, add an
 * interface together with its method, and check that a failed skip condition silences the rest of
 * that one chain only.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessorTest.Plain;

public class CBPsTest {

  public static class Greeter {
    public String name = "world";

    public String greet() {
      return "hello " + name();
    }

    String name() {
      return name;
    }
  }

  /**
   * Static counters make the inserted constructor code visible from outside the class. The private
   * constructor is reached only through named.
   */
  public static class Ledger {
    public static int before, after;

    public Ledger() {
    }

    private Ledger(String name) {
    }

    public static Ledger named(String name) {
      return new Ledger(name);
    }
  }

  @Test
  public void leafCtorStepsReachPrivateConstructors() throws Exception {
    Class<?> patched = TestAgent.load(new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CBPs.process(cp, ctClass).insertBeforeLeafCtors("before++;").insertAfterLeafCtors("after++;");
      }
    }, Ledger.class);
    // named goes through the private constructor, which does not delegate to another constructor
    // of the class, so each counter ends at one.
    patched.getMethod("named", String.class).invoke(null, "cash");
    assertEquals(1, patched.getField("before").getInt(null));
    assertEquals(1, patched.getField("after").getInt(null));
  }

  @Test
  public void implementAddsInterfaceAndMethod() throws Exception {
    Class<?> patched = TestAgent.load(CBPs.implement(Callable.class)
        .withMethod("public Object call() { return \"called\"; }"), Plain.class);
    assertEquals("called", ((Callable<?>) patched.newInstance()).call());
  }

  @Test
  public void failedSkipTurnsRestOfChainIntoNoOps() throws Exception {
    Class<?> patched = TestAgent.load(new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Each chain starts fresh from CBPs.process. When a skip condition fails, the rest of that
        // chain does nothing, so fields a, b and c are never added.
        CBPs.process(cp, ctClass).skipIfNoField("missing").addField("public int a;");
        CBPs.process(cp, ctClass).skipIfNoMethod("missing").addField("public int b;");
        CBPs.process(cp, ctClass).skipIfNoClass("no.such.Clazz").addField("public int c;");
        // All three conditions hold for Greeter, so d is added and the call to name inside greet
        // is replaced to yield "there".
        CBPs.process(cp, ctClass).skipIfNoField("name").skipIfNoMethod("greet").skipIfNoClass(String.class.getName())
            .addField("public int d;")
            .instrument("greet", CBPs.replaceMethodCall("name", "$_ = \"there\";"));
      }
    }, Greeter.class);
    // Greeter already has the public field name, so exactly one extra public field means only d
    // was added.
    assertEquals(1, patched.getFields().length - 1);
    patched.getField("d");
    assertEquals("hello there", patched.getMethod("greet").invoke(patched.newInstance()));
    assertFalse(hasField(patched, "a") || hasField(patched, "b") || hasField(patched, "c"));
  }

  private static boolean hasField(Class<?> klass, String name) {
    try {
      klass.getField(name);
      return true;
    }
    catch (NoSuchFieldException e) {
      return false;
    }
  }
}
