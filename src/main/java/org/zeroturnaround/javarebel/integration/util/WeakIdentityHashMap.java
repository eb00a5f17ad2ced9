package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity. An entry goes once its key is
 * collected.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<IdentityWeakReference, V> map = new HashMap<IdentityWeakReference, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  public V get(Object key) {
    expunge();
    return map.get(new IdentityWeakReference(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new IdentityWeakReference(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new IdentityWeakReference(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new IdentityWeakReference(key, null));
  }

  public int size() {
    expunge();
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  /**
   * A read-only snapshot of the entries whose keys are still alive.
   */
  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<IdentityWeakReference, V> e : map.entrySet()) {
      Object key = e.getKey().get();
      if (key != null) {
        result.add(new SimpleImmutableEntry<K, V>((K) key, e.getValue()));
      }
    }
    return Collections.unmodifiableSet(result);
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null; ) {
      map.remove(ref);
    }
  }

  private static final class IdentityWeakReference extends WeakReference<Object> {
    private final int hash;

    IdentityWeakReference(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      this.hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    /**
     * A reference whose key is collected equals only itself, so expunge can still remove it.
     */
    public boolean equals(Object o) {
      if (this == o) return true;
      Object key = get();
      return key != null && o instanceof IdentityWeakReference && key == ((IdentityWeakReference) o).get();
    }
  }
}
