/*
 * Checks that a reloading proxy builds a new target when its UpdateChecker says so, in three
 * set-ups: ReloadingProxyFactory.wrap with a Factory, wrap with a Builder, and a Javassist proxy
 * using ReloadingMethodHandler directly. Changes plays checker and builder. checkRebuilds expects
 * a rebuild on update, the old target kept when building fails, and methods declared on Object to
 * skip the update check.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

public class ReloadingProxyTest {

  public interface Service {
    String name();
  }

  static class Named implements Service {
    final String name;

    Named(String name) {
      this.name = name;
    }

    public String name() {
      return name;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * Says "updated" when asked to, counts the checks and builds targets from a queue of names.
   */
  static class Changes implements UpdateChecker, Factory, ReloadingProxyFactory.Builder {
    boolean updated;
    int checks;
    String next;

    public boolean updated() {
      checks++;
      // The flag is cleared once read, so each set flag causes one rebuild and the calls after it
      // see no update.
      boolean result = updated;
      updated = false;
      return result;
    }

    public Object create() {
      // A null next name makes building fail, so the proxy's handling of a failed rebuild is
      // tested.
      if (next == null) throw new IllegalStateException("cannot build");
      return new Named(next);
    }

    /**
     * Builds through create, so the Builder set-up sees the same targets as the Factory one.
     */
    public Object __buildTarget() {
      return create();
    }
  }

  private static void checkRebuilds(Service proxy, Changes changes) {
    assertEquals("first", proxy.name());
    changes.updated = true;
    changes.next = "second";
    assertEquals("second", proxy.name());

    // a failed rebuild keeps the old target
    changes.updated = true;
    changes.next = null;
    assertEquals("second", proxy.name());

    // Object's methods skip the check
    int checks = changes.checks;
    changes.updated = true;
    assertEquals("second", proxy.toString());
    assertEquals(checks, changes.checks);
  }

  @Test
  public void wrapRebuildsTargetWhenUpdated() {
    Changes changes = new Changes();
    checkRebuilds((Service) ReloadingProxyFactory.wrap(new Named("first"), (Factory) changes, changes), changes);
    // A fresh Changes, because the first one's flag and count are used up.
    Changes built = new Changes();
    checkRebuilds((Service) ReloadingProxyFactory.wrap(new Named("first"), (ReloadingProxyFactory.Builder) built, built), built);
  }

  @Test
  public void methodHandlerRebuildsTargetWhenUpdated() throws Exception {
    Changes changes = new Changes();
    ProxyFactory factory = new ProxyFactory();
    factory.setInterfaces(new Class[] { Service.class });
    // No constructor arguments; the handler gets the first target and Changes as both checker and
    // factory.
    Object proxy = factory.create(new Class[0], new Object[0], new ReloadingMethodHandler(new Named("first"), changes, changes));
    checkRebuilds((Service) proxy, changes);
  }
}
