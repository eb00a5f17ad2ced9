/*
 * Base RequestListener that does nothing on each callback, lets every request continue, and
 * reports a priority fixed at construction.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RequestListenerAdapter implements RequestListener {
  /**
   * Holds WeakUtil.weak applied to this adapter, built once per instance in the constructor.
   */
  public final RequestListener weak;

  private final int priority;

  public RequestListenerAdapter() {
    // The no-argument form uses priority 0.
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = WeakUtil.weak(this);
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    // by default always continue
    return false;
  }

  public void beforeRequest() throws Exception {
    // do nothing
  }

  public void requestFinally() throws Exception {
    // do nothing
  }

  public int priority() {
    return priority;
  }
}
