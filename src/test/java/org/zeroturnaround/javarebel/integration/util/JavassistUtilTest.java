/*
 * Tests the static Javassist helpers against a Parent, Child and GrandChild hierarchy read into a
 * fresh class pool. The tests cover lookups of classes, fields and methods, visibility across the
 * hierarchy, replacing and finding method calls, and adding locals and a timing wrapper to a
 * method of a loaded copy. They also cover importing packages into the pool and parsing
 * descriptors.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JavassistUtilTest {

  /**
   * Parent has both private and protected members, so visibility from Child can be told apart.
   */
  public static class Parent {
    private int secret;
    protected int shared;

    private void hide() {
    }

    protected void show() {
    }
  }

  public static class Child extends Parent implements Runnable {
    public String name = "x";

    public void run() {
    }

    /**
     * echo reassigns its String parameter, so a local copied from it at entry differs from the
     * returned value.
     */
    public String echo(String s, int n) {
      s = s + n;
      return s;
    }

    /**
     * once holds one valueOf call and twice holds two, which the strict replacer tells apart.
     */
    public String once() {
      return String.valueOf(1);
    }

    public String twice() {
      return String.valueOf(1) + String.valueOf(2);
    }
  }

  public static class GrandChild extends Child {
  }

  /**
   * Passing true appends the system class path, so both the test classes and the JDK classes
   * resolve.
   */
  private final ClassPool cp = new ClassPool(true);

  @Test
  public void lookups() throws Exception {
    CtClass child = cp.get(Child.class.getName());
    assertTrue(JavassistUtil.hasClass(cp, Child.class.getName()));
    assertFalse(JavassistUtil.hasClass(cp, "no.Such"));
    assertTrue(JavassistUtil.hasDeclaredMethod(child, "run"));
    // hasDeclaredMethod looks only at Child itself, while hasMethod also finds show inherited from
    // Parent.
    assertFalse(JavassistUtil.hasDeclaredMethod(child, "show"));
    assertTrue(JavassistUtil.hasMethod(child, "show"));
    assertTrue(JavassistUtil.hasDeclaredMethod(cp, child, "echo", new String[] { "java.lang.String", "int" }));
    // A parameter type that cannot be found makes the lookup answer false rather than throw.
    assertFalse(JavassistUtil.hasDeclaredMethod(cp, child, "echo", new String[] { "no.Such", "int" }));
    assertTrue(JavassistUtil.hasDeclaredField(child, "name"));
    assertEquals(child, JavassistUtil.getFirstExistingClass(cp, "no.Such", Child.class.getName()));
    assertEquals("name", JavassistUtil.getFirstExistingField(child, "missing", "name").getName());
    assertEquals("run", JavassistUtil.getFirstExistingMethod(child, "missing", "run").getName());
    assertNull(JavassistUtil.getFirstExistingMethod(child, "missing"));
    assertNotNull(JavassistUtil.getDeclaredMethod(child, "echo", String.class, int.class));
    assertNull(JavassistUtil.getDeclaredMethod(child, "echo", String.class));
    // The descriptor here stops after the parameter list, with no return type, and still matches
    // echo.
    assertEquals("echo", JavassistUtil.getDeclaredMethodByDescriptor(child, "echo", "(Ljava/lang/String;I)").getName());

    // A private member of Parent is not visible from Child but a protected one is. GrandChild
    // counts as implementing Runnable through Child.
    assertFalse(JavassistUtil.isMethodVisible(child, "hide"));
    assertTrue(JavassistUtil.isMethodVisible(child, "show"));
    assertFalse(JavassistUtil.isFieldVisible(child, "secret"));
    assertTrue(JavassistUtil.isFieldVisible(child, "shared"));
    assertTrue(JavassistUtil.implementsInterface(cp.get(GrandChild.class.getName()), Runnable.class.getName()));
    assertFalse(JavassistUtil.implementsInterface(child, "java.io.Serializable"));
  }

  @Test
  public void strictReplacerWantsExactlyOneCall() throws Exception {
    CtClass child = cp.get(Child.class.getName());
    child.getDeclaredMethod("once").instrument(JavassistUtil.strictMethodCallReplacer("valueOf", "$_ = \"one\";"));
    try {
      // twice holds two valueOf calls, so the strict replacer fails to compile instead of
      // replacing both.
      child.getDeclaredMethod("twice").instrument(JavassistUtil.strictMethodCallReplacer("valueOf", "$_ = \"one\";"));
      throw new AssertionError("replaced two calls");
    }
    catch (CannotCompileException expected) {
    }
    // The test expects the concatenation in echo to show up as append calls, with no valueOf call.
    assertTrue(JavassistUtil.callsMethod(child.getDeclaredMethod("echo"), "append"));
    assertFalse(JavassistUtil.callsMethod(child.getDeclaredMethod("echo"), "valueOf"));
  }

  @Test
  public void patchedMethodsKeepWorking() throws Exception {
    Class<?> patched = TestAgent.load(new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod echo = ctClass.getDeclaredMethod("echo");
        // Parameter 1 is s, copied into original before the body reassigns it. The int parameter
        // is found by type and copied into number. With "a" and 1, echo then returns "a/1" instead
        // of "a1".
        JavassistUtil.addLocalForParameter(echo, 1, "original");
        JavassistUtil.addLocalForParameter(echo, "int", "number");
        echo.insertAfter("$_ = original + \"/\" + number;");
        try {
          // A type that no parameter has makes addLocalForParameter throw NotFoundException.
          JavassistUtil.addLocalForParameter(echo, "no.Such", "missing");
          throw new AssertionError("found a missing parameter type");
        }
        catch (NotFoundException expected) {
        }
        // The timing wrapper leaves the result of twice as "12" and adds a declared method
        // __twice, both checked below.
        JavassistUtil.createMethodStopWatch(ctClass.getDeclaredMethod("twice"), "Test", "twice");
      }
    }, Child.class);
    Object child = patched.newInstance();
    assertEquals("a/1", patched.getMethod("echo", String.class, int.class).invoke(child, "a", 1));
    assertEquals("12", patched.getMethod("twice").invoke(child));
    assertNotNull(patched.getDeclaredMethod("__twice"));
  }

  @Test
  public void importsUsedPackages() throws Exception {
    CtClass child = cp.get(Child.class.getName());
    // Imports the package of Child, then the packages named in the signature of List.subList,
    // which gives java.util.
    JavassistUtil.importUsedPackage(cp, child);
    JavassistUtil.importSignatureUsedPackage(cp, cp.get(List.class.getName()).getDeclaredMethod("subList"));
    List<String> imported = new ArrayList<String>();
    for (Iterator<String> it = cp.getImportedPackages(); it.hasNext(); ) imported.add(it.next());
    assertTrue(imported.contains(Child.class.getPackage().getName()));
    assertTrue(imported.contains("java.util"));
  }

  @Test
  public void descriptors() {
    // Each argument descriptor is kept as written, including array and nested-array forms. The
    // return type becomes a dotted class name.
    assertEquals(Arrays.asList("I", "[Ljava/lang/String;", "[[J"), JavassistUtil.getArgumentTypes("(I[Ljava/lang/String;[[J)V"));
    assertEquals("java.lang.String", JavassistUtil.getReturnTypeFromSignature("(I)Ljava/lang/String;"));
  }
}
