/*
 * Resolves the web application directory and the WebLogic server home. It prefers
 * ServletContext.getRealPath("/") and falls back to a climb from the classpath resource "tmp.txt"
 * when the container gives no real path. During the climb, a packaged EvveLix.war is unzipped into
 * a "tmp" directory beside it, while a directory holding "images" is used as it stands. The first
 * getWarPath call fills warPath and serverHome together, and both stay cached afterwards.
 * getServerHome and the methods built on it trigger that call when needed. Starter scripts are
 * produced only for the "WebLogic Server" type.
 */
package com.evvelix.ltw;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;

public class WeblogicInstaller extends JBossInstaller {

	private String warPath = null;
	private String serverHome = null;
	
	protected String[] getJSPPackageName() {
		return new String[] { InstallConstants.WEBLOGIC_JSP_PACKAGE_NAME };
	}
    
    public String getWarPath(ServletContext servletContext) throws IOException {
		if (warPath != null) {
			return warPath;
		} 
		
		warPath = servletContext.getRealPath("/");

		if (warPath == null) {
			try {
				URL base = InstallerUtil.class.getClassLoader().getResource("tmp.txt");
				File rootDir = new File(base.getPath()).getParentFile();
				while (rootDir != null) {	
					File[] files = rootDir.listFiles();
					for (int i = 0; files != null && i < files.length; i++) 
					{
						File file = files[i];
						
						// A packaged EvveLix.war is unpacked into a sibling "tmp" directory and
						// that directory becomes the WAR path. A directory holding "images" is
						// used as it stands.
						if (file.getName().equals("EvveLix.war")) 
						{
							// unzip
							String temp = rootDir.getCanonicalPath() + File.separator + "tmp";
							File tmp = new File(temp);
							if (!tmp.exists()) {
								tmp.mkdir();
							}
							UnZip unzip = new UnZip();
							unzip.unzip(file, tmp);
							warPath = tmp.getCanonicalPath();
							// The unpacked path is given a trailing separator, while the "images"
							// branch below returns a canonical path without one.
							if (!warPath.endsWith(File.separator)) {
								warPath += File.separator;
							}
							break;
						} else if (file.getName().equals("images")) {
							warPath = rootDir.getCanonicalPath();
							break;
						}
					}
					// Either match sets warPath and ends the climb. Otherwise the search moves up
					// one directory, until getParentFile returns null at the root.
					if (warPath != null) {
						break;
					}
					rootDir = rootDir.getParentFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A path found by the climb is taken to sit five levels below the server home, one
			// level more than a real path. For example, with depth 4, /srv/domain/apps/x/y/war
			// resolves to /srv/domain.
			serverHome = findServerHome(warPath, 5);
		} else {
			serverHome = findServerHome(warPath, 4);
		}
		
		return warPath;
	}

    private String findServerHome(String warDir, int depth) throws IOException 
    {
    	File childFile = new File(warDir);
    	File parentFile = getParentAtDepth(depth, childFile);
        
        return parentFile.getCanonicalPath();
	}

    public String getServerHome(ServletContext servletContext) throws IOException 
    {
      	// serverHome is set only as a side effect of getWarPath, so a null warPath means neither
      	// value has been computed yet.
      	if (warPath == null) {
    		getWarPath(servletContext);
    	}
        return serverHome;
    }
    
    public String getServerBinDir(ServletContext servletContext) throws IOException {
        // For this server type the bin directory is the server home itself, with no "bin"
        // appended.
        return getServerHome(servletContext);
    }

	private File getParentAtDepth(int depth, File child) {
		File parentFile = child;
    	int count = depth;
    	while (parentFile != null && count > 0) {
    		parentFile = parentFile.getParentFile();
    		count--;
    	}
		return parentFile;
	}
    
    public String getMnJInstallHome(ServletContext servletContext) throws IOException {
        String home = getServerHome(servletContext);
        File file = new File(home);
        String path = file.getCanonicalPath();
        return path + File.separator + "evvelix";
    }
    
    private String getExtension() {
    	return InstallerUtil.isWindows() ? "cmd" : "sh";
    }
    
    public String getDefaultStartupScriptName() {
        return "startWebLogic." + getExtension();
    }
    
    public String getMnJStartupScriptName() {
        return "startWebLogic_with_mnj." + getExtension();
    }
    
    public void generateStarter(ServletContext servletContext, String targetDir) throws IOException {
    	// check version
    	String jreVersion = InstallerUtil.getJavaRuntimeVersion() + "";
    	
    	if ("WebLogic Server".equals(InstallerUtil.getServerType(servletContext))) {
    		// The JRockit check takes precedence over the version check. A non-JRockit runtime
    		// other than 1.4 generates no script at all.
    		if (isJRockit()) {
    			// generate start script
   	    		generateStarterScript(servletContext, "/install/weblogic/startWebLogic_with_mnj_jrockit_14.cmd", ".cmd", targetDir);
   	    		generateStarterScript(servletContext, "/install/weblogic/startWebLogic_with_mnj_jrockit_14.sh", ".sh", targetDir);
        	} else if ("1.4".equals(jreVersion)) {
        		// generate start script
   	    		generateStarterScript(servletContext, "/install/weblogic/startWebLogic_with_mnj_14.cmd", ".cmd", targetDir);
   	    		generateStarterScript(servletContext, "/install/weblogic/startWebLogic_with_mnj_14.sh", ".sh", targetDir);
        	}
    	}
    	
    }
}
