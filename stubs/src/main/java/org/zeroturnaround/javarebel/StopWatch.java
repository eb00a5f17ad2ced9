/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

/**
 * Measures one operation from its creation; stop() traces the time it took.
 */
public class StopWatch {
  private final Logger log;
  private final String operation;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String operation) {
    this.log = log;
    this.operation = operation;
  }

  public void stop() {
    log.trace("{} took {} us", operation, (System.nanoTime() - start) / 1000);
  }
}
