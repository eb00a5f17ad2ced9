/*
 * Patches a class's bytecode with Javassist on behalf of a subclass. Each process call builds a
 * fresh RebelClassPool whose parent is one shared static system pool. The pool resolves names
 * from, in order, a trace-only logging path, the incoming bytes themselves, a path over the
 * defining loader and a restricted class path, the last two skipping java.* names. The subclass
 * then edits the CtClass, newly added interfaces are appended to the generic signature, and the
 * new bytes are returned. Most failures are logged and yield the original bytes, sometimes with a
 * background error report, and the pool cache is cleared after every call.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("SDK-CBP");

  /**
   * Name of the marker field added to patched classes; its constant value is a comma-separated
   * list of processor class names.
   */
  private static final String FIELD = "_jr$$jrAlreadyPatched";

  /**
   * Simple-name to fully qualified name map that RebelClassPool consults for dotless names; while
   * null, that lookup is skipped.
   */
  private Map<String, String> implicitClassNames = null;

  /**
   * Set only by withDuplicatePatchingProtection; while false, no marker field is read or added.
   */
  private boolean avoidDuplicatePatching = false;

  static {
    // The init method is empty; calling it makes the JVM initialize RebelClassPool while this
    // class initializes.
    RebelClassPool.init();
  }

  public byte[] process(ClassLoader cl, String name, byte[] bytecode) {
    // A null or empty name is never patched: the original bytes come back after a warning.
    if (name == null || name.length() == 0) {
      log.warn("skipping CBP because classname is empty; classloader: " + MiscUtil.identityToString(cl));
      return bytecode;
    }

    // Javassist pools use dotted names, so "a/b/C" becomes "a.b.C".
    String classname = name.replace('/', '.');
    // Built outside the try, so a failure here propagates and the finally block never runs.
    RebelClassPool cp = buildClassPool(cl, classname, bytecode);

    StopWatch sw = log.createStopWatch("JavassistClassBytecodeProcessor");
    try {
      return process(cp, cl, classname, bytecode);
    }
    catch (Throwable e) {
      // Only ClassCircularityError and LinkageError subclasses whose class name starts with
      // "com.zeroturnaround." escape. Every other throwable is logged with a bytecode dump and
      // swallowed.
      if ((e instanceof LinkageError && e.getClass().getName().startsWith("com.zeroturnaround."))
          || e instanceof ClassCircularityError) {
        throw (Error)e;
      }
      log.errorEcho("Class '" + classname + "' could not be processed by " + MiscUtil.identityToString(this), e);
      log.error(name, "DUMP", bytecode);

      String myName = getClass().getName();
      // Both branches return the unmodified bytecode; only processors whose class name is in
      // org.zeroturnaround. or com.zeroturnaround. also report the failure.
      if (!myName.startsWith("org.zeroturnaround.") && !myName.startsWith("com.zeroturnaround.")) {
        return bytecode;
      } else {
        reportCBPFailure(e, cl, classname);
        return bytecode;
      }
    }
    finally {
      // Empties the per-call pool's class table on success and failure alike, so CtClass objects
      // do not outlive this call.
      cp.clearCache();
      sw.stop();
    }
  }

  /**
   * CBP priority, so implementors don't have to implement this interface method. The default is '0'.
   */
  public int priority() {
    return 0;
  }

  private RebelClassPool buildClassPool(ClassLoader cl, String classname, byte[] bytecode) {
    // The shared static pool is the parent, and RebelClassPool's constructor makes lookups
    // child-first.
    RebelClassPool cp = new RebelClassPool(systemClassPool, this, classname);
    // RebelClassPath never finds anything and only logs lookups, so it is added only when trace
    // logging is on.
    if (log.isTraceEnabled()) {
      cp.appendClassPath(new RebelClassPath());
    }
    // Placed before the loader path so the class being processed resolves from the incoming bytes,
    // not from any copy the loader holds.
    cp.appendClassPath(new MyByteArrayClassPath(classname, bytecode));
    // A null loader means no loader-backed path; lookups fall through to the restricted class path
    // and the parent pool.
    if (cl != null) {
      cp.appendClassPath(ignoreJava(new RestrictedLoaderClassPath(cl)));
    }
    // Wrapped so java.* names are never resolved here and go to the parent pool instead.
    cp.appendClassPath(ignoreJava(new RestrictedClassClassPath()));
    return cp;
  }

  protected byte[] process(ClassPool cp, ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    CtClass cc = cp.get(classname);
    // Makes the CtClass modifiable even if the pool had frozen it earlier.
    cc.defrost();

    // A class already carrying this processor's marker comes back byte-for-byte unchanged.
    if (checkAndMarkAvoidDuplicatePatching(this, cc)) {
      log.info("Class: {} already patched, skipping: {}", cc.getName(), getClass().getName());
      return bytecode;
    }

    // Remember the generic signature and interfaces so that interfaces added
    // during processing can be appended to the generic signature afterwards
    CtClass[] interfaces = null;
    // A malformed generic signature makes Javassist throw, and the class is then left unpatched.
    String genericSignature;
    try {
      genericSignature = cc.getGenericSignature();
    } catch (RuntimeException e) {
      log.warn("Got issues in signature: {}, skipping: {}", e.getMessage(), getClass().getName());
      return bytecode;
    }

    // Interfaces are captured only when a signature exists; if lookup fails they stay null and the
    // signature is not touched afterwards.
    if (genericSignature != null) {
      try {
        interfaces = cc.getInterfaces();
      }
      catch (NotFoundException e) {}
    }

    process(cp, cl, cc);

    if (genericSignature != null && interfaces != null) {
      CtClass[] newInterfaces = cc.getInterfaces();
      // Only interfaces past the old count are appended. Example: signature
      // "Ljava/lang/Object;Ljava/util/List<TT;>;" with one interface, and the subclass adds
      // Serializable; then "Ljava/io/Serializable;" is appended.
      if (interfaces.length < newInterfaces.length) {
        for (int i = interfaces.length; i < newInterfaces.length; i++) {
          genericSignature += Descriptor.of(newInterfaces[i]);
        }
        cc.setGenericSignature(genericSignature);
      }
    }
    return cc.toBytecode();
  }
  
  /**
   * Stores the caller's map reference as given; RebelClassPool reads it during every lookup.
   */
  public void setImplicitClassNames(Map<String,String> implicitClassNames){
    this.implicitClassNames = implicitClassNames;
  }

  Map<String, String> getImplicitClassNames() {
    return this.implicitClassNames;
  }

  /**
   * RebelClassPool rejects any non-primitive name for which this returns false. It accepts a name
   * if the character after the last dot is uppercase or '$', e.g. "java.util.List". A dotless name
   * is tested on its first character. A "com.zeroturnaround." name whose last dot is past index 20
   * is also accepted. An empty name or one ending in a dot throws StringIndexOutOfBoundsException.
   */
  public boolean acceptPathAsClass(String classname) {
    int dot = classname.lastIndexOf('.');
    char c = classname.charAt(dot + 1);
    return Character.isUpperCase(c) || c == '$' || (dot > 20 && classname.startsWith("com.zeroturnaround."));
  }

  /**
   * True only for dotless names equal to one of the eight primitive keywords or "void";
   * RebelClassPool passes these straight to ClassPool.get.
   */
  public boolean acceptPathAsPrimitive(String classname) {
    int dot = classname.lastIndexOf('.');
    return (dot == -1) && ("void".equals(classname) || "byte".equals(classname) || "short".equals(classname) ||
                                 "int".equals(classname) || "long".equals(classname) || "float".equals(classname) ||
                                 "double".equals(classname) || "char".equals(classname) || "boolean".equals(classname));
  }

  /**
   * Edits cc in place; the caller turns it into bytes after this returns.
   */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception;

  /**
   * Instructs the CBP during patching to avoid duplicate patching of the same class for this particular {@link org.zeroturnaround.javarebel.ClassBytecodeProcessor}.
   */
  public JavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    // Returns this so the call can be chained onto construction.
    avoidDuplicatePatching = true;
    return this;
  }

  /**
   * Checks if a class was patched by the same {@link org.zeroturnaround.javarebel.ClassBytecodeProcessor}
   * and adds a marker to the {@link CtClass} that will be included in the same patched bytecode.
   */
  private boolean checkAndMarkAvoidDuplicatePatching(JavassistClassBytecodeProcessor processor, CtClass ctClass)
      throws CannotCompileException {
    if (!avoidDuplicatePatching) {
      return false;
    }

    String cbpNames;
    try {
      CtField cbpsField = ctClass.getDeclaredField(FIELD);
      // The trailing comma makes the test match whole list entries: field "p.A,p.B" gives
      // "p.A,p.B,", which contains "p.B," for processor p.B.
      cbpNames = cbpsField.getConstantValue() + ",";
      if (cbpNames.contains(processor.getClass().getName() + ",")) {
        return true;
      }

      // Remove existing field for marking
      ctClass.removeField(cbpsField);
    } catch (NotFoundException e) {
      // No marker yet, so the new field holds just this processor's name.
      cbpNames = "";
    }

    // Add field to mark the class as already being patched
    // as well as adding the CBP that is going to patch
    ctClass.addField(CtField.make(
      (ctClass.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" +  cbpNames + processor.getClass().getName() + "\";",
      ctClass));

    // False lets patching go on. The marker was added to cc, so it ends up in the output bytes.
    // Interfaces get a public field because Java forbids private interface fields.
    return false;
  }

  /**
   * find always returns null and openClassfile always throws, so this path only traces the order
   * in which names are looked up.
   */
  private static class RebelClassPath implements ClassPath {

    public URL find(String classname) {
      if (log.isTraceEnabled() && classname != null && !classname.startsWith("java.")) {
        log.trace("Searching for Javassist resource " + classname);
      }
      return null;
    }

    public InputStream openClassfile(String classname) throws NotFoundException {
      if (log.isTraceEnabled()) {
        log.trace("Searching for Javassist class " + classname);
      }
      throw new NotFoundException(classname);
    }
  }

  /**
   * A plain ClassPool with one filtered path; it becomes the parent of every per-call
   * RebelClassPool.
   */
  private static ClassPool getSystemClassPool() {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new FilterClassPathWrapper(new RestrictedClassClassPath(), pickPackagesForNames));
    return cp;
  }

  private static ClassPath ignoreJava(ClassPath cp) {
    return new FilterClassPathWrapper(cp, ignoreJava);
  }

  private static interface ClassFilter {
    boolean accept(String classname);
  }

  /**
   * A name the filter rejects behaves as absent: find returns null and openClassfile throws
   * NotFoundException.
   */
  private static class FilterClassPathWrapper implements ClassPath {
    final ClassPath delegate;
    final ClassFilter filter;

    public FilterClassPathWrapper(ClassPath delegate, ClassFilter filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    public URL find(String classname) {
      if (!filter.accept(classname)) {
        return null;
      }
      return delegate.find(classname);
    }

    public InputStream openClassfile(String classname) throws NotFoundException {
      if (!filter.accept(classname)) {
        throw new NotFoundException(classname);
      }
      return delegate.openClassfile(classname);
    }
  }

  /**
   * Excludes some java.lang.* names and java.* classes with SDK class simple names from being accepted.
   */
  private static final ClassFilter pickPackagesForNames = new ClassFilter() {
     // Rejects java.lang names that start with one of the listed simple names, e.g.
     // "java.lang.Map", and any java.* name ending in one of the listed SDK names, e.g.
     // "java.util.StopWatch". "java.util.Map" passes.
     public final boolean accept(String classname) {
       return (!classname.startsWith("java.lang")
         || (!classname.startsWith("java.lang.Set")
         && !classname.startsWith("java.lang.HashSet")
         && !classname.startsWith("java.lang.Map")
         && !classname.startsWith("java.lang.HashMap")
         && !classname.startsWith("java.lang.WeakHashMap")
         && !classname.startsWith("java.lang.IdentityHashMap")
         && !classname.startsWith("java.lang.Vector")
         && !classname.startsWith("java.lang.List")
         && !classname.startsWith("java.lang.ArrayList")
         && !classname.startsWith("java.lang.LinkedList")
         && !classname.startsWith("java.lang.Collections")
         && !classname.startsWith("java.lang.URL")
         && !classname.startsWith("java.lang.File")
         && !classname.startsWith("java.lang.Logger")
         && !classname.startsWith("java.lang.Method")
         && !classname.startsWith("java.lang.InputStream")
         && !classname.startsWith("java.lang.Iterator")
       )
         )
         &&
         (!classname.startsWith("java.")
           || (!classname.endsWith(".WeakUtil")
           && !classname.endsWith(".StopWatch")
           && !classname.endsWith(".MonitorUtil")
           && !classname.endsWith(".MiscUtil")
           && !classname.endsWith(".LoggerFactory")
           && !classname.endsWith(".ReloaderUtil")
           && !classname.endsWith(".ResourceUtil")
           && !classname.endsWith(".ResourceUtils")
           && !classname.endsWith(".RebelSource")
           && !classname.endsWith(".ClassResourceSource")
           && !classname.endsWith(".ClassEventListener")
           && !classname.endsWith(".FileMonitorAdapter")
           && !classname.endsWith(".Integration")
           && !classname.endsWith(".IntegrationFactory")
           && !classname.endsWith(".Reloader")
           && !classname.endsWith(".ReloaderFactory")
           && !classname.endsWith(".RequestIntegration")
           && !classname.endsWith(".RequestIntegrationFactory")
           && !classname.endsWith(".RebelXmlIntegration")
           && !classname.endsWith(".RebelXmlIntegrationFactory")
         ));
     }
   };

  private static final ClassFilter ignoreJava = new ClassFilter() {
    public final boolean accept(String classname) {
      return !classname.startsWith("java.");
    }
  };

  /**
   * Runs the report through SecurityController.doWithoutSecurityManager.
   */
  private static void reportCBPFailure(final Throwable exception, final ClassLoader cl, final String classname) {
    SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Void>() {
      @Override
      public Void run() {
        doReportCBPFailure(exception, cl, classname);
        return null;
      }
    });
  }

  private static void doReportCBPFailure(final Throwable exception, final ClassLoader cl, final String classname) {
    // A null loader denotes bootstrap classes, which are never reported.
    if (cl == null) {
      // Skip bootstrap classes
      return;
    }

    // Check if the exception is "non-relevant"
    Throwable rootCause = exception;
    // Walks the whole cause chain; an OutOfMemoryError or IOException anywhere in it suppresses
    // the report.
    while (rootCause != null) {
      if (rootCause instanceof OutOfMemoryError) {
        return;
      }

      if (rootCause instanceof IOException) {
        return;
      }

      rootCause = rootCause.getCause();
    }

    // Create "file" name
    String version = null;
    String fileName = null;

    // If we have a jar URL, try to use that information since it (might have the version)
    URL resource = cl.getResource(classname.replace(".", "/").concat(".class"));
    // Only jar: URLs yield a file name and manifest version; any other protocol goes straight to
    // the package fallback.
    if (resource != null && "jar".equals(resource.getProtocol())) {
      // For "jar:file:/lib/foo-1.2.jar!/a/B.class", getFile gives
      // "file:/lib/foo-1.2.jar!/a/B.class", and fileName becomes "foo-1.2". Another archive keeps
      // its extension: "app.war".
      String jarname = resource.getFile().substring(0, resource.getFile().lastIndexOf("!/")).replaceFirst("\\.jar$", "");
      fileName = jarname.substring(jarname.lastIndexOf('/') + 1);
      try {
        URLConnection connection = resource.openConnection();
        // The cast relies on the jar protocol check above. An IOException is logged and the file
        // name is kept.
        Manifest manifest = ((JarURLConnection)connection).getManifest();
        if (manifest != null) {
          Attributes mainAttributes = manifest.getMainAttributes();
          // Implementation-Version is preferred, else Specification-Version, which may also be
          // absent.
          version = mainAttributes.getValue(
            (mainAttributes.get(Attributes.Name.IMPLEMENTATION_VERSION) != null ?
                                  Attributes.Name.IMPLEMENTATION_VERSION : Attributes.Name.SPECIFICATION_VERSION));
        }
      }
      catch (IOException e) {
        log.warn("Got error while trying to determine package/filename via jar for '" + classname + "'", e);
      }
    }

    // Version is always null when this branch runs, because a null fileName means the jar branch
    // was skipped. A missing method or null Package ends in an exception that is logged, leaving
    // the values as they were.
    if (fileName == null || version == null) {
      try {
        // Try to get package information
        Method packageMethod = ReflectionUtil.getDeclaredMethod(ClassLoader.class, "getDefinedPackage", String.class);
        if (packageMethod == null) {
          packageMethod = ReflectionUtil.getDeclaredMethod(ClassLoader.class, "getPackage", String.class);
        }
        Package pck = (Package) packageMethod.invoke(cl, getPackageName(classname));
        version = (pck.getImplementationVersion() != null ? pck.getImplementationVersion() : pck.getSpecificationVersion());
        if (fileName == null) {
          // The package title fills fileName only when the jar URL gave none.
          fileName = (pck.getImplementationTitle() != null ? pck.getImplementationTitle() : pck.getSpecificationTitle());
        }
      }
      catch (Exception e) {
        log.warn("Got error while trying to determine package/filename via classloader for '" + classname + "'", e);
      }
    }


    final String finalFileName = fileName;
    final String finalVersion = version;
    // Reporting runs on its own daemon thread, so the class-loading call does not wait for it and
    // the JVM is not kept alive by it.
    final Thread reportThread = new Thread(new Runnable() {
      @Override
      public void run() {
        IntegrationFactory.getInstance().reportError(exception, finalVersion, finalFileName);
      }
    });
    reportThread.setName("rebel-error-reporter");
    reportThread.setDaemon(true);
    reportThread.start();
  }

  private static String getPackageName(String className) {
    int i = className.lastIndexOf('.');
    // "a.b.C" gives "a.b"; a dotless name gives the empty string.
    return i == -1 ? "" : className.substring(0, i);
  }

  /**
   * {@link ByteArrayClassPath} that also resolves a URL for the held class in <code>find(String)</code>,
   * backed by the in-memory bytecode.
   */
  private static class MyByteArrayClassPath extends ByteArrayClassPath {
    MyByteArrayClassPath(String classname, byte[] bytecode) {
      super(classname, bytecode);
    }

    @Override
    public URL find(final String classname) {
      // Only the held class gets a URL, e.g. "a.b.C" gives "file:/ByteArrayClassPath/a/b/C.class";
      // its handler serves the in-memory bytes rather than a file.
      if (this.classname.equals(classname)) {
        return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URL>() {
          @Override
          public URL run() {
            String cname = classname.replace('.', '/') + ".class";
            try {
              return new URL(null, "file:/ByteArrayClassPath/" + cname, new BytecodeURLStreamHandler());
            } catch (MalformedURLException e) {
              // The held class then has no URL, the same result as for any other name.
              return null;
            }
          }
        });
      }

      return null;
    }

    private class BytecodeURLStreamHandler extends URLStreamHandler {
      @Override
      protected URLConnection openConnection(URL u) {
        return new BytecodeURLConnection(u);
      }
    }

    private class BytecodeURLConnection extends URLConnection {
      protected BytecodeURLConnection(URL url) {
        super(url);
      }

      @Override
      public void connect() throws IOException {
        // no-op
      }

      @Override
      public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream over the same held array.
        return new ByteArrayInputStream(MyByteArrayClassPath.this.classfile);
      }

      @Override
      public int getContentLength() {
        return MyByteArrayClassPath.this.classfile.length;
      }
    }
  }

  /**
   * Declared after the filter constants because static initializers run in textual order;
   * getSystemClassPool reads pickPackagesForNames, which would still be null if this came first.
   */
  private static final ClassPool systemClassPool = getSystemClassPool();

}
