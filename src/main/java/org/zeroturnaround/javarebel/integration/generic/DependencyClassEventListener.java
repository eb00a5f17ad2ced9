package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Base class for wrappers where change events are caused by classes we depend on.
 */
public class DependencyClassEventListener implements ClassEventListener {
  /**
   * The target class is held weakly so this listener does not keep it or its loader reachable.
   */
  private final Reference<Class<?>> klass;
  private final Collection<Class<?>> dependencies;
  private final ClassEventListener target;

  public DependencyClassEventListener(Class<?> klass, Collection<Class<?>> dependencies, ClassEventListener target) {
    if (klass == null) {
      throw new IllegalArgumentException("Class must be provided");
    }
    if (dependencies == null || dependencies.isEmpty()) {
      throw new IllegalArgumentException("Dependencies must be provided");
    }
    if (target == null) {
      throw new IllegalArgumentException("target listener must be provided");
    }

    // The dependencies are copied into a weak set, so later changes to the caller's collection
    // have no effect here.
    this.klass = new WeakReference<Class<?>>(klass);

    this.dependencies = WeakUtil.createWeakHashSet(dependencies); // weak
    this.target = target;
  }

  /**
   * The event is forwarded only when the event class is one of the dependencies, no other
   * dependency is still reloading, and the target class is still reachable. It is passed on as
   * an event on the target class, not on the class that changed.
   */
  public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
    if (!dependencies.contains(klass) || ReloaderUtil.isReloadingAnyClass(dependencies, klass)) {
      return;
    }
    Class<?> targetClass = this.klass.get();
    if (targetClass == null) {
      return; // no need to do anything anymore, class has been GCed
    }

    target.onClassEvent(2, targetClass, changeTypes);
  }

  /**
   * Uses the wrapped listener's priority, so wrapping does not change ordering.
   */
  public int priority() {
    return target.priority();
  }

  public Object getTarget() {
    return target;
  }

  public String toString() {
    return "DependencyClassEventListener[" + MiscUtil.dumpToString(target) + "]";
  }
}
