/*
 * wrap builds a JDK dynamic proxy for the interfaces that the target's class declares directly.
 * Every call goes to ReloadingMethodHandler, which, for methods not declared by Object, asks the
 * UpdateChecker whether anything changed. On an update it replaces the target with a new instance
 * from the Factory; a Builder is adapted to a Factory through BuilderFactory. The call is then
 * made reflectively on the current target.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

/**
 * Wraps a target object in a proxy that re-creates the target
 * whenever the update checker reports an update.
 */
public class ReloadingProxyFactory {
  
  public static class BuilderFactory implements Factory {
    private final Builder builder;
    
    public BuilderFactory( Builder builder ) {
      this.builder = builder;
    }
    
    public Object create() throws Throwable {
      return builder.__buildTarget();
    }
  }

  /** Returns proxy that implements the interfaces declared directly by the target class */
  public static Object wrap( Object target, Builder builder, UpdateChecker up2date ) {
    return wrap( target, new BuilderFactory( builder ), up2date );
  }

  /** Returns proxy that implements the interfaces declared directly by the target class */
  public static Object wrap( Object target, Factory factory, UpdateChecker up2date ) {
    Class<?> klass = target.getClass();
    // Interfaces inherited only from superclasses are not included. A target class that declares
    // none gives a proxy that implements no interfaces.
    return Proxy.newProxyInstance( 
        klass.getClassLoader(), klass.getInterfaces(), new ReloadingMethodHandler( target, factory, up2date ) 
    );
  }

  private static final class ReloadingMethodHandler implements InvocationHandler {
    private Object target;
    private final Factory factory;
    private final UpdateChecker up2date;

    private ReloadingMethodHandler( Object target, Factory factory, UpdateChecker up2date ) {
      this.target = target;
      this.factory = factory;
      this.up2date = up2date;
    }

    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
      try {
        method.setAccessible( true );
        return method.invoke( getTarget( method ), args );
      } 
      catch ( InvocationTargetException e ) {
        // Unwraps the reflection wrapper so that callers see the exception the target method
        // threw.
        throw e.getTargetException();
      }
    }

    /**
     * synchronized makes the update check and the target swap atomic across threads. The
     * reflective call itself runs outside the lock.
     */
    public synchronized Object getTarget( Method method ) throws Throwable {
      // equals, hashCode and toString reach the proxy as Object methods, so they use the current
      // target without checking for updates.
      if ( !Object.class.equals( method.getDeclaringClass() ) ) {
        if ( up2date.updated() ) {
          try { target = factory.create(); } 
          catch ( Throwable t ) { LoggerFactory.getLogger( "Util" ).error( t ); /* keep the previous target */ }
        }
      }
      return target;
    }
  }

  public static interface Builder {
    public Object __buildTarget() throws Throwable;
  }
}
