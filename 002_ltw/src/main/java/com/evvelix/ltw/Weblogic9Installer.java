/*
 * Finds the deployed web application directory on a WebLogic 9 or 10 server. It walks up from the
 * classpath resource "tmp.txt" until it reaches a directory holding an "images" entry, and it
 * treats the directory seven levels above that one as the server home. The WAR path is cached in a
 * field once it is found. The server home, bin directory and install home are all derived from
 * that path again on each call. Script names take the cmd or sh extension depending on
 * InstallerUtil.isWindows().
 */
package com.evvelix.ltw;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;

public class Weblogic9Installer extends JBossInstaller {

	private String warPath = null;
	private String serverHome = null;
	
	protected String[] getJSPPackageName() {
		return new String[] { InstallConstants.WEBLOGIC_JSP_PACKAGE_NAME };
	}
    
    public String getWarPath(ServletContext servletContext) throws IOException {
		if (warPath != null) {
			return warPath;
		} 
		
		try {
			// The search starts at the directory that holds "tmp.txt" for InstallerUtil's class
			// loader. Any exception during the climb, such as a missing resource, is printed and
			// leaves warPath null.
			URL base = InstallerUtil.class.getClassLoader().getResource("tmp.txt");
			File rootDir = new File(base.getPath()).getParentFile();
			while (rootDir != null) {	
				File[] files = rootDir.listFiles();
				// The files != null check covers directories that listFiles cannot read. The first
				// "images" entry ends the inner loop, and the null test below then ends the climb
				// toward the root.
				for (int i = 0; files != null && i < files.length; i++) 
				{
					File file = files[i];
					
					if (file.getName().equals("images")) {
						warPath = rootDir.getCanonicalPath();
						break;
					}
				}
				if (warPath != null) {
					break;
				}
				rootDir = rootDir.getParentFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		serverHome = getServerHome(warPath, 7);
		
		return warPath;
	}

    private String getServerHome(String warDir, int depth) throws IOException 
    {
    	File childFile = new File(warDir);
    	File parentFile = getParentAtDepth(depth, childFile);
        
        return parentFile.getCanonicalPath();
	}

    public String getServerHome(ServletContext servletContext) throws IOException 
    {
      	return getServerHome(getWarPath(servletContext), 7);
    }
    
    public String getServerBinDir(ServletContext servletContext) throws IOException {
        return getServerHome(servletContext) + File.separator + "bin";
    }

	private File getParentAtDepth(int depth, File child) {
		File parentFile = child;
    	int count = depth;
    	// The loop stops early at the file system root, so a depth larger than the path's height
    	// yields null. For example, depth 2 from /a/b/c gives /a.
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
    	String serverType = InstallerUtil.getServerType(servletContext);
    	// Both script templates are written, but only when the reported server type is exactly one
    	// of these two strings.
    	if ("WebLogic Server 9".equals(serverType) || "WebLogic Server 10".equals(serverType)) {
    		generateStarterScript(servletContext, "/install/weblogic9/startWebLogic_with_mnj.cmd", ".cmd", targetDir);
            generateStarterScript(servletContext, "/install/weblogic9/startWebLogic_with_mnj.sh", ".sh", targetDir);
    	}
    }
}
