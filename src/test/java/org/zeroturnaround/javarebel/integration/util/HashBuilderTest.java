/*
 * Checks that the hash builder gives equal hashes for equal input and different hashes when the
 * string, the int or the boolean changes.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HashBuilderTest {

  /**
   * A null is passed among the strings, so it is part of every hash here. In one case the int
   * differs only by a shift of eight bits, 1 against 256.
   */
  private static int hash(String s, int i, boolean b) {
    HashBuilder builder = new HashBuilder();
    builder.addStringsToHash(s, null);
    builder.addIntsToHash(i);
    builder.addBooleanToHash(b);
    return builder.getHash();
  }

  @Test
  public void equalInputsGiveEqualHashes() {
    assertEquals(hash("a", 1, true), hash("a", 1, true));
    assertNotEquals(hash("a", 1, true), hash("b", 1, true));
    assertNotEquals(hash("a", 1, true), hash("a", 1 << 8, true));
    assertNotEquals(hash("a", 1, true), hash("a", 1, false));
  }
}
