/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

/**
 * Writes to System.err with the logger's name. Each {} in a message takes the next argument, and a
 * trailing Throwable is printed with its stack trace. Trace is on only while the system property
 * host.log.trace is true.
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void log(String msg) {
    print("", msg);
  }

  public void echoPrefix(String msg) {
    print("", msg);
  }

  public void trace(String msg, Object... args) {
    if (isTraceEnabled()) print("TRACE ", msg, args);
  }

  public void info(String msg, Object... args) {
    print("INFO ", msg, args);
  }

  public void warn(String msg, Object... args) {
    print("WARN ", msg, args);
  }

  public void error(Throwable e) {
    print("ERROR ", String.valueOf(e), e);
  }

  public void error(String msg, Object... args) {
    print("ERROR ", msg, args);
  }

  public void errorEcho(Throwable e) {
    error(e);
  }

  public void errorEcho(String msg, Throwable e) {
    error(msg, e);
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("host.log.trace");
  }

  public boolean isEnabled() {
    return true;
  }

  public StopWatch createStopWatch(String operation) {
    return new StopWatch(this, operation);
  }

  private void print(String level, String msg, Object... args) {
    StringBuilder sb = new StringBuilder(level).append('[').append(name).append("] ");
    int used = 0;
    int from = 0;
    for (int at; (at = msg.indexOf("{}", from)) != -1 && used < args.length; from = at + 2) {
      sb.append(msg, from, at).append(args[used++]);
    }
    sb.append(msg.substring(from));
    System.err.println(sb);
    if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace();
    }
  }
}
