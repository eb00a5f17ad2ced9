package org.zeroturnaround.javarebel.integration.generic;

/**
 * Tells whether a target must be created anew.
 */
public interface UpdateChecker {
  boolean updated();
}
