/*
 * Wraps a Resource so that reading its bytes, timestamp and URL runs under a captured
 * AccessControlContext when a security manager is installed. Without one, every call goes straight
 * to the target.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

public final class RestrictedResource implements Resource {
  private final AccessControlContext acc;
  private final Resource target;

  public static Resource newInstance(AccessControlContext acc, Resource target) {
    // Returns null, not a wrapper, when either argument is null, so callers must handle a null
    // result.
    if (acc == null || target == null) return null;

    return new RestrictedResource(acc, target);
  }

  private RestrictedResource(AccessControlContext acc, Resource target) {
    this.acc = acc;
    this.target = target;
  }

  public Resource getTarget() {
    return target;
  }

  public byte[] getBytes() {
    if (System.getSecurityManager() == null) return target.getBytes();
    // doPrivileged with acc runs the read with permissions limited to those the captured context
    // grants.
    return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
      public byte[] run() {
        return target.getBytes();
      }
    }, acc);
  }

  public long lastModified() {
    if (System.getSecurityManager() == null) return target.lastModified();
    // The boxed Long from the action is unboxed on return.
    return AccessController.doPrivileged(new PrivilegedAction<Long>() {
      public Long run() {
        return target.lastModified();
      }
    }, acc);
  }

  public URL toURL() {
    if (System.getSecurityManager() == null) return target.toURL();
    return AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        return target.toURL();
      }
    }, acc);
  }

  public String toString() {
    return "Privileged(" + targetToString() + ")";
  }

  private String targetToString() {
    if (System.getSecurityManager() == null) return target.toString();
    // This call passes no context, so the privileged block runs with the permissions of this
    // class's own protection domain rather than those of acc.
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return target.toString();
      }
    });
  }
}
