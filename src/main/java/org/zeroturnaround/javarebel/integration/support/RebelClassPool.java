package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Per-call pool with filtered lookups: names that fail the processor's checks are reported as not
 * found instead of being searched.
 */
class RebelClassPool extends ClassPool {

  private static final Logger log = LoggerFactory.getLogger("SDK-CBP");

  private final JavassistClassBytecodeProcessor processor;
  private final String classname;
  private final boolean processingClassInDefaultPkg;

  public RebelClassPool(ClassPool systemClassPool, JavassistClassBytecodeProcessor processor, String classname) {
    super(systemClassPool);
    // Look up classes in this pool's own class path before the parent pool
    childFirstLookup = true;

    this.processor = processor;
    this.classname = classname;
    this.processingClassInDefaultPkg = isClassInDefaultPackage(classname);
  }

  public static void init() {
    // forces initialization of RebelClassPool
  }

  @Override
  public CtClass get(String name) throws NotFoundException {
    String checked = name;
    // A descriptor like "[Ljava/util/List;" becomes "java.util.List[]". The loop below then
    // reduces it to "java.util.List".
    if (checked.charAt(0) == '[') { // process array descriptors like [Ljava/util/List;
      checked = Descriptor.toClassName(checked);
    }

    // Prune out the `[]` suffixes, example `Object[][]` -> `Object`
    while (checked.endsWith("[]")) {
      checked = checked.substring(0, checked.lastIndexOf('['));
    }

    // The processed class and primitives bypass every filter.
    if (classname.equals(checked) || processor.acceptPathAsPrimitive(checked)) {
      return super.get(name);
    }

    if (!processor.acceptPathAsClass(checked)) {
      throw new NotFoundException(name);
    }

    if (isClassInDefaultPackage(checked)) {
      // Check if we can get the full class name
      if (processor.getImplicitClassNames() != null) {
        // The implicit-name map is keyed by the element name, so "Foo[]" is looked up as "Foo".
        CtClass result = tryLoadFromImplicitImports(name, checked);
        if (result != null) {
          return result;
        }
      }

      // Default package classes are only looked up when the processed class is in the default package too
      if (!processingClassInDefaultPkg) {
        throw new NotFoundException(name);
      }
    }

    return super.get(name);
  }

  private CtClass tryLoadFromImplicitImports(String name, String checked) throws NotFoundException {
    String fullClassName = processor.getImplicitClassNames().get(checked);
    if (fullClassName != null) {
      // Keeps the requested array dimensions, so "Foo[]" gives "pkg.Foo[]".
      String dims = (name.charAt(0) == '[' ? Descriptor.toClassName(name) : name).substring(checked.length());
      return super.get(fullClassName + dims);
    }
    log.trace("Did not find package for {} from {}", checked, name);
    return null;
  }

  public void clearCache() {
    // Drops every cached CtClass of this pool.
    classes.clear();
  }

  private boolean isClassInDefaultPackage(String classname) {
    return classname.lastIndexOf('.') == -1;
  }
}
