/*
 * Checks the installers' rules for each server against a temporary server home laid out on disk
 * and a proxied ServletContext. server makes a new home and class loader for each case and stores
 * them in the fields, and path resolves expected paths against that home. Since the ltw classes
 * are defined anew by that loader, they are not the test's own copies of the same classes and can
 * only be reached by reflection through call. The context proxy answers getRealPath with the war
 * folder, getServerInfo with the given text and resources from the web app sources.
 */
package com.evvelix.ltw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

//the installers' rules for each server, from a ServletContext of the test's own. InstallerUtil tells the servers
//apart by the name of its class loader's parent, so the ltw classes are loaded anew under a loader of that name.
public class InstallersTest {
    /**
     * Set by the latest server call; path, call and installer all read these, so every call to
     * server switches the server under test.
     */
    File root;
    ClassLoader loader;
    ServletContext context;

    //lays out a war with the jars and folders that the installers look for at warPath under a new server home
    File server(String loaderName, final String serverInfo, String warPath) throws Exception {
        // Canonical, so expected paths compare equal to the paths the installers build from the
        // real path.
        root = Files.createTempDirectory("server").toFile().getCanonicalFile();
        final File war = new File(root, warPath);
        new File(war, "images").mkdirs();
        new File(war, "WEB-INF/classes").mkdirs();
        new File(war, "WEB-INF/classes/tmp.txt").createNewFile();
        new File(war, "EvveLixAspect.jar").createNewFile();
        new File(war, "aspectjweaver.jar").createNewFile();
        new File(root, "bin").mkdirs();
        // Its toString gives the name that InstallerUtil reads from its loader's parent.
        ClassLoader named = new URLClassLoader(new URL[0], getClass().getClassLoader()) {
            public String toString() {
                return loaderName;
            }
        };
        // The war's classes folder comes first, then the compiled classes under the working
        // folder, which this loader reads the ltw classes from.
        URL[] urls = {new File(war, "WEB-INF/classes").toURI().toURL(), new File("classes").toURI().toURL()};
        loader = new URLClassLoader(urls, named) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Other classes go to the parent as usual, but ltw classes are defined by this
                // loader so that their parent is the named one.
                if (!name.startsWith("com.evvelix.ltw.")) {
                    return super.loadClass(name, resolve);
                }
                // Returns a class this loader already defined, since defining the same class again
                // would fail.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            public URL getResource(String name) {
                // The war's own resources come before the parent's.
                return findResource(name) != null ? findResource(name) : super.getResource(name);
            }
        };
        // getRealPath ends in a separator as a server's would, resources are read from
        // src/main/webapp next to the working folder, and every other method answers null.
        context = (ServletContext) Proxy.newProxyInstance(loader, new Class[] {ServletContext.class}, (proxy, method, args) ->
                method.getName().equals("getRealPath") ? war.getPath() + File.separator
                : method.getName().equals("getServerInfo") ? serverInfo
                : method.getName().equals("getResourceAsStream") ? new FileInputStream("../src/main/webapp" + args[0]) : null);
        return war;
    }

    //calls a method of the installer or, given a class name, a static method of the loaded class
    Object call(Object target, String name, Object... args) throws Exception {
        // A string target means a static method of the loaded class; the first method with that
        // name and number of arguments is used, so overloads are told apart only by argument
        // count.
        Class<?> type = target instanceof String ? loader.loadClass("com.evvelix.ltw." + target) : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object installer() throws Exception {
        // Chooses the installer the way the web app does, from the server type detected from the
        // context.
        return call("InstallerUtil", "getInstaller", call("InstallerUtil", "getServerType", context));
    }

    String path(String path) {
        return new File(root, path).getPath();
    }

    void assertScripts(Object installer, String... names) throws Exception {
        // The start script goes under bin with the name the installer gives it, then
        // generateStarter writes the scripts for start.sh.
        call(installer, "setMnJStartScriptPath", path("bin/" + call(installer, "getMnJStartupScriptName")));
        call(installer, "generateStarter", context, "start.sh");
        // The sorted listing of bin must be exactly the given names, so with no names nothing may
        // be written there.
        String[] written = new File(root, "bin").list();
        Arrays.sort(written);
        assertEquals(Arrays.asList(names), Arrays.asList(written));
    }

    @Test
    public void tomcatInstallsUnderCommonLibOrLib() throws Exception {
        // Each row gives the server info version, the expected type, the install home and the aop
        // folder, both relative to the server home.
        String[][] versions = {{"5.5.36", "Tomcat 5", "common/lib", "common/classes/META-INF"},
                               {"6.0.53", "Tomcat 6", "lib", "lib/META-INF"}, {"7.0.50", "Tomcat 7", "lib", "lib/META-INF"}};
        for (String[] version : versions) {
            // A new server home for each version, so the paths checked in this pass belong to that
            // home only.
            server("org.apache.catalina.loader.StandardClassLoader", "Apache Tomcat/" + version[0], "webapps/EvveLix");
            Object installer = installer();
            assertEquals(version[1], call("InstallerUtil", "getServerType", context));
            assertEquals("TomcatInstaller", installer.getClass().getSimpleName());
            assertEquals(path(version[2]), call(installer, "getMnJInstallHome", context));
            assertEquals(path(version[3]), call(installer, "getAopDirPath", context));
            assertEquals(path("bin"), call(installer, "getServerBinDir", context));
        }
        // Made in the last home, the 7.0.50 one; copyJars puts the jars under lib/lib of the
        // install home.
        new File(root, "lib").mkdirs();
        assertFalse((Boolean) call(installer(), "isInstalled", context));
        call(installer(), "copyJars", context);
        assertTrue((Boolean) call(installer(), "isInstalled", context));
        assertEquals(Arrays.asList("EvveLixAspect.jar", "aspectjweaver.jar"), Arrays.asList(new File(root, "lib/lib").list()));
        assertScripts(installer(), "catalina_with_mnj.bat", "catalina_with_mnj.sh");
        String script = new String(Files.readAllBytes(new File(root, "bin/catalina_with_mnj.sh").toPath()));
        // The script points EVVELIX_HOME at the install home and hands its arguments on to the
        // given start script.
        assertTrue(script.contains("EVVELIX_HOME=\"" + path("lib") + "\"\n") && script.contains("sh \"start.sh\" \"$@\""));
    }

    @Test
    public void jbossAndOc4jInstallUnderTheServerConfiguration() throws Exception {
        server("org.jboss.system.server.NoAnnotationURLClassLoader", "JBoss Web/2.1", "server/default/tmp/deploy/EvveLix.war");
        Object installer = installer();
        assertEquals("JBoss", call("InstallerUtil", "getServerName", context));
        // This copyJars is given the install home directly, which for JBoss lies under the server
        // configuration folder beside the deploy folder.
        call(installer, "copyJars", context, call(installer, "getMnJInstallHome", context));
        assertTrue(new File(root, "server/default/evvelix/EvveLixAspect.jar").exists());
        assertEquals(path("server/default/evvelix/META-INF"), call(installer, "getAopDirPath", context));
        assertScripts(installer, "run_with_mnj.bat", "run_with_mnj.sh");

        // OC4J is detected from its loader name and uses the JBoss installer.
        server("oracle.classloader.PolicyClassLoader oc4j:jsp", "Oracle Containers for J2EE 10g", "a/b/c/d");
        assertEquals("OC4J", call("InstallerUtil", "getServerType", context));
        assertEquals("JBossInstaller", installer().getClass().getSimpleName());
    }

    @Test
    public void weblogicInstallsInTheDomainWithAScriptFrom9On() throws Exception {
        // WebLogic 8 installs in the domain folder, takes that folder as its bin folder and writes
        // no start script.
        server("weblogic.utils.classloaders.GenericClassLoader", "WebLogic Server 8.1 SP6", "myserver/.wlnotdelete/extract/EvveLix");
        Object installer = installer();
        assertEquals("WeblogicInstaller", installer.getClass().getSimpleName());
        assertEquals(path("evvelix"), call(installer, "getMnJInstallHome", context));
        assertEquals(root.getPath(), call(installer, "getServerBinDir", context));
        assertScripts(installer);

        File war = server("weblogic.utils.classloaders.ChangeAwareClassLoader", "WebLogic Server 10.3.6.0",
                          "servers/AdminServer/tmp/_WL_user/EvveLix/x1/war");
        installer = installer();
        assertEquals("Weblogic9Installer", installer.getClass().getSimpleName());
        // Unlike getRealPath, the war path comes back without a trailing separator.
        assertEquals(war.getPath(), call(installer, "getWarPath", context));
        assertEquals(path("evvelix"), call(installer, "getMnJInstallHome", context));
        assertScripts(installer, "startWebLogic_with_mnj.cmd", "startWebLogic_with_mnj.sh");
    }

    @Test
    public void websphereNeedsAnInstallFolderWithoutSpaces() throws Exception {
        server("com.ibm.ws.classloader.CompoundClassLoader", "IBM WebSphere Application Server/7.0", "a/b/c/d");
        for (String[] folder : new String[][] {{"", "Install folder cannot be empty."}, {"/opt/ev lix", "Install folder cannot have any spaces."}}) {
            // The request answers "install" for nextAction and the folder under test for every
            // other parameter.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class[] {HttpServletRequest.class},
                    (proxy, method, args) -> args[0].equals("nextAction") ? "install" : folder[0]);
            // The test's own InstallValidator is used here, and each bad folder gives exactly one
            // message.
            assertEquals(Arrays.asList(folder[1]), new InstallValidator().validate(request, "WebSphere"));
        }
        Object installer = installer();
        call(installer, "copyJars", context, path("evvelix"));
        assertTrue(new File(root, "evvelix/aspectjweaver.jar").exists());
        assertTrue((Boolean) call("InstallerUtil", "isWAS7", context));
        assertEquals("-javaagent:" + path("evvelix/aspectjweaver.jar") + " -Daj.weaving.verbose=true",
                     call("InstallerUtil", "getWASJVMProps", context, path("evvelix"), "17.0"));
        assertFalse((Boolean) call("InstallerUtil", "isTomcat", context));
    }
}
