/*
 * Adapts the JBoss installer to Tomcat. The server home is two levels above the war, and the
 * weaver jars go into the server's lib directory, or common/lib when the server type is not Tomcat
 * 6, 7 or 8. The aop.xml directory follows the same split. Null paths from the servlet context are
 * caught and passed on as null instead of being thrown.
 */
package com.evvelix.ltw;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Tomcat places EvveLix under the server's lib directory instead of a separate install home.
 */
public class TomcatInstaller extends JBossInstaller{

	public TomcatInstaller(){
		super();
	}

	/**
	 * Returns null when getRealPath throws NullPointerException.
	 */
	public String getWarPath(ServletContext context)throws IOException{
		String warPath = null;
		try{
			warPath = context.getRealPath("/");
		}catch(NullPointerException e){
		}
		return warPath;
	}

 	/**
 	 * Two levels above the war, so /opt/t/webapps/app gives /opt/t. A null war path makes new File
 	 * throw NullPointerException, which is caught, and the method returns null.
 	 */
 	public String getServerHome(ServletContext context)throws IOException{
		String warPath = getWarPath(context);
		String path = null;
		try{
			File home = new File(warPath);
			home = home.getParentFile().getParentFile();
			path = home.getCanonicalPath();
		}catch(NullPointerException e){
		}
		return path;
	}

	public String getServerBinDir(ServletContext context)throws IOException{
		return getServerHome(context)+File.separator+"bin";
	}

	/**
	 * Server types Tomcat 6, 7 and 8 use <home>/lib; any other type uses <home>/common/lib.
	 * getServerType may be called up to three times here.
	 */
	public String getMnJInstallHome(ServletContext context)throws IOException{
        if ("Tomcat 6".equals(InstallerUtil.getServerType(context)) ||
            "Tomcat 7".equals(InstallerUtil.getServerType(context)) ||
            "Tomcat 8".equals(InstallerUtil.getServerType(context)))
            return getServerHome(context)+File.separator+"lib";
        else
            return getServerHome(context)+File.separator+"common"+File.separator+"lib";
	}

	/**
	 * Checks for a lib directory inside the install home, not the install home itself.
	 */
	public boolean isInstalled(ServletContext context)throws IOException{
		String path = getMnJInstallHome(context)+File.separator+"lib";
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Overloads the two-argument copyJars instead of overriding it, and derives the destination
	 * from the install home plus lib. Source paths are plain concatenations, so warPath is
	 * expected to end with a separator.
	 */
	public void copyJars(ServletContext context)throws IOException{

		String javaVersion = ""+InstallerUtil.getJavaRuntimeVersion();

		String libDir = getMnJInstallHome(context)+File.separator+"lib";
		File f = new File(libDir);
		if(!f.exists())
			f.mkdir();

		// The 1.4 case copies the three preprocessor jars and renames the 1.4 aspect and weaver
		// jars to the standard names; other versions copy the two standard jars as they are.
		if("1.4".equals(javaVersion)){
			String[] jars ={"AjPreProcessor.jar", "aspectwerkz-core-2.0.jar", "awaj-boot.jar"};
			String warPath = getWarPath(context);
			for(int i=0;i<jars.length;i++){
				String orginalJarPath = warPath + jars[i];
				InstallerUtil.copyFile(new File(orginalJarPath), new File(libDir+File.separator+jars[i]));
			}
			String orginalJarPath = warPath + "EvveLixAspect14.jar";
			InstallerUtil.copyFile(new File(orginalJarPath), new File(libDir+File.separator+"EvveLixAspect.jar"));

			orginalJarPath = warPath+"aspectjweaver164.jar";
			InstallerUtil.copyFile(new File(orginalJarPath), new File(libDir+File.separator+"aspectjweaver.jar"));
		}else{
			String[] jars ={"EvveLixAspect.jar", "aspectjweaver.jar"};

			String warPath = getWarPath(context);
			for(int i=0;i<jars.length;i++){
				String orginalJarPath = warPath+jars[i];
				InstallerUtil.copyFile(new File(orginalJarPath), new File(libDir+File.separator+jars[i]));
			}
		}
	}

	/**
	 * Script names use catalina in place of run, with the platform extension from InstallerUtil.
	 */
	public String getDefaultStartupScriptName(){
		return "catalina."+InstallerUtil.getExtension();
	}

	public String getMnJStartupScriptName(){
		return "catalina_with_mnj."+InstallerUtil.getExtension();
	}

	/**
	 * Same .bat and .sh pairing as the JBoss version, using the Tomcat templates.
	 */
	public void generateStarter(ServletContext context, String startCommand)throws IOException{
		String javaVersion = ""+InstallerUtil.getJavaRuntimeVersion();

		if("1.4".equals(javaVersion)){
			generateStarterScript(context,"/install/tomcat/catalina_with_mnj_14.bat", ".bat",startCommand);
			generateStarterScript(context,"/install/tomcat/catalina_with_mnj_14.sh", ".sh",startCommand);
		}else{
			generateStarterScript(context,"/install/tomcat/catalina_with_mnj.bat", ".bat",startCommand);
			generateStarterScript(context,"/install/tomcat/catalina_with_mnj.sh", ".sh", startCommand);
		}
	}

	/**
	 * By default this is classes/META-INF beside the install home. For example, /opt/t/common/lib
	 * gives /opt/t/common/classes/META-INF. Tomcat 6, 7 and 8 use <install home>/META-INF instead,
	 * for example /opt/t/lib/META-INF.
	 */
	public String getAopDirPath(ServletContext context)throws IOException{
		String libDir = getMnJInstallHome(context);
		String path = new File(libDir).getParentFile().getCanonicalPath()+File.separator+"classes"+File.separator+"META-INF";

        String serverType = InstallerUtil.getServerType(context);
        if("Tomcat 6".equals(serverType) || "Tomcat 7".equals(serverType) || "Tomcat 8".equals(serverType))
            path = libDir+File.separator+"META-INF";
    
		return path;
	}
}
