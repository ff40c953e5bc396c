/*
 * Sets up the weaving agent inside a JBoss server, working from the directory the web application
 * was deployed to. The server home, bin directory and install home are all derived from the war
 * path by walking up parent directories. copyJars puts the weaver and aspect jars in place,
 * picking the jar set by runtime vendor and version. generateStarter fills script templates from
 * the war's resources, and it needs setMnJStartScriptPath to have been called first.
 * generateAOPXml builds the aop.xml text from include and exclude package lists and writes it out.
 * TomcatInstaller overrides the path and script rules.
 */
package com.evvelix.ltw;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Installs EvveLix into a JBoss server: derives paths from the deployed war, copies the weaver
 * jars, writes starter scripts and builds aop.xml. TomcatInstaller overrides the path and script
 * rules.
 */
public class JBossInstaller{

	/**
	 * Platform path separator; generateAOPXml uses it to build the aop.xml file path.
	 */
	protected final String SEP = File.separator;

	/**
	 * Database names that callers pass as dbName; getDatabaseDrivePackage matches them with
	 * equals, so any other string, including different capitalization, maps to no driver packages.
	 */
	public static final String NO_DATABASE = "No database";
    public static final String ORACLE = "Oracle";
    public static final String DB2 = "DB2";
    public static final String MYSQL = "MySQL";
    public static final String POSTGRESQL = "PostgreSQL";
    public static final String DERBY = "Derby";
    public static final String SQL_SERVER = "SQL Server";
    public static final String SYBASE = "Sybase";

    /**
     * Full path of the starter script to generate; it stays null until setMnJStartScriptPath is
     * called, and generateStarterScript relies on it being set.
     */
    protected  String mnjStartScriptPath = null;

	public JBossInstaller(){
	}

	public String getWarPath(ServletContext context)throws IOException{
		return context.getRealPath("/");
	}

	/**
	 * Goes three directories above the war path. For example, a war at
	 * /opt/j/server/default/tmp/deploy/app.war gives /opt/j/server/default.
	 */
	public String getServerHome(ServletContext context)throws IOException{
		String warPath = getWarPath(context);
		File home = new File(warPath);
		home = home.getParentFile().getParentFile().getParentFile();
		return home.getCanonicalPath();
	}

	/**
	 * Goes two directories above the server home and appends bin, so /opt/j/server/default gives
	 * /opt/j/bin.
	 */
	public String getServerBinDir(ServletContext context)throws IOException{
		File binDir = new File(getServerHome(context)).getParentFile().getParentFile();
		return binDir.getCanonicalPath()+File.separator+"bin";
	}

	public String getMnJInstallHome(ServletContext context)throws IOException{
        return getServerHome(context)+File.separator+"evvelix";
	}

