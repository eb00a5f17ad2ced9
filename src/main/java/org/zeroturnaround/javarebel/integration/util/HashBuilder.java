/*
 * Collects strings, ints and booleans as bytes in one buffer, then hashes the concatenated bytes
 * with MiscUtil.hash32 when getHash is called. The order of the add calls changes the result.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;

/** Helper class for hash-code creation */
public class HashBuilder {
  private ByteArrayOutputStream bytes;
  
  public HashBuilder() {
    bytes = new ByteArrayOutputStream();
  }
  
  public void addStringToHash( String toBeAdded ) {
    if ( toBeAdded == null ) {
      // A null string adds a single zero byte, so it is not the same as adding nothing.
      bytes.write( 0 );
    } else {
      // getBytes() uses the platform default charset.
      byte[] b = toBeAdded.getBytes();
      bytes.write( b, 0, b.length );
    }
  }
  
  public void addStringsToHash( String... toBeAdded ) {
    if ( toBeAdded == null ) return;
    for ( String s : toBeAdded ) addStringToHash( s );
  }
  
  public void addIntToHash( int toBeAdded ) {
    // Writes little-endian, since write(int) keeps only the low 8 bits. For example, 0x01020304
    // adds 04 03 02 01.
    bytes.write( toBeAdded >> 0 );
    bytes.write( toBeAdded >> 8 );
    bytes.write( toBeAdded >> 16 );
    bytes.write( toBeAdded >> 24 );
  }
  
  public void addIntsToHash( int... toBeAdded ) {
    if ( toBeAdded == null ) return;
    for ( int i : toBeAdded ) addIntToHash( i );
  }
  
  public void addBooleanToHash( boolean toBeAdded ) {
    bytes.write( toBeAdded ? 1 : 0 );
  }
  
  /**
   * The buffer is not reset, so later adds extend the same input.
   */
  public int getHash() { return MiscUtil.hash32( bytes.toByteArray() ); }
}
