/*
 * Keeps, inside each patched class, a static final String field listing the processor class names
 * that have already patched it, so a repeat can be detected. enableAvoid turns this protection on
 * for a processor, and checkAndMarkAvoidDuplicatePatching reads, checks and rewrites the field.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class AvoidDuplicatePatchingUtil {

  private static final String FIELD = "jrAlreadyPatched";

  public static <T extends JavassistClassBytecodeProcessor> T enableAvoid(T cbp) {
    cbp.withDuplicatePatchingProtection();
    return cbp;
  }

  /**
   * @return true if this class is already patched by the given processor
   */
  static boolean checkAndMarkAvoidDuplicatePatching(JavassistClassBytecodeProcessor cbp, CtClass ctClass) throws CannotCompileException {
    String cbpNames;

    try {
      CtField cbpsField = ctClass.getDeclaredField(FIELD);
      // The trailing comma makes the last entry match the same "name," pattern as the earlier
      // ones.
      cbpNames = cbpsField.getConstantValue() + ",";
      if (cbpNames.contains(cbp.getClass().getName() + ",")) {
        return true;
      }
      // The field is dropped and re-added with this processor appended, so "a.P1" becomes
      // "a.P1,a.P2".
      ctClass.removeField(cbpsField);
    }
    catch (NotFoundException e) {
      cbpNames = "";
    }

    // Interface fields cannot be private, so interfaces get a public field.
    ctClass.addField(CtField.make((ctClass.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" + cbpNames + cbp.getClass().getName() + "\";", ctClass));
    return false;
  }
}
