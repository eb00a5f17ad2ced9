/*
 * Rewrites a servlet context implementation class with Javassist so that its getResource,
 * getResourceAsStream, getResourcePaths and getRealPath methods first ask the servlet integration
 * about the requested path. Each patched method gets the same guard at its start. When the
 * receiver is a RebelServletContext and the integration reports the path as replaced, the
 * integration's answer is returned and the original body is skipped. Otherwise the original body
 * runs unchanged. A method the class does not declare itself is skipped without affecting the
 * others.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BaseServletContextImplClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source uses unqualified names such as RebelServletContext and
    // ServletIntegrationFactory, which resolve only through this import.
    cp.importPackage("org.zeroturnaround.javarebel");

    // All four lookups match only the overload taking a single String, so overloads with other
    // parameter lists stay unpatched.
    CtClass[] param = cp.get(new String[]{String.class.getName()});
    // Some servers omit some methods.
    try {
      // getDeclaredMethod ignores inherited methods, and a missing one throws NotFoundException,
      // which is swallowed so the remaining three patches still run.
      CtBehavior cb = ctClass.getDeclaredMethod("getResource", param);
      // $0 is the servlet context instance and $1 the path argument; the instanceof check lets the
      // guard compile and run on contexts that are not RebelServletContext, which fall through to
      // the original code.
      cb.insertBefore(
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext servletContext = (RebelServletContext) $0;" +
        "    if (integration.isResourceReplaced(servletContext, $1))" +
        "      return integration.getResource(servletContext, $1);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ignored) {
    }
    try {
      CtBehavior cb = ctClass.getDeclaredMethod("getResourceAsStream", param);
      cb.insertBefore(
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext servletContext = (RebelServletContext) $0;" +
        "    if (integration.isResourceReplaced(servletContext, $1))" +
        "      return integration.getResourceAsStream(servletContext, $1);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ignored) {
    }
    try {
      CtBehavior cb = ctClass.getDeclaredMethod("getResourcePaths", param);
      cb.insertBefore(
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext servletContext = (RebelServletContext) $0;" +
        "    if (integration.isResourceReplaced(servletContext, $1))" +
        "      return integration.getResourcePaths(servletContext, $1);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ignored) {
    }
    try {
      CtBehavior cb = ctClass.getDeclaredMethod("getRealPath", param);
      cb.insertBefore(
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext servletContext = (RebelServletContext) $0;" +
        "    if (integration.isResourceReplaced(servletContext, $1))" +
        "      return integration.getRealPath(servletContext, $1);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ignored) {
    }
  }
}
