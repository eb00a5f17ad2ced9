/*
 * Puts a cache of transformed bytecode in front of Javassist processing. The key is computed from
 * the class name, the original bytes, this processor and the policy's key string. A hit returns
 * the stored bytes and skips the transformation; a miss transforms the class and stores the
 * result. Subclasses override getCachingPolicy to turn caching off, or to add to the key any
 * condition that changes their output.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ClassBytecodeProcessorCache;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private final static Logger log = LoggerFactory.getLogger("CBP-Cache");
  private final static ClassBytecodeProcessorCache cbpCache = IntegrationFactory.getInstance().getClassBytecodeProcessorCache();

  @Override
  protected final byte[] process(ClassPool cp, ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    CachingPolicy cachingPolicy = getCachingPolicy(cp, cl);

    String cacheKey = null;
    if (cachingPolicy != CachingPolicy.NEVER) {
      cacheKey = cbpCache.computeKey(classname, bytecode, this, cachingPolicy.getKey());
      if (cacheKey != null) {
        byte[] cachedBytes = cbpCache.get(cacheKey);
        if (cachedBytes != null) {
          log.trace("Found cached bytes for {} on {}", getClass().getName(), classname);
          return cachedBytes;
        }
      }
    }

    byte[] processedBytes = super.process(cp, cl, classname, bytecode);

    if (cacheKey != null) {
      log.trace("Caching transformation of {} on {}", getClass().getName(), classname);
      cbpCache.put(cacheKey, processedBytes);
    }
    return processedBytes;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.ALWAYS;
  }

  /**
   * ALWAYS and NEVER both carry a null key and differ only by identity, since process compares
   * with !=. So withKey(null) behaves like ALWAYS, not NEVER.
   */
  public static class CachingPolicy {
    public final static CachingPolicy ALWAYS = new CachingPolicy(null);
    public final static CachingPolicy NEVER = new CachingPolicy(null);

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    /**
     * Yields the same key as the varargs form called with a single flag: "1" or "0".
     */
    public static CachingPolicy keyOnFlags(boolean flag) {
      return new CachingPolicy(flag ? "1" : "0");
    }

    /**
     * One character per flag, in argument order: (true, false, true) gives "101".
     */
    public static CachingPolicy keyOnFlags(boolean... flags) {
      StringBuilder sb = new StringBuilder();
      for (boolean flag : flags) {
        sb.append(flag ? '1' : '0');
      }
      return new CachingPolicy(sb.toString());
    }

    /**
     * Records the presence of each named class in order. If the first class is present and the
     * second is missing, the key is "10", so cached results differ with the set of available
     * classes.
     */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] flags = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        flags[i] = JavassistUtil.hasClass(cp, classNames[i]);
      }
      return keyOnFlags(flags);
    }

    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key);
    }
  }
}
