/*
 * Fluent helpers for editing classes with the bundled Javassist. DirectProcessor applies each edit
 * immediately to a given CtClass. Each call returns the processor to continue with, and a failed
 * skipIfNo check switches the chain to a shared no-op processor, so every later call in that chain
 * does nothing. DelayedProcessor only records imports, interfaces and methods, then replays them
 * through a DirectProcessor in process(), in the order imports, interfaces, methods.
 * replaceMethodCall builds an ExprEditor to pass to instrument or instrumentAll.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public abstract class CBPs {
  /**
   * Returns a new recorder that already holds one interface; further edits are chained onto it.
   */
  public static DelayedProcessor implement(String intfName) {
    return new DelayedProcessor().addInterface(intfName);
  }

  public static DelayedProcessor implement(Class<?> intf) {
    return new DelayedProcessor().addInterface(intf);
  }

  public static DirectProcessor process(final ClassPool cp, final CtClass ctClass) {
    return new DirectProcessorImpl(cp, ctClass);
  }

  /**
   * Matches on the method name only, so every call with that name is replaced with src, whatever
   * its receiver type or overload.
   */
  public static ExprEditor replaceMethodCall(final String methodName, final String src) {
    return new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals(methodName)) {
          m.replace(src);
        }
      }
    };
  }

  /**
   * Edits the given CtClass in place; every method returns this, except that a failed skip check
   * returns the no-op processor.
   */
  private static class DirectProcessorImpl implements DirectProcessor {
    private ClassPool cp;
    private CtClass ctClass;

    DirectProcessorImpl(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    @Override
    public DirectProcessor skipIfNoField(String fieldName) {
      try {
        ctClass.getDeclaredField(fieldName);
        return this;
      } catch (NotFoundException e) {
        return NopDirectProcessor.INSTANCE;
      }
    }

    @Override
    public DirectProcessor skipIfNoMethod(String methodName) {
      try {
        ctClass.getDeclaredMethod(methodName);
        return this;
      } catch (NotFoundException e) {
        return NopDirectProcessor.INSTANCE;
      }
    }

    @Override
    public DirectProcessor skipIfNoClass(String className) {
      // getOrNull reports a missing class as null instead of throwing, so there is no catch here.
      if (cp.getOrNull(className) == null) {
        return NopDirectProcessor.INSTANCE;
      }
      return this;
    }

    /**
     * The import is recorded on the ClassPool, not the class, so it also applies to later source
     * compiled with the same pool.
     */
    public DirectProcessor importPackage(String pkg) {
      cp.importPackage(pkg);
      return this;
    }

    public DirectProcessor addInterface(String intfName) throws NotFoundException {
      ctClass.addInterface(cp.get(intfName));
      return this;
    }

    public DirectProcessor addInterface(Class<?> intf) throws NotFoundException {
      ctClass.addInterface(cp.get(intf.getName()));
      return this;
    }

    /**
     * The method source is compiled against ctClass; invalid source throws CannotCompileException
     * and leaves the class unchanged.
     */
    public DirectProcessor addMethod(String method) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(method, ctClass));
      return this;
    }

    /**
     * Declares the local in the named method and assigns initExpr at its start, so later code
     * inserted into that method can read the variable. If the name is overloaded, only the first
     * declared method found gets the local.
     */
    public DirectProcessor addLocalVariableTo(String methodName, Class<?> variableClass, String variableName, String initExpr) throws CannotCompileException, NotFoundException {
      CtMethod declaredMethod = ctClass.getDeclaredMethod(methodName);
      declaredMethod.addLocalVariable(variableName, cp.get(variableClass.getName()));
      declaredMethod.insertBefore(variableName + " = " + initExpr + ";");

      return this;
    }

    /**
     * makeClassInitializer creates a static initializer if the class has none, so src runs at the
     * end of class initialization in either case.
     */
    public DirectProcessor insertAfterClinit(String src) throws CannotCompileException {
      ctClass.makeClassInitializer().insertAfter(src);
      return this;
    }

    /**
     * Only constructors that call super are edited, so src runs once per object even when
     * constructors delegate. With Foo() { this(0); } and Foo(int) { super(); }, only Foo(int) is
     * changed, and new Foo() runs src once.
     */
    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
        if (ctor.callsSuper()) {
          ctor.insertAfter(src);
        }
      }
      return this;
    }

    public DirectProcessor instrument(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException {
      ctClass.getDeclaredMethod(methodName).instrument(exprEditor);
      return this;
    }

    /**
     * Edits every declared overload with this name, whereas instrument edits only the first one
     * found.
     */
    public DirectProcessor instrumentAll(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException {
      for (CtMethod method : ctClass.getDeclaredMethods(methodName)) {
        method.instrument(exprEditor);
      }
      return this;
    }

    /**
     * Adds the class's fully qualified name to the pool's imports, so later source can use its
     * simple name.
     */
    public DirectProcessor importClass(Class<?> klass) {
      cp.importPackage(klass.getName());
      return this;
    }

    public DirectProcessor addField(String field) throws CannotCompileException {
      ctClass.addField(CtField.make(field, ctClass));
      return this;
    }

    /**
     * Clears only the FINAL bit, so private final becomes private. A missing field is ignored and
     * the chain continues, unlike skipIfNoField.
     */
    public DirectProcessor removeFinalFromField(String field) {
      try {
        CtField declaredField = ctClass.getDeclaredField(field);
        declaredField.setModifiers(declaredField.getModifiers() & ~Modifier.FINAL);
        return this;
      } catch (NotFoundException e) {
        return this;
      }
    }

    /**
     * loggerName is placed inside a Java string literal as is, so it must not contain a double
     * quote or a backslash.
     */
    public DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException {
      return addField(
        "private final static org.zeroturnaround.javarebel.Logger " + fieldName + " = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + loggerName + "\");");
    }

    /**
     * Without parameter types this edits the first declared method with the name; use the overload
     * with paramTypes to target one signature.
     */
    public DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      ctClass.getDeclaredMethod(methodName).insertBefore(src);
      return this;
    }

    public DirectProcessor insertBefore(String methodName, CtClass[] paramTypes, String src) throws NotFoundException, CannotCompileException {
      ctClass.getDeclaredMethod(methodName, paramTypes).insertBefore(src);
      return this;
    }

    public DirectProcessor insertAfter(String methodName, String src) throws NotFoundException, CannotCompileException {
      ctClass.getDeclaredMethod(methodName).insertAfter(src);
      return this;
    }

    /**
     * Uses the same constructor selection as insertAfterLeafCtors. insertBeforeBody places src
     * after the super(...) call and before the rest of the body.
     */
    public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
        if (ctor.callsSuper()) {
          ctor.insertBeforeBody(src);
        }
      }
      return this;
    }
  }

  /**
   * One instance can process many classes. Its lists are filled while it is configured and are
   * never cleared, so every processed class receives the full recorded set.
   */
  public static class DelayedProcessor extends JavassistClassBytecodeProcessor {
    private List<String> intfs = new ArrayList<String>();
    private List<String> imports = new ArrayList<String>();
    private List<String> methods = new ArrayList<String>();

    public DelayedProcessor importPackage(String pkg) {
      imports.add(pkg);
      return this;
    }

    public DelayedProcessor addInterface(String intfName) {
      intfs.add(intfName);
      return this;
    }

    public DelayedProcessor addInterface(Class<?> intf) {
      intfs.add(intf.getName());
      return this;
    }

    public DelayedProcessor addMethod(String method) {
      methods.add(method);
      return this;
    }

    public DelayedProcessor withMethod(String method) {
      return addMethod(method);
    }

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      DirectProcessor processor = CBPs.process(cp, ctClass);
      for (String anImport : imports) {
        processor = processor.importPackage(anImport);
      }
      for (String intf : intfs) {
        processor = processor.addInterface(intf);
      }
      for (String method : methods) {
        processor = processor.addMethod(method);
      }
    }
  }

  /**
   * Callers must keep using the returned processor, because a skip check may return a different,
   * no-op one.
   */
  public interface DirectProcessor {
    /**
     * If the class does not have given field, the rest of the processing chain stops.
     */
    DirectProcessor skipIfNoField(String fieldName);

    /**
     * If the class does not have given method, the rest of the processing chain stops.
     */
    DirectProcessor skipIfNoMethod(String methodName);

    /**
     * If the class pool does not have given class, the rest of the processing chain stops.
     */
    DirectProcessor skipIfNoClass(String className);

    DirectProcessor importPackage(String pkg);

    DirectProcessor importClass(Class<?> klass);

    DirectProcessor addInterface(String intfName) throws NotFoundException;

    DirectProcessor addInterface(Class<?> intf) throws NotFoundException;

    DirectProcessor addField(String field) throws CannotCompileException;

    DirectProcessor removeFinalFromField(String field) throws CannotCompileException;

    DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException;

    DirectProcessor addMethod(String method) throws CannotCompileException;

    DirectProcessor addLocalVariableTo(String methodName, Class<?> variableClass, String variableName, String initExpr) throws CannotCompileException, NotFoundException;

    DirectProcessor insertAfterClinit(String src) throws CannotCompileException;

    DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException;

    DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException;

    DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException;

    DirectProcessor insertBefore(String methodName, CtClass[] paramTypes, String src)
      throws NotFoundException, CannotCompileException;

    DirectProcessor insertAfter(String methodName, String src) throws NotFoundException, CannotCompileException;

    DirectProcessor instrument(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException;

    DirectProcessor instrumentAll(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException;
  }

  /**
   * Stateless shared instance whose every method ignores its arguments, returns itself and throws
   * nothing, so a chain after a failed skip check runs to its end without editing anything.
   */
  private static class NopDirectProcessor implements DirectProcessor {

    static final NopDirectProcessor INSTANCE = new NopDirectProcessor();

    @Override
    public DirectProcessor skipIfNoField(String fieldName) {
      return this;
    }

    @Override
    public DirectProcessor skipIfNoMethod(String methodName) {
      return this;
    }

    @Override
    public DirectProcessor skipIfNoClass(String className) {
      return this;
    }

    @Override
    public DirectProcessor importPackage(String pkg) {
      return this;
    }

    @Override
    public DirectProcessor importClass(Class<?> klass) {
      return this;
    }

    @Override
    public DirectProcessor addInterface(String intfName) throws NotFoundException {
      return this;
    }

    @Override
    public DirectProcessor addInterface(Class<?> intf) throws NotFoundException {
      return this;
    }

    @Override
    public DirectProcessor addField(String field) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor removeFinalFromField(String field) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor addLoggerField(String fieldName, String loggerName) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor addMethod(String method) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor addLocalVariableTo(String methodName, Class<?> variableClass, String variableName, String initExpr) throws CannotCompileException, NotFoundException {
      return this;
    }

    @Override
    public DirectProcessor insertAfterClinit(String src) {
      return this;
    }

    @Override
    public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor insertBefore(String methodName, CtClass[] paramTypes, String src)
      throws NotFoundException, CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor insertAfter(String methodName, String src) throws NotFoundException, CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor instrument(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException {
      return this;
    }

    @Override
    public DirectProcessor instrumentAll(String methodName, ExprEditor exprEditor) throws NotFoundException, CannotCompileException {
      return this;
    }
  }
}
