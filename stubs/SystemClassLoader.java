// Stand-in for the system class loader of a Java 8 JVM, which is a URLClassLoader: the JVM belongs
// to the host program that embeds it. Set with -Djava.system.class.loader=SystemClassLoader and
// --add-opens java.base/java.net=ALL-UNNAMED, so that JavaAdapter.AddClassPath can add URLs to it.
import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {
	public SystemClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
}
