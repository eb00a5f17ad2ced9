/*
 * Serves class bytes that the agent reports as public to the bundled Javassist as a class path,
 * through one shared instance. Both lookups ask the agent for the bytes of the named class: find
 * turns a hit into a placeholder URL, and openClassfile returns the bytes as an in-memory stream.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.AgentIntegration;
import org.zeroturnaround.javarebel.AgentIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public final class PublicAgentClassPath implements ClassPath {

  private static final Logger log = LoggerFactory.getInstance();

  private static final AgentIntegration agent = AgentIntegrationFactory.getInstance();

  private static final ClassPath instance = new PublicAgentClassPath();

  public static ClassPath getInstance() {
    return instance;
  }

  private PublicAgentClassPath() {
  }

  public URL find(String className) {
    byte[] bytes = agent.getPublicClassBytes(className);
    if (bytes != null) {
      try {
        return new URL("file://agent/" + className);
      }
      catch (MalformedURLException e) {
        // A malformed URL is logged and then treated like an absent class, so null is returned.
        log.error(e);
      }
    }
    return null;
  }

  public InputStream openClassfile(String className) throws NotFoundException {
    // The bytes are fetched again here rather than reused from find.
    byte[] bytes = agent.getPublicClassBytes(className);
    if (bytes != null) {
      return new ByteArrayInputStream(bytes);
    }
    
    // When the agent has no bytes for the class, Javassist is told it is missing.
    throw new NotFoundException(className);
  }

  public void close() {
  }
}
