/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps processed class bytes in memory.
 */
public class ClassBytecodeProcessorCache {
  private final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();

  public String computeKey(String classname, byte[] bytecode, ClassBytecodeProcessor cbp, String policyKey) {
    try {
      String digest = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytecode)).toString(16);
      return cbp.getClass().getName() + "|" + classname + "|" + digest + "|" + policyKey;
    }
    catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  public byte[] get(String key) {
    return entries.get(key);
  }

  public void put(String key, byte[] bytes) {
    entries.put(key, bytes);
  }
}
