package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Utils, workarounds and hacks to use with Javassist.
 */
public final class JavassistUtil {

  /**
   * Has no effect beyond loading and initialising this class.
   */
  public static void init() {
    // intentionally empty
  }

  /**
   * Checks if the class pool has a class available with the given name.
   */
  public static boolean hasClass(ClassPool cp, String className) {
    try {
      // Runtime failures while loading count as absent.
      return cp.getOrNull(className) != null;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific method is declared in the given CtClass.
   */
  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass != null && ctClass.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific method is declared in the given CtClass.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] param) {
    try {
      // Every parameter name must resolve in the pool, or the answer is false.
      return ctClass.getDeclaredMethod(methodName, cp.get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific method is declared in the given class.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, String klazz, String methodName) {
    try {
      CtClass ctClass = cp.get(klazz);
      return ctClass != null && ctClass.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific method is declared in the given class.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, String klazz, String methodName, String[] param) {
    try {
      CtClass ctClass = cp.get(klazz);
      return ctClass != null && ctClass.getDeclaredMethod(methodName, cp.get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific constructor is declared in the given class.
   */
  public static boolean hasDeclaredConstructor(ClassPool cp, String klazz, String ... param) {
    try {
      CtClass ctClass = cp.get(klazz);
      return ctClass != null && ctClass.getDeclaredConstructor(cp.get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific constructor is declared in the given CtClass.
   */
  public static boolean hasDeclaredConstructor(CtClass ctClass, String ... param) {
    try {
      return ctClass != null && ctClass.getDeclaredConstructor(ctClass.getClassPool().get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Gets a specific constructor that is declared in the given class.
   */
  public static CtConstructor getDeclaredConstructor(ClassPool cp, String klazz, String ... param) {
    try {
      return getDeclaredConstructor(cp.get(klazz), param);
    } catch (NotFoundException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Gets a specific constructor that is declared in the given CtClass.
   */
  public static CtConstructor getDeclaredConstructor(CtClass ctClass, String ... param) {
    try {
      return ctClass == null ? null : ctClass.getDeclaredConstructor(ctClass.getClassPool().get(param));
    } catch (NotFoundException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Checks whether a method with the given name is available on the given CtClass.
   */
  public static boolean hasMethod(CtClass ctClass, String methodName) {
    try {
      // Unlike hasDeclaredMethod, this looks beyond the methods declared on the class itself. It
      // matches by name only.
      for (CtMethod ctMethod : ctClass.getMethods()) {
        if (methodName.equals(ctMethod.getName())) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific method is available on the given CtClass.
   */
  public static boolean hasMethod(CtClass ctClass, String methodName, String methodDesc) {
    try {
      // methodDesc is a JVM descriptor such as "(Ljava/lang/String;)V".
      return ctClass.getMethod(methodName, methodDesc) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Returns the first existing class or null.
   */
  public static CtClass getFirstExistingClass(ClassPool cp, String... classNames) {
    for (String className : classNames) {
      try {
        // Names are tried in the given order and the first that resolves is returned. Other
        // exceptions propagate.
        return cp.get(className);
      } catch (NotFoundException e) {
      }
    }
    return null;
  }

  /**
   * Returns the first existing field in class with one of the names or null.
   */
  public static CtField getFirstExistingField(CtClass ctClass, String... fieldNames) {
    if (ctClass == null) {
      return null;
    }
    for (String name : fieldNames) {
      try {
        // Only declared fields are searched, so inherited ones are not found.
        return ctClass.getDeclaredField(name);
      } catch (NotFoundException e) {
      }
    }
    return null;
  }

  /**
   * Returns the first existing method in class with one of the names or null.
   */
  public static CtMethod getFirstExistingMethod(CtClass ctClass, String... methodNames) {
    if (ctClass == null) {
      return null;
    }
    for (String name : methodNames) {
      try {
        return ctClass.getDeclaredMethod(name);
      } catch (NotFoundException e) {
      }
    }
    return null;
  }

  /**
   * Returns the given method if not null, otherwise looks up the declared method with the given parameters.
   */
  public static CtMethod getFirstExistingMethod(CtMethod first, ClassPool cp, CtClass ctClass, String methodName,
      Class<?> ... param)
  {
    if (first == null) {
      try {
        String[] classNames = new String[param.length];
        for (int i = 0; i < classNames.length; i++) {
          classNames[i] = param[i].getName();
        }
        // Class names are converted to strings and null is passed, so the String overload always
        // performs the lookup.
        return getFirstExistingMethod(null, cp, ctClass, methodName, classNames);
      } catch (Exception e) {
      }
    }
    return first;
  }

  /**
   * Returns the given method if not null, otherwise looks up the declared method with the given parameters.
   */
  public static CtMethod getFirstExistingMethod(CtMethod first, ClassPool cp, CtClass ctClass, String methodName,
      String... param)
  {
    if (first == null) {
      try {
        // Any exception, including a null ctClass, yields the given first, which is null here.
        return ctClass.getDeclaredMethod(methodName, cp.get(param));
      } catch (Exception e) {
      }
    }
    return first;
  }

  /**
   * Checks whether a specific field is declared in the given CtClass.
   */
  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    try {
      // this can throw other exceptions.
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether a specific field is declared in the given class.
   */
  public static boolean hasDeclaredField(ClassPool cp, String klazz, String fieldName) {
    try {
      CtClass ctClass = cp.get(klazz);
      return ctClass != null && ctClass.getDeclaredField(fieldName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Unlike the has* checks, runtime exceptions such as a null ctClass propagate.
   */
  public static CtField getDeclaredField(CtClass ctClass, String fieldName) {
    try {
      return ctClass.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Checks whether a specific method exists on the given field name.
   */
  public static boolean hasMethodOnField(CtClass ctClass, String fieldName, String methodName,
                                         String ... paramClasses) {
    try {
      CtField field = ctClass.getField(fieldName);
      // getField also finds inherited fields. The method must be declared on the field's own type.
      return field.getType().getDeclaredMethod(methodName, ctClass.getClassPool().get(paramClasses)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks whether this or some superclass implements a specific interface
   */
  public static boolean implementsInterface(CtClass ctClass, String ifaceName) throws NotFoundException {
    try {
      CtClass[] ifaces = ctClass.getInterfaces();
      for (CtClass iface : ifaces) {
        // Recurses into super-interfaces as well as superclasses. The walk stops before
        // java.lang.Object.
        if (iface.getName().equals(ifaceName) || implementsInterface(iface, ifaceName)) {
          return true;
        }
      }
      CtClass superclass = ctClass.getSuperclass();
      return superclass != null && !superclass.getName().equals(Object.class.getName())
                                && implementsInterface(superclass, ifaceName);
    } catch (RuntimeException e) {
      // Runtime failures are logged and count as not implemented. NotFoundException still reaches
      // the caller.
      LoggerFactory.getLogger("Javassit").warn("Checking {} failed with: {}", ctClass.getName(), e.getMessage());
      return false;
    }
  }

  /**
   * Gets a specific method declared in the given CtClass or null if none is found.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String ... paramClasses) {
    // Only NotFoundException is mapped to null. A parameter name that cannot be resolved also
    // gives null.
    try {
      return ctClass.getDeclaredMethod(methodName, ctClass.getClassPool().get(paramClasses));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Gets a specific method declared in the given CtClass. Throws {@link NotFoundException} if not found
   */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String methodName, String descriptorPrefix)
      throws NotFoundException {
    // Matches by prefix of the descriptor, so "(Ljava/lang/String;)" accepts any return type. The
    // first match in declaration order wins.
    for (CtMethod m : ctClass.getDeclaredMethods(methodName)) {
      if (m.getSignature().startsWith(descriptorPrefix)) {
        return m;
      }
    }
    throw new NotFoundException(methodName);
  }

  /**
   * Gets a specific method declared in the given CtClass or null if none is found.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Gets a specific method declared in the given CtClass or null if none is found.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, Class<?> ... paramClasses) {
    String[] params = new String[paramClasses.length];
    for (int i = 0; i < paramClasses.length; i++) {
      params[i] = paramClasses[i].getName();
    }
    return getDeclaredMethod(ctClass, methodName, params);
  }

  /**
   * Simple method call editor that accepts the original method name of method to intercept, and the String
   * to be sent to replace(..).
   */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String replaceStatement;

    public MethodCallReplaceEditor(String methodName, String replaceStatement) {
      this.methodName = methodName;
      this.replaceStatement = replaceStatement;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      // Every call with this name is replaced, whatever its declaring class or signature. Zero
      // matches is not an error here.
      if (m.getMethodName().equals(methodName)) {
        m.replace(replaceStatement);
      }
    }
  }

  /**
   * Editor that checks that it replaces the expected number of method calls.
   */
  private static class ValidatingMethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String replaceStatement;
    private final int expectedMatchCount;
    private int matchCount = 0;

    public ValidatingMethodCallReplaceEditor(String methodName, String replaceStatement, int expectedMatchCount) {
      this.methodName = methodName;
      this.replaceStatement = replaceStatement;
      this.expectedMatchCount = expectedMatchCount;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        matchCount++;
        m.replace(replaceStatement);
      }
    }

    @Override
    public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
      // The body is fully visited before the count is checked. A mismatch throws
      // CannotCompileException, which ends the instrumentation. The count is kept across doit
      // calls on the same instance.
      boolean result = super.doit(clazz, minfo);
      if (matchCount != expectedMatchCount) {
        throw new CannotCompileException(
            "Expected " + expectedMatchCount + " method calls to " + methodName + " in " + clazz.getName() + "#" + minfo + ", " +
                "found " + matchCount);
      }
      return result;
    }
  }

  /**
   * Replace method call and validate that exactly one method (the called method) call was replaced.
   *
   * @param methodName called method name
   * @param replaceStatement source to replace the call with
   */
  public static ExprEditor strictMethodCallReplacer(String methodName, String replaceStatement) {
    // Exactly one matching call is required, so a body with zero or two calls of that name fails.
    return new ValidatingMethodCallReplaceEditor(methodName, replaceStatement, 1);
  }

  /**
   * Checks if a method with the given name is visible from the given class.
   */
  public static boolean isMethodVisible(CtClass caller, String name) {
    // Walks from the caller up through its superclasses. A private method counts only when
    // declared on the caller itself. Overloads are ignored because lookup is by name only.
    CtClass declaring = caller;
    while (declaring != null) {
      try {
        int modifiers = declaring.getDeclaredMethod(name).getModifiers();
        if (declaring == caller || !Modifier.isPrivate(modifiers)) return true;
      }
      catch (NotFoundException e) {}
      try {
        declaring = declaring.getSuperclass();
      }
      catch (NotFoundException e) {
        return false;
      }
    } return false;
  }

  /**
   * Checks if a field is visible from a class. Private fields of superclasses are regarded as invisible, all
   * other fields as visible.
   */
  public static boolean isFieldVisible(CtClass user, String name) {
    // Same walk as isMethodVisible, applied to fields.
    CtClass declaring = user;

    while (declaring != null) {
      try {
        int modifiers = declaring.getDeclaredField(name).getModifiers();
        if (declaring == user || !Modifier.isPrivate(modifiers)) return true;
      } catch (NotFoundException e) {}
      try { declaring = declaring.getSuperclass(); }
      catch (NotFoundException e) { return false; }
    }

    return false;
  }

  /**
   * Remove the final flag from a field
   */
  public static void removeFinalModifer(CtClass ctClass, String field) {
    try {
      CtField f = ctClass.getDeclaredField(field);
      // A missing field is ignored silently. Only the final bit is cleared.
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
    } catch (NotFoundException e) {
    }
  }

  /**
   * Make a field public doing e.g. instrumentations easier.
   */
  public static void makeFieldPublic(CtClass ctClass, String field) {
    try {
      CtField f = ctClass.getDeclaredField(field);
      f.setModifiers(Modifier.setPublic(f.getModifiers()));
    } catch (NotFoundException e) {
    }
  }

  /**
   * Marks the method as synthetic.
   */
  public static void makeMethodSynthetic(CtMethod method) {
    // OR-ing the class-file synthetic flag keeps all other modifiers.
    method.setModifiers(method.getModifiers() | AccessFlag.SYNTHETIC);
  }

  /**
   * Creates and initializes a local variable from one of the parameters of the method.
   *
   * @param ctMethod
   *            method where the local variable will be created
   * @param param
   *            number of the parameter (positive, starting with 1)
   * @param name
   *            local variable name
   */
  public static void addLocalForParameter(CtMethod ctMethod, int param, String name) throws NotFoundException,
      CannotCompileException
  {
    // param is 1-based to match Javassist's $1, $2 and so on. 0 or a value above the parameter
    // count throws ArrayIndexOutOfBoundsException.
    CtClass type = ctMethod.getParameterTypes()[param - 1];
    // The local must exist before insertBefore compiles code that assigns it.
    ctMethod.addLocalVariable(name, type);
    ctMethod.insertBefore(name + " = $" + param + ";");
  }

  /**
   * Creates and initializes a local variable from one of the parameters of the method.
   *
   * @param ctMethod
   *            method where the local variable will be created
   * @param paramClass
   *            class name of the parameter
   * @param name
   *            local variable name
   */
  public static void addLocalForParameter(CtMethod ctMethod, String paramClass, String name)
      throws NotFoundException, CannotCompileException {

    for (int i = 0; i < ctMethod.getParameterTypes().length; i++) {
      CtClass type = ctMethod.getParameterTypes()[i];
      // The first parameter whose type name matches exactly wins. Names use Javassist form, e.g.
      // "java.lang.String" or "int[]".
      if (paramClass.equals(type.getName())) {
        addLocalForParameter(ctMethod, i + 1, name);
        return;
      }
    }
    throw new NotFoundException("Param from class '" + paramClass + "'not found:");
  }

  /**
   * Wraps the method body with a stop watch when the logger is enabled.
   *
   * @param method
   *            what to instrument.
   * @param logPrefix
   *            for usage with LoggerFactory
   * @param stopWatchId
   *            id of the created stop watch
   */
  public static void createMethodStopWatch(CtMethod method, String logPrefix, String stopWatchId)
      throws CannotCompileException, NotFoundException
  {
    // With the logger disabled the class is left untouched. A null method is tolerated only here.
    if (!LoggerFactory.getLogger(logPrefix).isEnabled() || method == null) {
      return;
    }

    CtClass ctClass = method.getDeclaringClass();
    // Calling this twice for one method would add a second "__" copy with the same signature,
    // which addMethod rejects.
    String methodName = "__" + method.getName();
    CtMethod newMethod = CtNewMethod.copy(method, methodName, ctClass, null);

    // The copy should be private, keeping the other modifiers of the original.
    newMethod.setModifiers((newMethod.getModifiers() & ~(Modifier.PUBLIC | Modifier.PROTECTED))
                           | Modifier.PRIVATE);

    // add copy to the class.
    ctClass.addMethod(newMethod);

    CtClass returnType = method.getReturnType();
    // Void methods must not return the call's result, so the return keyword is left out.
    String returnLine = CtClass.voidType.equals(returnType) ? "" : "return";

    // NB! wrong source will cause compile errors.
    String source =
    // begins the block
    "{ "
    // prepare stopwatch
    + " org.zeroturnaround.javarebel.StopWatch jrStopWatch =" +
      "       org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + logPrefix + "\")" +
      ".createStopWatch(\"" + stopWatchId + "\");"
    // begin try
    + "  try {"
    // call the original method.
    + "   " + returnLine + " " + methodName + "($$); " + " } finally { "
    // measure the time
    + "   jrStopWatch.stop(); "
    // close try
    + " }"
    // ends the block
    + "}";

    // The copy must be added before this, because the new body calls it by name. $$ forwards all
    // arguments, and stop() sits in finally so timing is recorded even when the original throws.
    method.setBody(source);
  }

  /**
   * Checks whether this method body contains specific method call.
   */
  public static boolean callsMethod(CtMethod ctMethod, final String calledMethodName) throws CannotCompileException {
    // A one-element array lets the anonymous editor set the result from inside.
    final boolean[] found = new boolean[] { false };
    ctMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by method name only, whatever the owner class or overload.
        if (m.getMethodName().equals(calledMethodName)) {
          found[0] = true;
        }
      }
    });
    return found[0];
  }

  /**
   * Imports the packages of the classes referenced by the given class.
   */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    // collect the already imported packages.
    Set<String> allPackages = new HashSet<String>();
    Iterator<String> it = cp.getImportedPackages();
    while (it.hasNext()) {
      allPackages.add(it.next());
    }
    // skip the default package.
    allPackages.add(null);
    allPackages.add("");

    // import the packages of all classes referenced by the target class
    for (String referencedClass : ctClass.getRefClasses()) {
      // skip java.* packages.
      if (referencedClass.startsWith("java.")) {
        continue;
      }
      int lastDot = referencedClass.lastIndexOf('.');
      if (lastDot == -1) {
        continue;
      }
      String packageName = referencedClass.substring(0, lastDot);
      // add returns true only for a new package, so each package is imported once per call.
      if (allPackages.add(packageName)) {
        cp.importPackage(packageName);
      }
    }
  }

  /**
   * imports used packages for parameter, return and exception types of constructor's or method's
   */
  public static void importSignatureUsedPackage(ClassPool cp, CtBehavior ctTarget) throws NotFoundException {
    // collect the already imported packages.
    Set<String> allPackages = new HashSet<String>();
    Iterator<String> it = cp.getImportedPackages();
    while (it.hasNext()) {
      allPackages.add(it.next());
    }
    // skip the default package.
    allPackages.add(null);
    allPackages.add("");

    // import the packages of the parameter types
    for (CtClass referencedClass : ctTarget.getParameterTypes()) {
      // getPackageName gives null for primitives and default-package types, and the seeded null
      // stops them being imported. Unlike importUsedPackage, java.* packages are imported here.
      if (allPackages.add(referencedClass.getPackageName())) {
        cp.importPackage(referencedClass.getPackageName());
      }
    }
    // Constructors have no return type, so only methods contribute one.
    if (ctTarget instanceof CtMethod && allPackages.add(((CtMethod) ctTarget).getReturnType().getPackageName())) {
      cp.importPackage(((CtMethod) ctTarget).getReturnType().getPackageName());
    }
    for (CtClass exceptionType : ctTarget.getExceptionTypes()) {
      String exceptionName = exceptionType.getPackageName();
      if (allPackages.add(exceptionName)) {
        cp.importPackage(exceptionName);
      }
    }
  }

  public static String getReturnTypeFromSignature(String signature) {
    // Expects an object return type. For "(I)Ljava/lang/String;" the last ")L" is at 2, so the
    // substring from 4 to before ';' is "java/lang/String", which becomes "java.lang.String".
    int index = signature.lastIndexOf(")L");
    return signature.substring(index + 2, signature.length() - 1).replace('/', '.');
  }

  public static List<String> getArgumentTypes(String methodDescriptor) {
    List<String> argumentTypes = new ArrayList<String>();
    // Parses a JVM method descriptor that must start with '(' and contain ')', or charAt throws
    // StringIndexOutOfBoundsException. Offset 1 skips the '('. For "(I[Ljava/lang/String;J)V" the
    // result is "I", "[Ljava/lang/String;", "J", each kept in descriptor form with slashes.
    int currentOffset = 1;
    int currentArgumentTypeOffset;

    while (methodDescriptor.charAt(currentOffset) != ')') {
      currentArgumentTypeOffset = currentOffset;
      // Array dimensions stay part of the same entry, so "[[I" is returned as one element.
      while (methodDescriptor.charAt(currentOffset) == '[') {
        ++currentOffset;
      }
      if (methodDescriptor.charAt(currentOffset++) == 'L') {
        // skip the argument descriptor content
        int semiColumnOffset = methodDescriptor.indexOf(';', currentOffset);
        // If no ';' follows, indexOf gives -1 and the max keeps the offset just past the 'L'
        // instead of jumping back to 0.
        currentOffset = Math.max(currentOffset, semiColumnOffset + 1);
      }
      argumentTypes.add(methodDescriptor.substring(currentArgumentTypeOffset, currentOffset));
    }
    return argumentTypes;
  }
}
