// Compile-time stand-in for the JDK 8 internal class sun.misc.Cleaner, which JDK 17 lacks.
// javac patches it into jdk.unsupported (see pom.xml); it is never packed or loaded at run time.
package sun.misc;

public class Cleaner
{
  public void clean()
  {
  }
}
