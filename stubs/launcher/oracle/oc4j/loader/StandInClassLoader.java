package oracle.oc4j.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for OC4J's class loader: StandIn starts Tomcat inside it, and its package is what
 * InstallerUtil.getServerType finds in the name of the applications' parent class loader.
 */
public class StandInClassLoader extends URLClassLoader {
	public StandInClassLoader(URL[] urls) {
		super(urls);
	}
}
