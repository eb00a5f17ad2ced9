/*
 * Wraps a Javassist bytecode processor so that it patches a class at most once per processor name.
 * process unwraps the delegate, reads a static String field in the class being patched that holds
 * a comma-separated list of names, and runs the delegate only if its own name is absent. After the
 * delegate succeeds, the field is rewritten with the name appended. The record is kept in the
 * patched class itself, so separate wrapper instances that use the same name also skip each
 * other's work.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * This wrapper ensures that when a cbp might patch given classes several
 * times, only the first processing is applied. The names of the processors
 * that already patched a class are recorded in a static field of that class.
 */
public class AvoidDuplicatePatchingCBP extends JavassistClassBytecodeProcessor {

  static private final Logger LOG = LoggerFactory.getLogger( "SDK-CBP" );
  static private final String FIELD = "jrAlreadyPatched";

  private final ClassBytecodeProcessor cbp;
  private final int priority;
  private final String cbpName;

  public AvoidDuplicatePatchingCBP( JavassistClassBytecodeProcessor cbp ) {
    this( cbp, cbp.getClass().getName() );
  }
  
  public AvoidDuplicatePatchingCBP( JavassistClassBytecodeProcessor cbp, String cbpName ) {
    // A processor loaded by a non-null class loader is wrapped through ClassLoaderLocalUtil.bind
    // and WeakUtil.weak, and getCBP later strips any ProxyClassBytecodeProcessor layers. A
    // processor with a null loader is stored as it is.
    if ( cbp.getClass().getClassLoader() != null )
      this.cbp = WeakUtil.weak( ClassLoaderLocalUtil.bind( cbp ) );
    else this.cbp = cbp;
    this.cbpName = cbpName;
    // The priority is read once here from the unwrapped processor, so priority() does not depend
    // on the stored reference.
    this.priority = cbp.priority();
  }

  private JavassistClassBytecodeProcessor getCBP() {
    ClassBytecodeProcessor cbp;
    // Follows getDelegate until it reaches something that is not a proxy. The result can be null,
    // which process checks for.
    for ( cbp = this.cbp; cbp instanceof ProxyClassBytecodeProcessor; ) cbp = ( ( ProxyClassBytecodeProcessor ) cbp ).getDelegate();
    return ( JavassistClassBytecodeProcessor ) cbp;
  }

  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    JavassistClassBytecodeProcessor cbp = getCBP();
    // With no delegate, the class is left untouched and no name is recorded.
    if ( cbp == null ) return;
    LOG.info( "Check for duplicate patching of class: " + ctClass.getName() + " by: " + cbpName );
    if ( !isAlreadyPatched( ctClass ) ) {
      LOG.info( "Patching class: " + ctClass.getName() + " by: " + cbpName );
      cbp.process( cp, cl, ctClass );
      // The name is recorded only after the delegate returns normally. If process throws, the
      // class stays unmarked.
      setAlreadyPatched( ctClass );
    }
    else LOG.info( "Class: " + ctClass.getName() + " already patched, skipping: " + cbpName );
  }

  public int priority() {
    return priority;
  }
  
  private boolean isAlreadyPatched( CtClass ctClass ) throws Exception {
    try {
      CtField cbpsField = ctClass.getDeclaredField( FIELD );
      // For example, a field value of "A,B" with cbpName "B" splits into ["A","B"] and returns
      // true.
      String[] cbpNames = ( ( String ) cbpsField.getConstantValue() ).split( "," );
      for ( int i = 0; i < cbpNames.length; i++ ) {
        String cbpName = cbpNames[ i ];
        if ( cbpName.equals( this.cbpName ) ) return true;
      }
      return false;
    }
    catch ( NotFoundException e ) { 
      // A missing field means no processor has recorded itself on this class yet.
      return false;
    }
  }
  
  private void setAlreadyPatched( CtClass ctClass ) throws Exception {
    try {
      CtField cbpsField = ctClass.getDeclaredField( FIELD );
      String cbpNames = ( String ) cbpsField.getConstantValue();
      // A constant's value cannot be edited in place, so the field is removed and re-added with
      // the name appended, e.g. "A" becomes "A,B". Interface fields must be public, while class
      // fields stay private.
      ctClass.removeField( cbpsField );
      ctClass.addField( 
          CtField.make( 
              ( ctClass.isInterface() ? "public" : "private" ) + " static final String " + 
              FIELD + " = \"" + cbpNames + "," + cbpName + "\";", 
              ctClass 
          ) 
      );
    } catch ( NotFoundException e ) {
      // The first processor to patch the class creates the field holding only its own name.
      ctClass.addField( 
          CtField.make( 
              ( ctClass.isInterface() ? "public" : "private" ) + " static final String " + 
              FIELD + " = \"" + cbpName + "\";", 
              ctClass 
          ) 
      );
    }
  }
}
