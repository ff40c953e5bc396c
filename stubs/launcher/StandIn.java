import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in launcher for the servers that cannot be had here (JBoss, OC4J, WebLogic, WebSphere). It starts the
 * real Tomcat 7.0.50 inside a class loader whose class name holds what InstallerUtil.getServerType looks for,
 * with Tomcat's common.loader left empty so that this loader is the applications' parent.
 * Arguments: the loader's class name, then Bootstrap's own (start, stop). System properties: catalina.home,
 * catalina.base, and standin.info, the folder whose org/apache/catalina/util/ServerInfo.properties is read
 * ahead of catalina.jar's. The environment variable WAS_CLASSPATH is the server class path, as WebSphere's
 * administrative console sets it.
 */
public class StandIn {
	public static void main(String[] args) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(new File(System.getProperty("standin.info")).toURI().toURL());
		String serverClassPath = System.getenv("WAS_CLASSPATH");
		if (serverClassPath != null && serverClassPath.length() > 0) {
			for (String entry : serverClassPath.split(File.pathSeparator)) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		File home = new File(System.getProperty("catalina.home"));
		urls.add(new File(home, "bin/bootstrap.jar").toURI().toURL());
		urls.add(new File(home, "bin/tomcat-juli.jar").toURI().toURL());
		for (File jar : new File(home, "lib").listFiles()) {
			if (jar.getName().endsWith(".jar")) {
				urls.add(jar.toURI().toURL());
			}
		}
		ClassLoader loader = (ClassLoader) Class.forName(args[0]).getConstructor(URL[].class)
				.newInstance((Object) urls.toArray(new URL[urls.size()]));
		Thread.currentThread().setContextClassLoader(loader);
		String[] bootstrapArgs = new String[args.length - 1];
		System.arraycopy(args, 1, bootstrapArgs, 0, bootstrapArgs.length);
		loader.loadClass("org.apache.catalina.startup.Bootstrap").getMethod("main", String[].class)
				.invoke(null, (Object) bootstrapArgs);
	}
}
