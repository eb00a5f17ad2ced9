/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

/**
 * Marks a servlet context that the host integrates with.
 */
public interface RebelServletContext {
}
