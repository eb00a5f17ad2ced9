/*
 * Checks that a resource wrapped with an access-control context passes its reads through to the
 * file it wraps, and that the factory gives no wrapper when either the context or the target is
 * null. A temporary file holding the four bytes of "data" is the target, and the context is the
 * one current in the test.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

public class RestrictedResourceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void forwardsToTargetAndRefusesNulls() throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), "data".getBytes());
    AccessControlContext acc = AccessController.getContext();
    Resource resource = RestrictedResource.newInstance(acc, new FileResource(file));
    assertArrayEquals("data".getBytes(), resource.getBytes());
    assertEquals(file.lastModified(), resource.lastModified());
    assertEquals(file.toURI().toURL(), resource.toURL());
    assertNull(RestrictedResource.newInstance(null, new FileResource(file)));
    assertNull(RestrictedResource.newInstance(acc, null));
  }
}
