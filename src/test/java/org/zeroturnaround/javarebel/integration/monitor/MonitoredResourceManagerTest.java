/*
 * Exercises the static monitored-resource registry, which groups configuration files, scanned
 * folders and scanned sources under a builder object. Registration happens between beginConf and
 * endConf for a builder. modified(builder) then reports each changed configuration path once,
 * after a wait of one check interval plus 20 ms. Scanned folders and sources can be read back for
 * the builder whose configuration is open. Beginning another builder, or ending the configuration,
 * makes those getters return null.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;

public class MonitoredResourceManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Waits past the check interval, then asks which of the builder's registered files changed.
   */
  private static Set<String> modifiedAfterInterval(Object builder) throws InterruptedException {
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 20);
    return MonitoredResourceManager.modified(builder);
  }

  @Test
  public void changedConfigurationIsReportedOnce() throws Exception {
    File conf = tmp.newFile("app.xml");
    Files.write(conf.toPath(), "a".getBytes());
    Object builder = new Object();
    MonitoredResourceManager.beginConf(builder);
    MonitoredResourceManager.registerConf(conf.toURI().toURL());
    MonitoredResourceManager.endConf();
    // Nothing has changed since registration, so the first check is empty.
    assertEquals(Collections.emptySet(), modifiedAfterInterval(builder));

    // With both content and timestamp changed, the path shows up once. The next check, with no
    // further edit, is empty again.
    Files.write(conf.toPath(), "b".getBytes());
    conf.setLastModified(conf.lastModified() + 2000);
    assertEquals(Collections.singleton(conf.getPath()), modifiedAfterInterval(builder));
    assertEquals(Collections.emptySet(), modifiedAfterInterval(builder));

    // a newer timestamp with the same content is no change
    conf.setLastModified(conf.lastModified() + 2000);
    assertEquals(Collections.emptySet(), modifiedAfterInterval(builder));
  }

  @Test
  public void registersEachKindOfNameAndSkipsJars() throws Exception {
    File conf = tmp.newFile("web.xml");
    Object builder = new Object();
    MonitoredResourceManager.beginConf(builder);
    // Four forms are registered: a URL string, a class, a loader with a class name, and a jar:
    // URL. The checks below show that the first three are recorded by URL and that the jar entry
    // is not recorded.
    MonitoredResourceManager.registerConf(conf.toURI().toString());
    MonitoredResourceManager.registerConf(MonitoredResourceManagerTest.class);
    MonitoredResourceManager.registerConf(getClass().getClassLoader(), FileMonitorAdapterTest.class.getName());
    MonitoredResourceManager.registerConf("jar:" + conf.toURI() + "!/x.xml");
    MonitoredResourceManager.endConf();

    // The class form and the loader-with-name form are found by the URL of the class file. A
    // different builder sees none of these entries.
    assertTrue(MonitoredResourceManager.confRegistered(conf.toURI().toString(), builder));
    assertTrue(MonitoredResourceManager.confRegistered(classURL(MonitoredResourceManagerTest.class), builder));
    assertTrue(MonitoredResourceManager.confRegistered(classURL(FileMonitorAdapterTest.class), builder));
    assertFalse(MonitoredResourceManager.confRegistered("jar:" + conf.toURI() + "!/x.xml", builder));
    assertFalse(MonitoredResourceManager.confRegistered(conf.toURI().toString(), new Object()));
  }

  /**
   * Resolves the class file that sits next to the class and returns its URL as a string.
   */
  private static String classURL(Class<?> klass) {
    return klass.getResource(klass.getSimpleName() + ".class").toString();
  }

  @Test
  public void scannedFoldersAndSourcesArePerBuilder() throws Exception {
    final File dir = tmp.newFolder();
    RebelSource source = new RebelSource() {
      public File getDir() {
        return dir;
      }
    };
    Object builder = new Object();
    MonitoredResourceManager.beginConf(builder);
    MonitoredResourceManager.registerScannedDir(dir);
    // The missing folder is dropped and the repeated source is kept once, so each getter returns a
    // single entry.
    MonitoredResourceManager.registerScannedDir(new File(dir, "missing"));
    MonitoredResourceManager.registerScannedRebelSource(source);
    MonitoredResourceManager.registerScannedRebelSource(source);
    assertEquals(Collections.singleton(dir), MonitoredResourceManager.getScannedDir());
    assertEquals(Collections.singletonList(source), MonitoredResourceManager.getScannedRebelSource());

    // Starting another builder hides the first builder's folders, and ending the configuration
    // hides its sources.
    MonitoredResourceManager.beginConf(new Object());
    assertNull(MonitoredResourceManager.getScannedDir());
    MonitoredResourceManager.endConf();
    assertNull(MonitoredResourceManager.getScannedRebelSource());
  }
}
