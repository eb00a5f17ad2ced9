import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CBPs;

/**
 * A plug-in's processor, built with CBPs, makes a small class a Supplier. The example plays the
 * agent: it runs the class's bytes through the processor, loads the result and calls the new method.
 */
public class Example {

  public static class Greeting {
    public String name = "world";
  }

  public static void main(String[] args) throws Exception {
    ClassBytecodeProcessor cbp = CBPs.implement(Supplier.class)
        .addMethod("public Object get() { return \"Hello, \" + name + \"!\"; }");

    String name = Greeting.class.getName();
    byte[] bytes = cbp.process(Example.class.getClassLoader(), name.replace('.', '/'), read(name));

    Class<?> patched = new ClassLoader(Example.class.getClassLoader()) {
      Class<?> define() {
        return defineClass(name, bytes, 0, bytes.length);
      }
    }.define();
    Supplier<?> greeting = (Supplier<?>) patched.getDeclaredConstructor().newInstance();
    System.out.println(greeting.get());
  }

  private static byte[] read(String name) throws Exception {
    try (InputStream in = Example.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }
}
