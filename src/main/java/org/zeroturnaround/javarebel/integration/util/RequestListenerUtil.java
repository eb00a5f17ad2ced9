package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Provides utility methods around {@link RequestListener}s.
 */
public class RequestListenerUtil {
  /**
   * Checks the current context classloader and if possible it binds the context class loader to the {@link RequestListener}
   *  so that when the listeners are called context class loader is set to the one used in the instantiation.
   *  Returns a weak listener if can't set the context class loader.
   */
  public static RequestListener bindContextClassLoader(RequestListener listener) {
    return bindClassLoader(listener, MiscUtil.getContextClassLoader());
  }

  /**
   * Returns weak listeners or bound listeners where classloader is used as the context class loader.
   *
   * @return a weak listener or {@link RequestListenerUtil.BoundRequestListener} if the classloader is not null and we can set the context class loader.
   */
  public static RequestListener bindClassLoader(RequestListener listener, ClassLoader cl) {
    // A null loader, or a thread whose context loader cannot be changed, falls back to a plain
    // weak listener.
    return (canSetTCL() && cl != null) ? new BoundRequestListener(listener, cl) : WeakUtil.weak(listener);
  }

  private static class BoundRequestListener implements RequestListener, WeakUtil.RemovableListener {
    private final WeakReference<RequestListener> targetRef;
    private final WeakReference<ClassLoader> classLoderRef;
    private final String identity;
    private final int priority;

    public BoundRequestListener(RequestListener target, ClassLoader cl) {
      // The target is held only weakly, so this wrapper never keeps it alive; once it is
      // collected, every callback becomes a no-op.
      this.targetRef = new WeakUtil.WeakListenerReference<RequestListener>(this, target);
      // The class loader is also held weakly, so a registered listener does not pin it in memory.
      this.classLoderRef = new WeakReference<ClassLoader>(cl);
      // Identity and priority are captured now because the target may be gone when toString() or
      // priority() is called later.
      this.identity = "boundCL(" + MiscUtil.identityToString(cl) + ")[" + MiscUtil.dumpToString(target) + "]";
      this.priority = target.priority();
    }

    private ClassLoader getClassLoader() {
      return this.classLoderRef.get();
    }

    private RequestListener getTarget() {
      return this.targetRef.get();
    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response)
        throws Exception {

      RequestListener target = this.getTarget();
      // The target has been collected, so report the request as not handled.
      if (target == null) {
        return false;
      }

      ClassLoader cl = this.getClassLoader();
      // If the loader has been collected, the target still runs, just without switching the
      // context loader.
      boolean hasCl = (cl != null);
      ClassLoader old = hasCl ? MiscUtil.setContextClassLoader(cl) : null;
      try {
        return target.rawRequest(context, request, response);
      }
      finally {
        if (hasCl) {
          MiscUtil.setContextClassLoader(old);
        }
      }
    }

    @Override
    public void beforeRequest() throws Exception {
      RequestListener target = this.getTarget();
      if (target == null) {
        return;
      }

      ClassLoader cl = this.getClassLoader();
      boolean hasCl = (cl != null);
      ClassLoader old = hasCl ? MiscUtil.setContextClassLoader(cl) : null;
      try {
        target.beforeRequest();
      }
      finally {
        if (hasCl) {
          MiscUtil.setContextClassLoader(old);
        }
      }
    }

    @Override
    public void requestFinally() throws Exception {
      RequestListener target = this.getTarget();
      if (target == null) {
        return;
      }

      ClassLoader cl = this.getClassLoader();
      boolean hasCl = (cl != null);
      ClassLoader old = hasCl ? MiscUtil.setContextClassLoader(cl) : null;
      try {
        target.requestFinally();
      }
      finally {
        if (hasCl) {
          MiscUtil.setContextClassLoader(old);
        }
      }
    }

    @Override
    public int priority() {
      return this.priority;
    }

    @Override
    public String toString() {
      return identity;
    }

    @Override
    public void remove() {
      RequestIntegrationFactory.getInstance().removeRequestListener(this);
    }
  }

  /**
   * Only the calling thread is checked, so the result depends on the thread that does the binding.
   */
  private static boolean canSetTCL() {
    // The context class loader is not changed on com.evermind.server.ApplicationServerThread threads
    return !("com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName()));
  }
}
