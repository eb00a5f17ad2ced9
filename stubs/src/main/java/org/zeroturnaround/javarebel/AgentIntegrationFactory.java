/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AgentIntegrationFactory {
  private static final AgentIntegration instance = new AgentIntegration() {
    /**
     * Reads the class from the stand-in's own class loader.
     */
    public byte[] getPublicClassBytes(String className) {
      InputStream in = AgentIntegrationFactory.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class");
      if (in == null) return null;
      try {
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
