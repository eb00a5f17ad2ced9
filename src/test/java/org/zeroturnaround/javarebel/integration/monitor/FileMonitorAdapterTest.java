/*
 * Checks how a file monitor adapter turns file events fired through the resource integration host
 * into its dirty flag. Each test registers paths on a fresh adapter, fires events on the host,
 * waits one check interval plus 20 ms and then reads isDirty. A change event with an unchanged
 * timestamp, an event below a plain folder, and events after destroy leave the adapter clean. A
 * changed timestamp, an event on a direct child of a watched folder, any event under a recursive
 * folder, and a failed watch make it dirty.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

public class FileMonitorAdapterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ResourceIntegrationFactory.Host host = ResourceIntegrationFactory.host();
  private File dir;
  private File file;
  private File nested;

  @Before
  public void setUp() throws Exception {
    dir = tmp.newFolder("dir");
    file = new File(dir, "f.txt");
    file.createNewFile();
    nested = new File(dir, "sub/n.txt");
  }

  /**
   * Sleeps past the configured check interval so the adapter can report a pending change, then
   * reads its flag.
   */
  private static boolean dirtyAfterInterval(FileMonitorAdapter monitor) throws InterruptedException {
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 20);
    return monitor.isDirty();
  }

  @Test
  public void fileEventIsDirtyOncePerIntervalWhenTimestampChanged() throws Exception {
    FileMonitorAdapter monitor = new FileMonitorAdapter();
    monitor.addFile(file);
    assertTrue(monitor.hasAnyPaths());
    host.fileChanged(file);
    // This event carries the same timestamp the file had when it was added, so nothing is
    // reported.
    assertFalse(dirtyAfterInterval(monitor));

    file.setLastModified(file.lastModified() + 5000);
    host.fileChanged(file);
    assertTrue(dirtyAfterInterval(monitor));
    file.setLastModified(file.lastModified() + 5000);
    host.fileChanged(file);
    // Read before the interval has passed, the flag is still false although an event arrived. It
    // turns true once the interval elapses, and after being read it is false again on the next
    // interval.
    assertFalse(monitor.isDirty());
    assertTrue(dirtyAfterInterval(monitor));
    assertFalse(dirtyAfterInterval(monitor));
  }

  @Test
  public void foldersHearTheirFilesAndRecursiveOnesAllBelow() throws Exception {
    FileMonitorAdapter monitor = new FileMonitorAdapter();
    monitor.addFile(dir);
    // nested lies one level below dir, so a plain watch on dir ignores it. Removing f.txt, a
    // direct child, is reported.
    host.fileAdded(nested);
    assertFalse(dirtyAfterInterval(monitor));
    host.fileRemoved(file);
    assertTrue(dirtyAfterInterval(monitor));

    FileMonitorAdapter recursive = new FileMonitorAdapter();
    recursive.addRecursiveDir(dir.toURI().toURL());
    host.fileAdded(nested);
    assertTrue(dirtyAfterInterval(recursive));
  }

  @Test
  public void onlyAddIgnoresChanges() throws Exception {
    // Built with true, the adapter reacts only to additions, so the change and the removal below
    // leave it clean.
    FileMonitorAdapter monitor = new FileMonitorAdapter(true);
    monitor.addFile(dir);
    host.fileChanged(file);
    host.fileRemoved(file);
    assertFalse(dirtyAfterInterval(monitor));
    host.fileAdded(file);
    assertTrue(dirtyAfterInterval(monitor));
  }

  @Test
  public void failedWatchingOfFoldersIsAlwaysDirty() throws Exception {
    FileMonitorAdapter monitor = new FileMonitorAdapter();
    monitor.addRecursiveDir(dir);
    // After the host reports that watching failed, the recursive folder reads dirty on every
    // check, not just once.
    host.failWatching();
    assertTrue(dirtyAfterInterval(monitor));
    assertTrue(dirtyAfterInterval(monitor));
  }

  @Test
  public void destroyStopsListeningAndForgetsPaths() throws Exception {
    FileMonitorAdapter monitor = new FileMonitorAdapter();
    monitor.addFile(dir);
    monitor.destroy();
    // destroy drops the registered paths and stops events from reaching the adapter. The same
    // adapter works again once paths are added back.
    assertFalse(monitor.hasAnyPaths());
    host.fileAdded(file);
    assertFalse(dirtyAfterInterval(monitor));
    monitor.addFile(dir);
    host.fileAdded(file);
    assertTrue(dirtyAfterInterval(monitor));
  }
}
