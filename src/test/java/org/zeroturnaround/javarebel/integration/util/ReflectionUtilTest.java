/*
 * Checks how ReflectionUtil calls methods, reads and writes fields, copies field values between
 * objects and resolves class names. The fixture classes keep their members private or
 * package-private so that only reflection reaches them. Each test builds its own objects, and
 * expected failures go through assertFails, which accepts any RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.TestAgent;

public class ReflectionUtilTest {

  public static class Base {
    private String hidden = "base";
    final int fixed;

    public Base() {
      this(0);
    }

    Base(int fixed) {
      this.fixed = fixed;
    }

    private String twice(int n) {
      return "int " + n;
    }

    String pick(Object o) {
      return "object";
    }

    String pick(String s) {
      return "string";
    }
  }

  public static class Sub extends Base {
    Sub(int fixed) {
      super(fixed);
    }
  }

  /**
   * Any RuntimeException from call counts as a pass; the AssertionError thrown on success is an
   * Error, so the catch lets it through and the test fails.
   */
  private static void assertFails(Runnable call) {
    try {
      call.run();
      throw new AssertionError("call succeeded");
    }
    catch (RuntimeException expected) {
    }
  }

  @Test
  public void invokeMatchesArguments() {
    Base base = new Base();
    assertEquals("int 2", ReflectionUtil.invoke(base, "twice", 2));
    // The test expects a long argument not to match the int parameter of twice.
    assertFails(() -> ReflectionUtil.invoke(base, "twice", 2L));
    // A String fits both pick(Object) and pick(String), and the test expects that case to fail; an
    // Integer in the next line fits only pick(Object).
    assertFails(() -> ReflectionUtil.invoke(base, "pick", "x"));
    assertEquals("object", ReflectionUtil.invoke(base, "pick", 1));
    assertFails(() -> ReflectionUtil.invoke(base, "missing"));
  }

  @Test
  public void fieldsAreReadAndWrittenUpTheHierarchy() throws Exception {
    Sub sub = new Sub(1);
    // hidden is private to Base, so reading it through a Sub shows that the lookup goes up to the
    // superclass.
    assertEquals("base", ReflectionUtil.getFieldValue(sub, "hidden"));
    ReflectionUtil.setFieldValue(sub, "hidden", "changed");
    assertEquals("changed", ReflectionUtil.getFieldValue(sub, "hidden"));
    // A missing field gives null here, while setFieldValueOrFail reports it with the checked
    // NoSuchFieldException.
    assertNull(ReflectionUtil.getFieldValue(sub, "missing"));
    try {
      ReflectionUtil.setFieldValueOrFail(sub, "missing", 1);
      throw new AssertionError("set a missing field");
    }
    catch (NoSuchFieldException expected) {
    }
  }

  @Test
  public void copyDeclaredFieldsCopiesFinalFieldsOfReloadableClassesOnly() throws Exception {
    Base dest = new Base();
    ReflectionUtil.copyDeclaredFields(Base.class, new Base(5), dest);
    // Base counts as reloadable here, so even its final field is copied.
    assertEquals(5, dest.fixed);

    // a class defined from bytes has no folder, so it is not reloadable
    Class<?> plain = TestAgent.define(Base.class, TestAgent.bytes(Base.class));
    Object src = make(plain, 5);
    Object copy = make(plain, 0);
    ReflectionUtil.setFieldValue(src, "hidden", "changed");
    ReflectionUtil.copyDeclaredFields(plain, src, copy);
    assertEquals("changed", ReflectionUtil.getFieldValue(copy, "hidden"));
    // The final field keeps the copy's own 0, while the non-final hidden was copied.
    assertEquals(0, (int) ReflectionUtil.getFieldValue(copy, "fixed"));
    // The source is a Base, not a Sub, and the test expects copying Sub's declared fields from it
    // to fail.
    assertFails(() -> ReflectionUtil.copyDeclaredFields(Sub.class, new Base(), new Sub(1)));
  }

  private static Object make(Class<?> klass, int fixed) throws Exception {
    // Base(int) is package-private, so setAccessible opens it for calls through reflection.
    Constructor<?> constructor = klass.getDeclaredConstructor(int.class);
    constructor.setAccessible(true);
    return constructor.newInstance(fixed);
  }

  @Test
  public void getClassForAnyNameTakesFirstFound() {
    ClassLoader loader = getClass().getClassLoader();
    // The missing first name is skipped and the next one that loads is returned; when no name
    // loads, the next line expects a failure.
    assertSame(String.class, ReflectionUtil.getClassForAnyName(loader, "no.Such", "java.lang.String"));
    assertFails(() -> ReflectionUtil.getClassForAnyName(loader, "no.Such"));
  }
}
