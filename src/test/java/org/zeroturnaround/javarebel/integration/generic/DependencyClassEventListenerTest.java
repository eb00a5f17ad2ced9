/*
 * Wraps Recorder in a DependencyClassEventListener for Target with Dependency and Other as
 * dependencies, then sends events by hand while switching the host's reloading flags. The first
 * test expects an event for Dependency to reach the recorder once as type 2 for Target while only
 * Dependency is reloading. It expects nothing more while Other is reloading too, or for a class
 * outside the list, and the priority to come from the wrapped listener. The second test expects
 * every missing argument to be refused.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class DependencyClassEventListenerTest {

  static class Recorder implements ClassEventListener {
    final List<Object> events = new ArrayList<Object>();

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
      events.add(eventType + " " + klass.getSimpleName());
    }

    public int priority() {
      // A value other than the default, so the check at the end shows the priority is taken from
      // this listener.
      return 7;
    }
  }

  static class Target {
  }

  static class Dependency {
  }

  static class Other {
  }

  @Test
  public void dependencyChangeReachesTargetUnlessOneIsReloading() throws Exception {
    Recorder recorder = new Recorder();
    // Two dependencies, so one can be flagged as reloading while the event is for the other.
    List<Class<?>> dependencies = new ArrayList<Class<?>>();
    dependencies.add(Dependency.class);
    dependencies.add(Other.class);
    ClassEventListener listener = new DependencyClassEventListener(Target.class, dependencies, recorder);
    Collection<ClassEventListener.ChangeType> none = Collections.emptySet();

    // the changed class itself is being reloaded
    ReloaderFactory.host().setReloading(Dependency.class, true);
    listener.onClassEvent(1, Dependency.class, none);
    assertEquals(Collections.singletonList("2 Target"), recorder.events);

    ReloaderFactory.host().setReloading(Other.class, true);
    listener.onClassEvent(1, Dependency.class, none);
    // The host's flags are shared state, so both are cleared before the next steps run.
    ReloaderFactory.host().setReloading(Other.class, false);
    ReloaderFactory.host().setReloading(Dependency.class, false);
    // Still only the first event: none was added while Other was reloading.
    assertEquals(1, recorder.events.size());

    // a class that is no dependency
    listener.onClassEvent(1, String.class, none);
    assertEquals(1, recorder.events.size());
    assertEquals(7, listener.priority());
  }

  @Test
  public void missingArgumentsAreRefused() {
    List<Class<?>> dependencies = Collections.<Class<?>>singletonList(Dependency.class);
    // Each row leaves out one argument: a null target, an empty list, a null list and a null
    // listener; every row must raise IllegalArgumentException.
    Object[][] cases = {
        { null, dependencies, new Recorder() },
        { Target.class, Collections.emptyList(), new Recorder() },
        { Target.class, null, new Recorder() },
        { Target.class, dependencies, null } };
    for (Object[] c : cases) {
      try {
        new DependencyClassEventListener((Class<?>) c[0], (List<Class<?>>) c[1], (ClassEventListener) c[2]);
        throw new AssertionError("accepted a missing argument");
      }
      catch (IllegalArgumentException expected) {
      }
    }
  }
}
