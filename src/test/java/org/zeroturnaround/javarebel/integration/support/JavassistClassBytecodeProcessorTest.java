package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.TestLoader;

public class JavassistClassBytecodeProcessorTest {

  public static class Plain {
  }

  static class AddGreet extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.addMethod(CtNewMethod.make("public String greet() { return \"hello\"; }", ctClass));
    }
  }

  @Test
  public void processAddsMethod() throws Exception {
    Class<?> patched = TestLoader.load(new AddGreet(), Plain.class);
    assertEquals("hello", patched.getMethod("greet").invoke(patched.newInstance()));
  }
}
