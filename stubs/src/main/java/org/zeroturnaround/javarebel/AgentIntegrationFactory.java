/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

public class AgentIntegrationFactory {
  private static final AgentIntegration instance = new AgentIntegration() {
    // Only the jar or folder that holds the stand-in, with no parent loader behind it.
    private final URLClassLoader own = new URLClassLoader(
        new URL[] { AgentIntegrationFactory.class.getProtectionDomain().getCodeSource().getLocation() }, null);

    /**
     * Reads the class from the stand-in's own code source, so only the agent's classes are found.
     */
    public byte[] getPublicClassBytes(String className) {
      try {
        URL url = own.findResource(className.replace('.', '/') + ".class");
        if (url == null) return null;
        InputStream in = url.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
      }
      catch (IOException e) {
        return null;
      }
    }
  };

  public static AgentIntegration getInstance() {
    return instance;
  }
}
