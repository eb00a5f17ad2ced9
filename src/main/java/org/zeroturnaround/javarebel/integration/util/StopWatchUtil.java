package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;

public class StopWatchUtil {

  /**
   * Yields "<LoggerFactory name>.getInstance()"; if LoggerFactory is missing, class initialization
   * fails.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance()";

  /**
   * Adds a stop watch field to the class, starts it at the beginning of the
   * method and stops it when the method finishes.
   */
  public static void surroundWithStopWatch(ClassPool pool, CtClass clazz, CtMethod method, String operationDesc) throws Exception {

    // create the new field for keeping track of stop watch
    String addedFieldName = generateName();
    // check if there's already such a field and generate the new name if there is
    while (checkIfFieldExists(clazz, addedFieldName)) {
      addedFieldName = generateName();
    }
    CtField addedField = new CtField(pool.get("org.zeroturnaround.javarebel.StopWatch"), addedFieldName, clazz);

    clazz.addField(addedField, "null");
    // operationDesc lands inside a string literal of generated source, so it must not hold quotes
    // or backslashes.
    method.insertBefore(addedFieldName + " = " + LOG + ".createStopWatch(\"" + operationDesc + "\");");
    // With true the stop code runs as a finally block, also on exceptions; the null check covers a
    // throw before the field was assigned.
    method.insertAfter("if (" + addedFieldName + " != null) {" + addedFieldName + ".stop();" + "}", true);

  }

  private static String generateName() {
    // Suffix is 0 to 9999; the caller retries on a clash with a declared field.
    int suffix = (int) (Math.random() * 10000D);
    return "__jrStopWatch" + suffix;
  }

  private static boolean checkIfFieldExists(CtClass clazz, String fieldName) {
    try {
      clazz.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

}
