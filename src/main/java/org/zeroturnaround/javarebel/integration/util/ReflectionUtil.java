/*
 * Locates methods, fields and constructors by name through reflection, makes them accessible, and
 * then invokes, reads or writes them. The invoke overloads all funnel into invokeByArgs, which
 * uses findDeclaredMethod to pick exactly one method: it walks the class and its superclasses and
 * matches the arguments against parameter types, allowing primitive boxing. The field getters and
 * setters walk the same superclass chain and stop at the first class that declares the name. Every
 * member found here is passed through setAccessible before use, except the constructor returned by
 * getDeclaredConstructor. Depending on the variant, a failure returns null, is logged and turned
 * into null, or is wrapped in a RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Utilities for reflection.
 * Methods contained in this class are not allowed to depend on any integration specific classes.
 */
public class ReflectionUtil {

  /**
   * The generic result is an unchecked cast of what invokeByArgs returns, so a wrong T fails with
   * ClassCastException at the caller's assignment, not here.
   */
  public static <T> T invoke(Object target, String method, Object param1, Object param2, Object param3) {
    return (T)invokeByArgs(target, method, param1, param2, param3);
  }

  public static <T> T invoke(Object target, String method, Object param1, Object param2) {
    return (T)invokeByArgs(target, method, param1, param2);
  }

  public static <T> T invoke(Object target, String method, Object param1) {
    return (T)invokeByArgs(target, method, param1);
  }

  public static <T> T invoke(Object target, String method) {
    return (T)invokeByArgs(target, method);
  }

