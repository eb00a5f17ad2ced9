/*
 * Checks that the duplicate-patching wrapper runs its inner processor only once per name over the
 * same bytes. The second pass over processed bytes leaves the greet processor's run count at 1. A
 * wrapper under the name other still applies and adds Serializable. The static marker field then
 * reads the greet class name followed by ",other", so every applied name is kept in order.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessorTest.AddGreet;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessorTest.Plain;

public class AvoidDuplicatePatchingCBPTest {

  @Test
  public void patchesOncePerProcessorName() throws Exception {
    AddGreet greet = new AddGreet();
    AvoidDuplicatePatchingCBP cbp = new AvoidDuplicatePatchingCBP(greet);
    byte[] once = TestAgent.process(cbp, Plain.class, TestAgent.bytes(Plain.class));
    byte[] twice = TestAgent.process(cbp, Plain.class, once);
    assertEquals(1, greet.runs);

    byte[] other = TestAgent.process(new AvoidDuplicatePatchingCBP(CBPs.implement(Serializable.class), "other"), Plain.class, twice);

    Class<?> patched = TestAgent.define(Plain.class, other);
    assertTrue(Serializable.class.isAssignableFrom(patched));
    Field marker = patched.getDeclaredField("jrAlreadyPatched");
    marker.setAccessible(true);
    assertEquals(AddGreet.class.getName() + ",other", marker.get(null));
  }
}
