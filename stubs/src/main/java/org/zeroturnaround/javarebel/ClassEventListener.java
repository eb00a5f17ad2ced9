/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {
  /**
   * The kinds of change in a class event; the library passes them on unread.
   */
  enum ChangeType {
  }

  void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception;

  int priority();
}
