/*
 * Patches Worker's bytecode so that work runs inside a stop watch, loads the patched class through
 * the test agent, and calls it once normally and once so that it throws. The stop watch reports
 * through the host logger to System.err, so the test turns trace on and captures System.err around
 * the calls.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StopWatchUtilTest {

  public static class Worker {
    public int work(boolean fail) {
      if (fail) throw new IllegalStateException("failed");
      return 1;
    }
  }

  @Test
  public void stopWatchStopsAlsoWhenMethodThrows() throws Exception {
    Class<?> patched = TestAgent.load(new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        StopWatchUtil.surroundWithStopWatch(cp, ctClass, ctClass.getDeclaredMethod("work"), "working");
      }
    }, Worker.class);
    Object worker = patched.newInstance();
    Method work = patched.getMethod("work", boolean.class);

    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The logger stub writes trace only while this property is true; both it and System.err are
    // restored in the finally block.
    System.setProperty("host.log.trace", "true");
    System.setErr(new PrintStream(log, true));
    try {
      assertEquals(1, work.invoke(worker, false));
      try {
        work.invoke(worker, true);
        throw new AssertionError("work did not throw");
      }
      catch (InvocationTargetException e) {
        assertTrue(e.getCause() instanceof IllegalStateException);
      }
    }
    finally {
      System.setErr(err);
      System.clearProperty("host.log.trace");
    }
    // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the matches:
    // two, one for the normal call and one for the throwing call.
    assertEquals(2, log.toString().split("working took", -1).length - 1);
  }
}