  /**
   * The method is searched on the runtime class of target. A null target, lookup failures and
   * exceptions thrown by the invoked method are all rethrown wrapped in a RuntimeException. With
   * no extra arguments, only zero-parameter methods match.
   */
  public static Object invokeByArgs(Object target, String method, Object ... args) {
    try {
      Method m = findDeclaredMethod(target.getClass(), method, args);
      setAccessible(m);
      return m.invoke(target, args);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Null is passed as the receiver, so only a static match can succeed. An instance method found
   * here fails inside invoke and surfaces as a RuntimeException.
   */
  public static Object invokeStaticByArgs(Class<?> klass, String method, Object ... args) {
    try {
      Method m = findDeclaredMethod(klass, method, args);
      setAccessible(m);
      return m.invoke(null, args);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Private methods of superclasses are searched too, but interfaces are not. The set of
   * non-private signatures keeps an override and the method it overrides from counting twice. For
   * example, if B extends A and both declare public run(String), B.run is met first and added, and
   * A.run is skipped. Private methods are always added, so a private match in both a class and its
   * superclass counts as two.
   */
  public static Method findDeclaredMethod(Class<?> klass, String methodName, Object... args) throws NoSuchMethodException {
    List<Method> result = new ArrayList<Method>();
    Set<String> nonPrivateSignatures = new HashSet<String>();
    for (Class<?> curr = klass; curr != null; curr = curr.getSuperclass()) {
      for (Method method : curr.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && acceptsParameters(method, args)) {
          if (Modifier.isPrivate(method.getModifiers()) || nonPrivateSignatures.add(sig(method))) {
            result.add(method);
          }
        }
      }
    }
    // Overloads are not ranked. With foo(String) and foo(Object) and the argument "x", both accept
    // the argument and the lookup fails as ambiguous.
    if (result.size() > 1) {
      throw new NoSuchMethodException("ambiguous match: " + methodName + " on class " + klass.getName());
    }
    if (result.isEmpty()) {
      throw new NoSuchMethodException("no such method: " + methodName + " on class " + klass.getName());
    }
    return result.get(0);
  }

  /**
   * Creates method signature (method name + method parameter types).
   * Return type is ignored.
   */
  private static String sig(Method method) {
    return method.getName() + MiscUtil.toString(method.getParameterTypes());
  }

  /**
   * Check if the parameters can be passed to a method with method parameters.
   */
  private static boolean acceptsParameters(Method method, Object[] args) {
    Class<?>[] parameterTypes = method.getParameterTypes();
    // Arity must match exactly, so a varargs method must receive its trailing array as a single
    // argument.
    if (parameterTypes.length != args.length) return false;
    for (int i = 0; i < parameterTypes.length; i++) {
      // A null argument matches any parameter, even a primitive one. A non-null argument must be
      // an instance of the parameter type or the exact wrapper of a primitive parameter, so an
      // Integer does not match a long parameter.
      if (args[i] != null && !parameterTypes[i].isInstance(args[i]) && !isBoxed(parameterTypes[i], args[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each primitive type accepts only its own wrapper. For example, int with an Integer gives true,
   * and int with a Short gives false.
   */
  private static boolean isBoxed(Class<?> expectedType, Object arg) {
    if (Boolean.TYPE.equals(expectedType)) return arg instanceof Boolean;
    if (Byte.TYPE.equals(expectedType)) return arg instanceof Byte;
    if (Character.TYPE.equals(expectedType)) return arg instanceof Character;
    if (Short.TYPE.equals(expectedType)) return arg instanceof Short;
    if (Integer.TYPE.equals(expectedType)) return arg instanceof Integer;
    if (Long.TYPE.equals(expectedType)) return arg instanceof Long;
    if (Float.TYPE.equals(expectedType)) return arg instanceof Float;
    if (Double.TYPE.equals(expectedType)) return arg instanceof Double;
    // No box for void
    return false;
  }

  /**
   * Any exception, including the one from a null o, is logged and turned into null. A null result
   * therefore does not tell a missing field apart from a failure or a field that holds null.
   */
  public static <T> T getFieldValue (Object o, String field) {
    try {
      return getFieldValue(o.getClass(), o, field);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(o) + "." + field + " but got:"+e.getMessage(), e);
      return null;
    }
  }

  /**
   * Reads with a null instance, so only static fields can be read. An instance field makes
   * Field.get throw, and that exception is logged as null.
   */
  public static <T> T getFieldValue(Class<?> orig, String field) {
    try {
      return getFieldValue(orig, null, field);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + orig.getName() + "." + field + " but got:"+e.getMessage(), e);
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T getFieldValue(Class<?> orig, Object o, String field) throws IllegalArgumentException, IllegalAccessException {
    // The search runs from orig upward, and the first declaration wins, so a subclass field hides
    // a same-named superclass field. A name found nowhere gives null without logging.
    for (Class<?> k=orig; k!=null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(field);
        setAccessible(f);
        return (T) f.get(o);
      } catch (NoSuchFieldException e) {
        // continue search
      }
    }
    return null;
  }

  public static void setFieldValue(Object instance, String field, Object value) {
    setFieldValue(instance, instance.getClass(), field, value);
  }

  public static void setFieldValueOrFail(Object instance, String field, Object value) throws Exception {
    setFieldValueOrFail(instance, instance.getClass(), field, value);
  }

  public static void setFieldValue(Object instance, Class<?> klass, String field, Object value) {
    try {
      setFieldValueOrFail(instance, klass, field, value);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(instance) + "." + field + " but got:" + e.getMessage(), e);
    }
  }

  /**
   * Unlike the getters, a name not found anywhere throws rather than yielding null. A value of the
   * wrong type makes Field.set throw IllegalArgumentException, which propagates to the caller.
   */
  public static void setFieldValueOrFail(Object instance, Class<?> klass, String field, Object value) throws Exception {
    if (klass == null) {
      throw new IllegalArgumentException("klass == null");
    }
    Exception exception = null;
    for (Class<?> k = klass; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(field);
        setAccessible(f);
        f.set(instance, value);
        return;
      } catch (NoSuchFieldException e) {
        exception = e;
      }
    }
    // exception is non-null here: klass is non-null, so the loop runs at least once, and it exits
    // without returning only after catching a NoSuchFieldException.
    throw exception;
  }

  /**
   * Without a security manager, setAccessible is called directly. Otherwise the call is wrapped in
   * an action passed to SecurityController.doWithoutSecurityManager, and m is final so that the
   * anonymous action can capture it.
   */
  public static void setAccessible(final AccessibleObject m) {
    if (System.getSecurityManager() == null) {
      m.setAccessible(true);
    } else {
      SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Object>() {
        public Object run() {
          m.setAccessible(true);
          return null;
        }
      });
    }
  }

  /**
   * Only klass itself is searched, not its superclasses. A missing field, a SecurityException or a
   * NoClassDefFoundError raised during the lookup all give null.
   */
  public static Field getDeclaredField(Class<?> klass, String name) {
    try {
      Field f = klass.getDeclaredField(name);
      setAccessible(f);
      return f;
    } catch (NoClassDefFoundError ex) {
      return null;
    } catch (SecurityException ex) {
      return null;
    } catch (NoSuchFieldException ex) {
      return null;
    }
  }

  /**
   * Parameter types must match exactly and only klass's own declarations are searched. A missing
   * method or a SecurityException gives null.
   */
  public static Method getDeclaredMethod(Class<?> klass, String method, Class<?>... paramTypes) {
    try {
      Method m = klass.getDeclaredMethod(method, paramTypes);
      setAccessible(m);
      return m;
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * The constructor is returned without setAccessible, so a caller must make a non-public
   * constructor accessible itself.
   */
  public static Constructor<?> getDeclaredConstructor(Class<?> klass, Class<?>...paramTypes) {
    try {
      return klass.getDeclaredConstructor(paramTypes);
    }
    catch (SecurityException e) {
      return null;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * @throws RuntimeException if none of the names were found
   */
  public static Class<?> getClassForAnyName(ClassLoader loader, String ... names) {
    // Names are tried in order and the first one the loader finds wins. Only
    // ClassNotFoundException moves on to the next name, and an empty names array throws at once.
    for (String name : names) {
      try {
        return loader.loadClass(name);
      } catch (ClassNotFoundException e) {
        // try the next name
      }
    }
    throw new RuntimeException("None of the following classes were found: "+ Arrays.asList(names));
  }

  /**
   * Copies only the fields declared by klass itself, not inherited ones. Static fields are
   * skipped, and final fields are copied only when the reloader reports klass as reloadable. Both
   * objects must be instances of klass, which rules out type mismatches in get and set.
   */
  public static void copyDeclaredFields(Class<?> klass, Object src, Object dest) {
    if (!klass.isInstance(src)) {
      throw new RuntimeException("src should be instance of klass");
    }
    if (!klass.isInstance(dest)) {
      throw new RuntimeException("dest should be instance of klass");
    }
    Field[] fields = klass.getDeclaredFields();
    for (Field f: fields) {
      if (!Modifier.isStatic(f.getModifiers()) &&
          (!Modifier.isFinal(f.getModifiers()) || ReloaderFactory.getInstance().isReloadableClass(klass))) {
        setAccessible(f);
        try {
          f.set(dest, f.get(src));
        } catch (IllegalArgumentException e) {
          throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    }

  }

}
