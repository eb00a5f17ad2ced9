/*
 * Lets the host hold a plug-in's listeners and processors only weakly. Request and file listener
 * wrappers keep their target in a WeakListenerReference on one shared queue. A daemon thread waits
 * on that queue and, once a target is collected, calls the wrapper's remove, which unregisters the
 * wrapper from RequestIntegrationFactory or ResourceIntegrationFactory. Between collection and
 * removal every callback does nothing and answers false or 0. Processor wrappers use a plain
 * WeakReference and never unregister; after collection they pass the bytes through unchanged.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.ProxyClassBytecodeProcessor;

/**
 * Weak collections and wrappers that hold their targets weakly, so registering with the host does
 * not keep a plug-in's objects alive.
 */
public class WeakUtil {

  /**
   * A set that holds its elements weakly.
   */
  public static <T> Set<T> createWeakHashSet(Collection<? extends T> elements) {
    // Backed by a WeakHashMap, so elements are matched by equals and hashCode, and an element
    // drops out once nothing else holds it.
    Set<T> result = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
    result.addAll(elements);
    return result;
  }

  /**
   * Forwards to the listener while it lives; afterwards does nothing and removes itself from the
   * host.
   */
  public static RequestListener weak(RequestListener target) {
    return new WeakRequestListener(target);
  }

  /**
   * Forwards to the listener while it lives; afterwards does nothing and removes itself from the
   * host.
   */
  public static FileEventListener weak(FileEventListener target) {
    return new WeakFileEventListener(target);
  }

  /**
   * Forwards to the processor while it lives; afterwards returns the bytes unchanged.
   */
  public static ProxyClassBytecodeProcessor weak(ClassBytecodeProcessor target) {
    return new WeakClassBytecodeProcessor(target);
  }

  /**
   * A listener that can take itself off the host.
   */
  public interface RemovableListener {
    void remove();
  }

  /**
   * A weak reference that has its owner removed once the target is collected.
   */
  public static class WeakListenerReference<T> extends WeakReference<T> {
    /**
     * The remover thread below is the only consumer of this queue, and this private queue is only
     * ever given to WeakListenerReference instances, so the cast in the thread always holds.
     */
    private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    static {
      Thread remover = new Thread("weak-listener-remover") {
        public void run() {
          // queue.remove blocks until a target is collected. Catching Throwable keeps the thread
          // running after a failing remove, so later targets are still taken off the host.
          while (true) {
            try {
              ((WeakListenerReference<?>) queue.remove()).owner.remove();
            }
            catch (Throwable e) {
              // keep removing the owners of the next collected targets
            }
          }
        }
      };
      // Daemon, so this endless loop does not keep the JVM from exiting.
      remover.setDaemon(true);
      remover.start();
    }

    /**
     * Held strongly. The wrapper holds this reference and the reference holds the wrapper, so
     * while the host keeps the wrapper registered the reference stays reachable and can be
     * enqueued.
     */
    private final RemovableListener owner;

    public WeakListenerReference(RemovableListener owner, T target) {
      super(target, queue);
      this.owner = owner;
    }
  }

  private static abstract class WeakListener<T> implements RemovableListener {
    protected final WeakListenerReference<T> target;

    WeakListener(T target) {
      // The wrapper passes itself as owner, which lets the remover thread call its remove once the
      // target is gone.
      this.target = new WeakListenerReference<T>(this, target);
    }

    public String toString() {
      // dumpToString keeps a throwing target toString from breaking this one; after collection it
      // prints weak[null].
      return "weak[" + MiscUtil.dumpToString(target.get()) + "]";
    }
  }

  private static class WeakRequestListener extends WeakListener<RequestListener> implements RequestListener {
    WeakRequestListener(RequestListener target) {
      super(target);
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      RequestListener listener = target.get();
      // After collection the request is reported as not handled.
      return listener != null && listener.rawRequest(context, request, response);
    }

    public void beforeRequest() throws Exception {
      RequestListener listener = target.get();
      if (listener != null) listener.beforeRequest();
    }

    public void requestFinally() throws Exception {
      RequestListener listener = target.get();
      if (listener != null) listener.requestFinally();
    }

    public int priority() {
      RequestListener listener = target.get();
      // After collection the priority falls back to 0.
      return listener == null ? 0 : listener.priority();
    }

    public void remove() {
      // Removes this wrapper, which is the object the caller registered, not the collected target.
      RequestIntegrationFactory.getInstance().removeRequestListener(this);
    }
  }

  private static class WeakFileEventListener extends WeakListener<FileEventListener> implements FileEventListener {
    WeakFileEventListener(FileEventListener target) {
      super(target);
    }

    public boolean isRecursive() {
      FileEventListener listener = target.get();
      // Reports false once the target is collected.
      return listener != null && listener.isRecursive();
    }

    public void onFileAdd(File file) {
      FileEventListener listener = target.get();
      if (listener != null) listener.onFileAdd(file);
    }

    public void onFileChange(File file) {
      FileEventListener listener = target.get();
      if (listener != null) listener.onFileChange(file);
    }

    public void onFileRemove(File file) {
      FileEventListener listener = target.get();
      if (listener != null) listener.onFileRemove(file);
    }

    public void onFileDirty(File file) {
      FileEventListener listener = target.get();
      if (listener != null) listener.onFileDirty(file);
    }

    public void onFailure() {
      FileEventListener listener = target.get();
      if (listener != null) listener.onFailure();
    }

    public void remove() {
      // Removes this wrapper, the object registered with the host.
      ResourceIntegrationFactory.getInstance().removeFileListener(this);
    }
  }

  private static class WeakClassBytecodeProcessor implements ProxyClassBytecodeProcessor {
    private final WeakReference<ClassBytecodeProcessor> target;
    private final int priority;

    WeakClassBytecodeProcessor(ClassBytecodeProcessor target) {
      this.target = new WeakReference<ClassBytecodeProcessor>(target);
      // The priority is read once, here, so it stays the same after the target is collected; a
      // null target fails at this point.
      this.priority = target.priority();
    }

    public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
      ClassBytecodeProcessor cbp = target.get();
      // After collection the input array itself is returned, so the class is loaded unchanged.
      return cbp == null ? bytecode : cbp.process(cl, classname, bytecode);
    }

    public int priority() {
      return priority;
    }

    public ClassBytecodeProcessor getDelegate() {
      // Null once the processor has been collected.
      return target.get();
    }

    public String toString() {
      return "weak[" + MiscUtil.dumpToString(target.get()) + "]";
    }
  }
}
