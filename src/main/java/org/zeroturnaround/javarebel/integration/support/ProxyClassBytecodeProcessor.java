package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A processor that forwards to another one.
 */
public interface ProxyClassBytecodeProcessor extends ClassBytecodeProcessor {
  /**
   * @return the processor forwarded to, or null when it is gone
   */
  ClassBytecodeProcessor getDelegate();
}
