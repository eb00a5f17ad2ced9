package org.zeroturnaround.javarebel.integration.util;

import java.security.AccessController;

/**
 * Runs code with this library's own permissions, whatever code called it.
 */
public class SecurityController {

  public interface PrivilegedAction<T> {
    T run();
  }

  /**
   * Without a security manager the action runs directly.
   */
  public static <T> T doWithoutSecurityManager(final PrivilegedAction<T> action) {
    if (System.getSecurityManager() == null) {
      return action.run();
    }
    return AccessController.doPrivileged(new java.security.PrivilegedAction<T>() {
      public T run() {
        return action.run();
      }
    });
  }
}
