/*
 * Runs SampleContext through BaseServletContextImplClassBytecodeProcessor with TestAgent and
 * points the host's resource replacement at a temporary web folder. It expects getResource,
 * getResourceAsStream, getResourcePaths and getRealPath to answer paths inside that folder from
 * its files. Paths outside the folder must still reach SampleContext's own answers.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.TestAgent;

public class BaseServletContextImplClassBytecodeProcessorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class SampleContext implements RebelServletContext {
    public URL getResource(String path) throws Exception {
      return new URL("http://own/" + path);
    }

    public InputStream getResourceAsStream(String path) {
      return null;
    }

    public Set<String> getResourcePaths(String path) {
      return Collections.singleton("own");
    }

    public String getRealPath(String path) {
      return "own";
    }
  }

  @Test
  public void patchedContextAnswersReplacedPathsFromHost() throws Exception {
    // The folder holds an empty WEB-INF/lib directory and a WEB-INF/page.jsp whose content is
    // "page".
    File dir = tmp.newFolder();
    new File(dir, "WEB-INF/lib").mkdirs();
    File page = new File(dir, "WEB-INF/page.jsp");
    Files.write(page.toPath(), "page".getBytes());

    // The patched class is defined in a fresh loader, so it is a different class from
    // SampleContext and is used only through the interface and reflection.
    Class<?> patched = TestAgent.load(new BaseServletContextImplClassBytecodeProcessor(), SampleContext.class);
    RebelServletContext context = (RebelServletContext) patched.newInstance();
    ServletIntegrationFactory.host().replaceResources(context, dir);

    assertEquals(page.toURI().toURL(), call(context, "getResource", "/WEB-INF/page.jsp"));
    // The first byte of "page" shows the stream comes from the file, where SampleContext itself
    // would return null.
    assertEquals('p', ((InputStream) call(context, "getResourceAsStream", "/WEB-INF/page.jsp")).read());
    // The listing shows the subdirectory with a trailing slash and the file without one.
    assertEquals(new HashSet<String>(Arrays.asList("/WEB-INF/lib/", "/WEB-INF/page.jsp")), call(context, "getResourcePaths", "/WEB-INF/"));
    assertEquals(page.getAbsolutePath(), call(context, "getRealPath", "/WEB-INF/page.jsp"));

    // These paths are not in the replaced folder, so SampleContext's own answers come back.
    assertEquals(new URL("http://own/other"), call(context, "getResource", "other"));
    assertEquals(Collections.singleton("own"), call(context, "getResourcePaths", "/other/"));
    assertEquals("own", call(context, "getRealPath", "other"));
  }

  /**
   * Looks up the public one-String method on the patched class at run time and invokes it on the
   * given object.
   */
  private static Object call(Object target, String method, String path) throws Exception {
    return target.getClass().getMethod(method, String.class).invoke(target, path);
  }
}
