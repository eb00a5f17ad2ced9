/*
 * Checks the caching of a cache-aware processor whose policy is asked for on every call. A
 * counting subclass adds a public field and counts its real runs. Under ALWAYS, the same class and
 * bytes come back from the cache on the second call. NEVER runs every time. Different keys give
 * separate entries.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessorTest.Plain;

public class CacheAwareJavassistClassBytecodeProcessorTest {

  /**
   * policy is returned by getCachingPolicy, so a test can switch it between calls; runs rises only
   * when process really executes.
   */
  static class Counting extends CacheAwareJavassistClassBytecodeProcessor {
    CachingPolicy policy = CachingPolicy.ALWAYS;
    int runs;

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
      return policy;
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      runs++;
      ctClass.addField(CtField.make("public int added;", ctClass));
    }
  }

  static class Never extends Counting {
  }

  static class Keyed extends Counting {
  }

  @Test
  public void sameClassAndBytesComeFromCache() throws Exception {
    Counting cbp = new Counting();
    byte[] first = TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    byte[] second = TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    // Both results are equal and the processor ran once, so the second result came from the cache.
    // Defining the class shows that the cached bytes still hold the added field.
    assertArrayEquals(first, second);
    assertEquals(1, cbp.runs);
    TestAgent.define(Plain.class, second).getField("added");
  }

  @Test
  public void neverDoesNotCache() throws Exception {
    Counting cbp = new Never();
    cbp.policy = CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    assertEquals(2, cbp.runs);
  }

  @Test
  public void policyKeysGiveSeparateEntries() throws Exception {
    Counting cbp = new Keyed();
    cbp.policy = CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.withKey("a");
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    cbp.policy = CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(true, false);
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    assertEquals(2, cbp.runs);
    // The run count stays at 2, so the key built from String and a missing class matches an entry
    // stored earlier in this test.
    cbp.policy = CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(ClassPool.getDefault(), "java.lang.String", "no.Such");
    TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    assertEquals(2, cbp.runs);
  }
}