	/**
	 * Only checks that the install home directory exists; its contents are not examined.
	 */
	public boolean isInstalled(ServletContext context)throws IOException{
		String path = getMnJInstallHome(context);
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Creates destDir if needed (one level only, since mkdir does not create parents) and then
	 * copies jars from the war root into it. Within each branch the source names may differ from
	 * the destination names, but the files always land as EvveLixAspect.jar and aspectjweaver.jar,
	 * plus three preprocessor jars in the 1.4 non-vendor case.
	 */
	public void copyJars(ServletContext context, String destDir)throws IOException{
		String javaVersion = ""+InstallerUtil.getJavaRuntimeVersion();

		File libDir = new File(destDir);
		if (!libDir.exists())
			libDir.mkdir();

		// Vendor branch, taken when the runtime vendor starts with BEA; here jars[i] is the
		// destination name and orginalJars[i] the source name at the same index.
		if(isJRockit()){
			String[] jars ={"EvveLixAspect.jar", "aspectjweaver.jar"};
			// Starts as the same array as jars, so the source and destination names match unless
			// the 1.4 case below replaces it.
			String[] orginalJars = jars;

			String warPath = getWarPath(context);
			if("1.4".equals(javaVersion)){
				orginalJars = new String[]{"EvveLixAspect14.jar","aspectjweaver164.jar"};
			}

			for(int i=0;i<orginalJars.length;i++){
				String orginalJarPath = warPath+File.separator+orginalJars[i];
				InstallerUtil.copyFile(new File(orginalJarPath), new File(destDir+File.separator+jars[i]));
			}
		}
		else if("1.4".equals(javaVersion))
        {
			// Runtime 1.4 without that vendor: copies three preprocessor jars under unchanged
			// names, then the 1.4 builds of the aspect and weaver jars under the standard names.
			String[] jars ={"AjPreProcessor.jar", "aspectwerkz-core-2.0.jar", "awaj-boot.jar"};
			String warPath = getWarPath(context);
			// A separator is appended when missing because the jar names are concatenated directly
			// onto warPath.
			if(!warPath.endsWith(File.separator))
				warPath=warPath+File.separator;
			for(int i=0;i<jars.length;i++){
				String orginalJarPath = warPath + jars[i];
				InstallerUtil.copyFile(new File(orginalJarPath), new File(destDir+File.separator+jars[i]));
			}

			String orginalJarPath = warPath+"EvveLixAspect14.jar";
			InstallerUtil.copyFile(new File(orginalJarPath), new File(destDir+File.separator+"EvveLixAspect.jar"));
			orginalJarPath = warPath+"aspectjweaver164.jar";
			InstallerUtil.copyFile(new File(orginalJarPath), new File(destDir+File.separator+"aspectjweaver.jar"));					
        }else{
			// Any other runtime copies the two standard jars with unchanged names.
			String[] jars ={"EvveLixAspect.jar", "aspectjweaver.jar"};
			String warPath = getWarPath(context);
			if(!warPath.endsWith(File.separator))
				warPath=warPath+File.separator;
			for(int i=0;i<jars.length;i++){
				String orginalJarPath = warPath + jars[i];
				InstallerUtil.copyFile(new File(orginalJarPath), new File(destDir+File.separator+jars[i]));
			}
		}

	}

	public String getDefaultStartupScriptName(){
		return "run."+InstallerUtil.getExtension();
	}

	public String getMnJStartupScriptName(){
		return "run_with_mnj."+InstallerUtil.getExtension();
	}

	/**
	 * Ignores the context and returns whatever was last set, which may be null.
	 */
	public String getMnJStartScriptPath(ServletContext context)throws IOException{
		return mnjStartScriptPath;
	}
	public void setMnJStartScriptPath(String mnjStartScriptPath){
		this.mnjStartScriptPath = mnjStartScriptPath;
	}
	protected String getScriptTitle(){
		return "echo \"***Starting JBoss with EvveLix ***\"";
	}
	/**
	 * Writes both a .bat and a .sh starter whatever the current platform, choosing the _14
	 * templates when the runtime version reads 1.4.
	 */
	public void generateStarter(ServletContext context, String startCommand)throws IOException{
		String javaVersion = ""+InstallerUtil.getJavaRuntimeVersion();
		if("1.4".equals(javaVersion)){
			generateStarterScript(context,"/install/jboss/run_with_mnj_14.bat",".bat",startCommand);
			generateStarterScript(context,"/install/jboss/run_with_mnj_14.sh",".sh",startCommand);
		}else{
			generateStarterScript(context,"/install/jboss/run_with_mnj.bat",".bat",startCommand);
			generateStarterScript(context,"/install/jboss/run_with_mnj.sh",".sh",startCommand);
		}
	}
	protected void generateStarterScript(ServletContext context, String template, String extension, String startCommand)throws IOException{
		String jbossStart = getMnJStartScriptPath(context);
		// Drops the extension from the configured script path so each template gets its own
		// extension. For example, /opt/j/bin/run_with_mnj.sh yields /opt/j/bin/run_with_mnj.bat
		// and /opt/j/bin/run_with_mnj.sh. A path with no dot makes lastIndexOf return -1, and
		// substring then throws.
		jbossStart = jbossStart.substring(0, jbossStart.lastIndexOf('.'));

		InputStream in = context.getResourceAsStream(template);
		String fileName = jbossStart+extension;
		String[] stringsToReplace={"@INSTALL_HOME@","@START_COMMAND@"};
		// Each placeholder in the template is replaced by the value at the same index: the install
		// home and the caller's start command.
		String[] replaceValues={getMnJInstallHome(context), startCommand};

		InstallerUtil.replaceStrings(in, fileName, stringsToReplace, replaceValues);
	}

    /**
     * Maps a database name to the package prefixes of its JDBC drivers; some databases have two
     * prefixes, and unknown or null names give an empty array.
     */
    protected String[] getDatabaseDrivePackage(String dbName)
    {
        if (ORACLE.equals(dbName))
            return new String[]{"oracle.jdbc"};
        else if (DB2.equals(dbName))
            return new String[]{"COM.ibm.db2.jdbc.app", "com.ibm.db2.jcc"};
        else if (MYSQL.equals(dbName))
            return new String[]{"com.mysql.jdbc"};
        else if (POSTGRESQL.equals(dbName))
            return new String[]{"org.postgresql"};
        else if (DERBY.equals(dbName))
            return new String[]{"org.apache.derby"};
        else if (SYBASE.equals(dbName))
            return new String[]{"com.sybase.jdbc2.jdbc"};
        else if (SQL_SERVER.equals(dbName))
            return new String[]{"com.microsoft.sqlserver.jdbc", "net.sourceforge.jtds.jdbc"};
        else
            return new String[0];
    }

    /**
     * Returns a new array holding the includes followed by the driver packages; the caller's array
     * is not modified. An unknown database gives a copy of includes.
     */
    protected String[] addDatabaseDriverToIncludes(String[] includes, String dbName)
    {
        String[] drivePackages = getDatabaseDrivePackage(dbName);

        String[] newIncludes = new String[includes.length+drivePackages.length];
        System.arraycopy(includes, 0, newIncludes, 0, includes.length);
        System.arraycopy(drivePackages, 0, newIncludes, includes.length, drivePackages.length);

        return newIncludes;
    }

    /**
     * Same concatenation as addDatabaseDriverToIncludes, with an explicit copy loop for the second
     * array.
     */
    protected String[] addToStringArray(String[] original, String[] toAdd)
    {
        String[] newIncludes = new String[original.length+toAdd.length];
        System.arraycopy(original, 0, newIncludes, 0, original.length);
        for(int i=original.length; i<newIncludes.length; i++)
            newIncludes[i] = toAdd[i-original.length];

        return newIncludes;
    }

    /**
     * For driver packages p and q this builds expression="execution(* p..*.*(..)) ||
     * execution(p..*.new(..)) || execution(* q..*.*(..)) || execution(q..*.new(..))", wrapped in a
     * pointcut element named excludedPointcut. An unknown database gives an empty expression.
     */
    protected String getAOPXmlExcludesPointcut(String dbName)
    {

        String[] drivePackages = getDatabaseDrivePackage(dbName);

        String value = "expression=\"";
        for(int i=0; i<drivePackages.length; i++){
            value = value+"execution(* "+drivePackages[i]+"..*.*(..)) || execution("+ drivePackages[i]+"..*.new(..))";
            if (i<drivePackages.length-1)
                value = value+" || ";
        }
        value = value +"\"";
        value = "<pointcut name=\"excludedPointcut\" "+value+"/>";
        return value;
    }

    /**
     * Builds the aop.xml text. A concrete aspect extends the chosen interceptor and matches method
     * and constructor executions, limited to public ones when targetClass is "public". The weaver
     * section then lists the includes, excludes, JSP exclude and common excludes. The result is
     * also printed to standard out.
     */
    protected String generateAOPXmlString(ServletContext context, String[] includes, String[] excludes, String targetClass, boolean showWeaveInfo, boolean useExecutionData, boolean excludeDatabase, String dbName, boolean supportJsp)throws IOException{

		StringBuffer xml = new StringBuffer("<aspectj>\n\t<aspects>");
        String interceptor = "com.evvelix.aspect.ExecutionAspect";
        if(useExecutionData)
            interceptor = "com.evvelix.aspect.ExecutionDataAspect";

		xml.append("\n\t\t<concrete-aspect name=\"com.evvelix.inst.J2EEAspect\" extends=\""+interceptor+"\">");

        String targetAccess = "";
        // Any targetClass value other than "public", including null, leaves the pointcut matching
        // every access level.
        if("public".equals(targetClass)){
        	targetAccess = "public ";
        }

		xml.append("\n\t\t\t<pointcut name=\"anyExecution\" expression=\"execution("+targetAccess
										+"* *.*(..)) || execution("+targetAccess+"*.new(..))\"/>");
        // The driver pointcut and driver includes are added only when exclusion is requested and
        // dbName is non-empty; includes is reassigned to a new array here, so later trimming no
        // longer touches the caller's array.
        if(excludeDatabase && dbName != null && dbName.length()>0){
            xml.append("\n\t\t\t"+getAOPXmlExcludesPointcut(dbName));
            includes = addDatabaseDriverToIncludes(includes,dbName);
        }
        // With JSP support, the JSP package name is appended to the includes.
        if(supportJsp){
            includes = addToStringArray(includes, getJSPPackageName());
        }
		xml.append("\n\t\t</concrete-aspect>");


		xml.append("\n\t</aspects>");
		// These weaver options are always emitted; showWeaveInfo only adds the -showWeaveInfo and
		// -verbose flags.
		String options = "-proceedOnError -nowarn -XaddSerialVersionUID -Xset:makeTjpFieldsTransient=true,avoidFinal=true";
        if(showWeaveInfo){
			options=options+" -showWeaveInfo -verbose";
		}
		xml.append("\n\t<weaver options=\""+options+"\">");

		// Null or empty entries are skipped. The rest are trimmed in place, which changes the
		// caller's array when it was not replaced above, and each is written as a within pattern
		// ending in ..*.
		for(int i=0;i<includes.length;i++){
			if(includes[i] == null || includes[i].length()==0)
				continue;

			includes[i] = includes[i].trim();
			xml.append("\n\t\t<include within=\""+includes[i]+"..*\"/>");
		}

		// The excludes are handled the same way; this array is never replaced, so the caller's
		// entries are always trimmed in place.
		for(int i=0;i<excludes.length;i++){
			if(excludes[i] == null || excludes[i].length()==0)
				continue;

			excludes[i] = excludes[i].trim();
			xml.append("\n\t\t<exclude within=\""+excludes[i]+"..*\"/>");
		}

        // The excluded JSP class is always written, even when supportJsp is false.
        xml.append("\n\t\t<exclude within=\""+getExcludedJSPName()+"\"/>");
		xml.append(getCommonExcludesAOPXML());

		xml.append("\n\t</weaver>");
		xml.append("\n</aspectj>");

		System.out.println("***Text of aop.xml generated***");
		System.out.println(xml.toString());

		return xml.toString();
	}

    /**
     * Returned as an array so it can be passed straight to addToStringArray.
     */
    protected String[] getJSPPackageName()
    {
        return new String[]{InstallConstants.TOMCAT_JBOSS_JSP_PACKAGE_NAME};        
    }

    protected String getExcludedJSPName()
    {
        return InstallConstants.TOMCAT_JBOSS_JSP_PACKAGE_NAME+".aspect_jsp";
    }

    /**
     * Adds two fixed exclude patterns, one for names ending in ObjectFactory and one for any type
     * whose name contains CGLIB.
     */
    protected String getCommonExcludesAOPXML(){
    	String[] commonexclude ={"*ObjectFactory","*..*CGLIB*"};
    	StringBuffer xml = new StringBuffer("");
    	for(int i=0;i<commonexclude.length;i++){
			xml.append("\n\t\t<exclude within=\""+commonexclude[i]+"\"/>");
		}
		return xml.toString();
	}

	/**
	 * Creates outputDir and any missing parents, then writes aop.xml there, replacing any existing
	 * file. The writer is closed in finally even if writing fails.
	 */
	public void generateAOPXml(ServletContext context, String[] includes, String[] excludes, String targetClass, String outputDir, boolean showWeaveInfo, boolean useExecutionData, boolean excludeDatabase, String dbName, boolean supportJsp)throws IOException{
		String aopXml = generateAOPXmlString(context, includes, excludes, targetClass, showWeaveInfo, useExecutionData, excludeDatabase, dbName,supportJsp);
		File dir = new File(outputDir);
		dir.mkdirs();
		String fileName = outputDir+SEP+"aop.xml";
		FileWriter fw = new FileWriter(fileName);
		try{
			fw.write(aopXml);
		}finally{
			fw.close();
		}
	}

	/**
	 * JBoss keeps aop.xml under META-INF in the install home.
	 */
	public String getAopDirPath(ServletContext context)throws IOException{
		String path = getMnJInstallHome(context)+File.separator+"META-INF";
		return path;
	}

	/**
	 * The vendor checks compare prefixes of the runtime vendor string; only isJRockit affects jar
	 * selection in copyJars.
	 */
	protected boolean isJRockit(){
		if(InstallerUtil.getJavaRuntimeVendor().startsWith("BEA"))
			return true;
		else
			return false;
	}

	protected boolean isIBM(){
		if( InstallerUtil.getJavaRuntimeVendor().startsWith("IBM"))
			return true;
		else
			return false;
	}

	protected boolean isSun(){
		if( InstallerUtil.getJavaRuntimeVendor().startsWith("Sun"))
			return  true;
		else
			return false;
	}
}
