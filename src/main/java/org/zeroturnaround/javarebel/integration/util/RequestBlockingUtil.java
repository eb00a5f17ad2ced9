/*
 * Holds incoming requests of a servlet context until they are released. block and
 * blockExcludingLocalhost register a listener with the request integration, keyed by context in a
 * weak map; unblock removes that listener and wakes the threads it holds. Each listener parks any
 * thread that enters rawRequest in wait() until its flag is cleared. The localhost variant first
 * lets through HTTP requests whose remote host matches an address of "localhost". A null context
 * registers the listener globally instead of on one context, and the map is only touched from the
 * class-synchronized public methods.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class RequestBlockingUtil {

  private static final Logger log = LoggerFactory.getLogger("RequestBlockUtil");

  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();

  /**
   * Weak keys let an unreferenced context drop out of the map together with its listener.
   * WeakHashMap accepts null, which serves as the key for a global block.
   */
  private static final Map<RebelServletContext, BlockingRequestListener> listeners =
    new WeakHashMap<RebelServletContext, BlockingRequestListener>();

  /**
   * A fresh listener is built even when the context is already blocked; addListener then drops it,
   * though the message is still logged.
   */
  public static synchronized void block(RebelServletContext context) {
    BlockingRequestListener listener = new BlockingRequestListener();
    addListener(context, listener);

    log.log("Blocked new requests of " + MiscUtil.identityToString(context));
  }

  public static synchronized void blockExcludingLocalhost(RebelServletContext context) {
    BlockingRequestListener localhostExcludingListener = new LocalhostExcludingBlockingRequestListener();
    addListener(context, localhostExcludingListener);

    log.log("Blocked new non-localhost requests of " + MiscUtil.identityToString(context));
  }


  private static void addListener(RebelServletContext context, BlockingRequestListener listener) {
    // A context that is blocked already keeps its listener, so one unblock releases it.
    if (listeners.containsKey(context)) {
      return;
    }
    listeners.put(context, listener);

    if (context == null) {
      integration.addRequestListener(listener);
    } else {
      integration.addRequestListener(context, listener);
    }
  }

  /**
   * Returns false when the context was never blocked or was already unblocked. The listener is
   * deregistered first so that new requests no longer pass through it, and its unblock then
   * releases the threads already waiting in it.
   */
  public static synchronized boolean unblock(RebelServletContext context) {
    BlockingRequestListener listener = listeners.remove(context);

    if (listener == null) {
      log.log("Could not unblock requests of " + MiscUtil.identityToString(context));
      return false;
    } else {
      if (context == null) {
        integration.removeRequestListener(listener);
      } else {
        integration.removeRequestListener(context, listener);
      }

      listener.unblock();

      log.log("Unblocked requests of " + MiscUtil.identityToString(context));
      return true;
    }
  }

  /**
   * Blocks incoming new requests.
   */
  private static class BlockingRequestListener implements RequestListener {

    /**
     * The flag is volatile so that the unlocked check in rawRequest sees the change. It goes from
     * true to false once and is never reset, so a listener is not reused after unblock.
     */
    private volatile boolean block = true;

    public void beforeRequest() {
    }

    public void requestFinally() {
    }

    public int priority() {
      return 0;
    }

    /**
     * Returns false once the thread is allowed through. The wait sits in a loop so that a spurious
     * wakeup goes back to waiting. An interrupt ends the wait early; the interrupt flag is
     * restored and the request then proceeds even though the block is still set.
     */
    public boolean rawRequest(Object context, Object request, Object response) {
      String name = Thread.currentThread().getName();

      if (block) {
        log.log("Blocking request in thread [" + name + "]...");

        synchronized (this) {
          try {
            while (block) this.wait();// Do nothing while blocking.
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        log.log("Resumed request in thread [" + name + "].");
      }
      return false;
    }

    public void unblock() {
      // The unlocked check skips locking on repeated calls. The write and notifyAll happen under
      // the monitor, so a waiter cannot test block and then miss the wakeup before calling wait.
      if (block) {
        synchronized (this) {
          block = false;
          this.notifyAll();
        }
      }
    }
  }

  private static class LocalhostExcludingBlockingRequestListener extends BlockingRequestListener {
    private final Set<String> localAddresses = new TreeSet<String>();

    /**
     * "localhost" is resolved once, at construction. If resolution fails, the set stays empty and
     * every HTTP request is held as in the base class.
     */
    LocalhostExcludingBlockingRequestListener(){
      try {
        InetAddress[] addresses = InetAddress.getAllByName("localhost");

        for (int i = 0; i < addresses.length; i++) {
          InetAddress address = addresses[i];
          String host = address.getHostAddress();

          localAddresses.add(host);
        }

        log.log("Local addresses: " + localAddresses);
      } catch (UnknownHostException e) {
        log.error(e);
      }

    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      Class<?> requestClass = request.getClass();

      // Only interfaces declared directly by the request's own class are checked, so a class that
      // inherits the interface from a superclass is not recognized here and is held.
      if (classImplements(requestClass, "javax.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletRequest")) {
        try {
          // The method is looked up and called by reflection, so one listener serves both the
          // javax and jakarta request types without compiling against either.
          Method method = requestClass.getMethod("getRemoteHost");

          String host = (String) method.invoke(request);

          // Strips an IPv6 zone suffix before the comparison. For example, "fe80:0:0:0:0:0:0:1%1"
          // becomes "fe80:0:0:0:0:0:0:1". A null host throws here; that exception is logged and
          // the request is held.
          if (host.indexOf('%') != -1) {
            host = host.substring(0, host.indexOf('%'));
          }

          if (localAddresses.contains(host)) {
            log.log("Got request from local host '" + host + "', excluding from request blocker.");
            return false;
          } else {
            log.log("Got request from non-local host '" + host + "', blocking.");
          }
        } catch (Exception e) {
          log.error(e);
        }
      }

      // Non-local hosts, non-HTTP requests and any failure above all fall through to the blocking
      // wait.
      return super.rawRequest(context, request, response);
    }

    private boolean classImplements(Class<?> classObj, String javaxInterfaceName, String jakartaInterfaceName) {
      Class<?>[] interfaces = classObj.getInterfaces();

      for (int i = 0; i < interfaces.length; i++) {
        String interfaceName = interfaces[i].getName();

        if (interfaceName.equals(javaxInterfaceName) ||
            interfaceName.equals(jakartaInterfaceName)) {
          return true;
        }
      }

      return false;
    }
  }
}
