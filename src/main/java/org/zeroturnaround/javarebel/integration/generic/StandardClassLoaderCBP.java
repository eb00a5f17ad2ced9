/*
 * Patches a class loader class with Javassist so it cooperates with the reloading integration.
 * Constructors register the loader with IntegrationFactory, using a
 * FindResourceClassResourceSource built on the same loader. findClass first returns an already
 * loaded class, then a reloadable one. findResource and findResources return the integration's
 * results for replaced names. Each lookup patch silently skips a method the class does not
 * declare.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // The two imports above must come first, because the injected source uses unqualified names
    // from both packages.
    patchConstructors(ctClass);
    patchFindClass(cp, ctClass);
    patchFindResource(cp, ctClass);
    patchFindResources(cp, ctClass);
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] constructor = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructor.length; i++) {
      // callsSuper is false for constructors that delegate via this(...), so registration runs
      // once per instance even when constructors chain.
      if (constructor[i].callsSuper()) {
        // insertAfter runs after the constructor body completes normally, so the loader is fully
        // initialised before it is registered.
        constructor[i]
          .insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      }
    }
  }

  /**
   * Protected, unlike the other patch steps, so subclasses can replace how findClass is patched.
   */
  protected void patchFindClass(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException {
    try {
      CtMethod findClassMethod = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName() }));
      // The findLoadedClass check comes first so a class already defined by this loader is
      // returned instead of being resolved again. The original body runs only when both lookups
      // return null.
      findClassMethod.insertBefore("{"
        + "  Class result = findLoadedClass($1);"
        + "  if (result != null)"
        + "    return result;"
        + "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);"
        + "  if (result != null)"
        + "   return result;"
        + "}");
    } catch (NotFoundException e) {
      // class loader doesn't have findClass-method.
    }
  }

  private void patchFindResource(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtClass[] params = cp.get(new String[] {String.class.getName()});
      CtMethod method = ctClass.getDeclaredMethod("findResource", params);
      // If the name is not replaced, control falls through to the loader's own findResource body.
      method.insertBefore(
        "Integration integration = IntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, $1)) {" +
        "  return integration.findResource($0, $1);" +
        "}");
    } catch (NotFoundException e) {
      // class loader doesn't have findResource-method.
    }
  }

  private void patchFindResources(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtClass[] params = cp.get(new String[] {String.class.getName()});
      CtMethod method = ctClass.getDeclaredMethod("findResources", params);
      // Same guard as findResource, returning the integration's enumeration for replaced names.
      method.insertBefore(
        "Integration integration = IntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, $1)) {" +
        "  return integration.findResources($0, $1);" +
        "}");
    } catch (NotFoundException e) {
      // class loader doesn't have findResources-method.
    }
  }
}
