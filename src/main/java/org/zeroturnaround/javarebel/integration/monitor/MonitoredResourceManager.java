/*
 * Keeps, for each builder object, the configuration resources, scanned directories and scanned
 * sources that were registered while that builder was active, and reports which resources have
 * changed. beginConf binds a builder to the current thread and endConf clears it. The register and
 * get methods that take no builder read that binding and lazily create or look up the manager for
 * it. modified(builder) then polls every registered resource, at most once per configured check
 * interval, and returns the string form of each one that reports a change. Classes and class names
 * are registered through the URL of their .class resource, and per-class lookups are cached.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class MonitoredResourceManager {
  private static final Logger log = LoggerFactory.getLogger("MonitoredResourceManager");

  /**
   * Holds the builder for the current thread only, so the builder-less register methods must run
   * on the same thread between beginConf and endConf; outside that window they log an error and
   * register nothing.
   */
  private static final ThreadLocal<Object> builderLocal = new ThreadLocal<>();

  public static void beginConf(Object builder) {
    builderLocal.set(builder);
  }

  public static void endConf() {
    // Sets null rather than removing the value, so getConf returns null afterwards and every
    // builder-less call treats it as "no builder".
    builderLocal.set(null);
  }

  public static Object getConf() {
    return builderLocal.get();
  }

  private final static Map<Object, MonitoredResourceManager> managersPerBuilder =
    Collections.synchronizedMap(new WeakIdentityHashMap<>());
  /**
   * Caches the .class URL per class; only non-null results are stored, so a class whose loader is
   * null is looked up again on each call (cheaply, since toURL returns null at once).
   */
  private final static Map<Class<?>, URL> classToURL =
    Collections.synchronizedMap(new WeakHashMap<>());

  private static synchronized MonitoredResourceManager get(Object builder) {
    return managersPerBuilder.get(builder);
  }

  /**
   * Synchronized on the class so that two threads registering for the same builder always end up
   * with one shared manager.
   */
  private static synchronized MonitoredResourceManager getOrCreate(Object builder) {
    MonitoredResourceManager manager = managersPerBuilder.get(builder);
    if (manager == null) {
      manager = new MonitoredResourceManager();
      managersPerBuilder.put(builder, manager);
    }
    return manager;
  }

  /**
   * Read once at class initialization and used by modified() as the minimum number of milliseconds
   * between two polls.
   */
  private final static long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final Map<URL, MonitoredResource> monitoredConfs = Collections.synchronizedMap(new HashMap<>());

  /**
   * Plain set guarded by nothing; getScannedDir hands out this live set itself.
   */
  private final Set<File> monitoredDirs = new HashSet<>();

  private final List<RebelSource> rebelSources = new ArrayList<>();

  /**
   * Starts at construction time, so a new manager reports nothing until one interval has passed.
   * With an interval of 3000, a manager created at t=0 returns an empty set at t=1000 and polls at
   * t=3500.
   */
  private long lastCheck = System.currentTimeMillis();

  /**
   * @return resource names that are modified since last check
   */

  public static Set<String> modified(Object builder) {
    MonitoredResourceManager manager = MonitoredResourceManager.get(builder);
    return manager == null ? Collections.<String>emptySet() : manager.modified();
  }

  /**
   * Throttled calls return early without moving lastCheck, so they do not push the next poll
   * further out. Otherwise modified() is called on every resource, with no short-circuit, and
   * lastCheck is reset after the loop.
   */
  private synchronized Set<String> modified() {
    if (System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL) {
      return Collections.emptySet();
    }

    Set<String> result = new HashSet<>();
    // register also holds this manager's lock, so it cannot add entries while this loop runs.
    for (Iterator<MonitoredResource> it = monitoredConfs.values().iterator(); it.hasNext(); ) {
      MonitoredResource mr = it.next();
      if (mr.modified()) {
        result.add(mr.toString());
      }
    }
    lastCheck = System.currentTimeMillis();
    return result;
  }

  public static void registerScannedRebelSource(RebelSource rs) {
    Object builder = getConf();
    if (builder == null) {
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    MonitoredResourceManager manager = getOrCreate(builder);
    // Uses equals on the list, so a source that is already registered is not added twice; the
    // lookup is linear in the list size.
    if (!manager.rebelSources.contains(rs)) {
      manager.rebelSources.add(rs);
    }
  }

  public static Collection<RebelSource> getScannedRebelSource() {
    // Returns null rather than an empty collection when the current builder has no manager, so
    // callers must check for null. Otherwise it returns the live list.
    MonitoredResourceManager manager = MonitoredResourceManager.get(getConf());
    if (manager == null) {
      return null;
    }
    return manager.rebelSources;
  }

  public static void registerScannedDir(File dir) {
    // A null or non-directory argument is dropped before the builder is checked, so that case logs
    // nothing.
    if (dir == null || !dir.isDirectory()) {
      return;
    }
    Object builder = getConf();
    if (builder == null) {
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    MonitoredResourceManager manager = getOrCreate(builder);
    manager.monitoredDirs.add(dir);
  }

  public static Collection<File> getScannedDir() {
    MonitoredResourceManager manager = MonitoredResourceManager.get(getConf());
    if (manager == null) {
      return null;
    }
    return manager.monitoredDirs;
  }

  public static void registerConf(Class<?> klass) {
    registerConf(klass, MonitoredResourceManager.getConf());
  }

  public static void registerConf(ClassLoader classLoader, String className) {
    registerConf(classLoader, className, MonitoredResourceManager.getConf());
  }

  public static void registerConf(URL url) {
    registerConf(url, MonitoredResourceManager.getConf());
  }

  public static void registerConf(String url) {
    registerConf(url, MonitoredResourceManager.getConf());
  }

  public static void registerConf(Class<?> klass, Object builder) {
    if (klass == null) {
      return;
    }
    registerConf(toURL(klass), builder);
  }

  public static void registerConf(ClassLoader classLoader, String className, Object builder) {
    registerConf(toURL(classLoader, className), builder);
  }

  /**
   * Checks the cache first and falls back to asking the class's own loader for its .class
   * resource.
   */
  private static URL toURL(Class<?> klass) {
    URL url = classToURL.get(klass);
    if (url != null) {
      return url;
    }
    url = toURL(klass.getClassLoader(), klass.getName());
    if (url != null) {
      classToURL.put(klass, url);
    }
    return url;
  }

  /**
   * Turns the dotted name into a resource path, for example "a.b.Foo" becomes "a/b/Foo.class". A
   * null loader yields null, which registerConf(URL, Object) ignores. The stopwatch is stopped in
   * finally, so it stops on both return paths.
   */
  private static URL toURL(ClassLoader classLoader, String className) {
    StopWatch sw = log.createStopWatch("MonitoredResourceManager#toURL");
    try {

      if (classLoader == null) {
        return null;
      }
      return classLoader.getResource(className.replace('.', '/') + ".class");
    } finally {
      sw.stop();
    }
  }

  /**
   * A string that is not a valid URL is logged as a warning and dropped instead of being thrown to
   * the caller.
   */
  public static void registerConf(String url, Object builder) {
    if (url == null) {
      return;
    }
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(e);
      return;
    }
    registerConf(u, builder);
  }

  public static void registerConf(URL url, Object builder) {
    // Null URLs, jar URLs and "bundleresource" URLs are skipped silently. These checks come before
    // the builder check, so such URLs never produce a warning even without a builder.
    if (url == null || ResourceUtils.isJarURL(url) || "bundleresource".equals(url.getProtocol())) {
      return;
    } else if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    } else {
      getOrCreate(builder).register(url);
    }
  }

  /**
   * Only looks up an existing manager and never creates one. A missing manager or a malformed URL
   * yields false.
   */
  public static boolean confRegistered(String url, Object builder) {
    if (url == null) {
      return false;
    }
    MonitoredResourceManager monitoredResourceManager = get(builder);
    if (monitoredResourceManager == null) {
      return false;
    }
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + url + "'.");
      log.error(e);
      return false;
    }

    return monitoredResourceManager.monitoredConfs.containsKey(u);
  }

  /**
   * A URL that is already registered is skipped. Otherwise it is kept only if it resolves to an
   * existing regular file or uses the "jndi" protocol. The MonitoredResource's toString is the
   * name that modified() reports.
   */
  private synchronized void register(URL url) {
    if (monitoredConfs.containsKey(url)) {
      return;
    }

    File file = ResourceUtils.getFile(url);

    if (file.isFile() || "jndi".equals(url.getProtocol())) {
      log.info("Monitoring configuration in '{}'", url);
      monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url)));
    } else {
      log.trace("Ignored non-file configuration in '{}'", url);
    }
  }
}
