/*
 * Static helpers for setting up load-time weaving in an application server. getServerType is the
 * hub: it names the running server from the servlet context's server info and the parent class
 * loader chain, and isWebSphere, isTomcat, the isWASn checks, getServerName and getWASJVMProps
 * build on it. Other helpers build WebSphere classpath and JVM option strings, copy files and
 * rewrite text files line by line, and report JVM facts such as version, OS, -javaagent arguments
 * and whether the aspect classes load. A node agent port is recorded as a servlet context
 * attribute once the agent is started. The chosen installer is cached in a static field shared by
 * all callers.
 */
package com.evvelix.ltw;

import com.evvelix.aspect.AspectUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

public class InstallerUtil {

	private static int bufferSize = 4096;

	private static String SEP = File.separator;
	/**
	 * Fixed once at class initialisation: ";" when os.name contains "Windows", otherwise ":".
	 */
	private static String CP_SEP = (InstallerUtil.isWindows()) ? ";" : ":";

	private static JBossInstaller installer = null;

	/**
	 * The first call decides the installer for the life of the class; later calls return the
	 * cached one whatever serverType they pass. For example, "Tomcat 6" first gives a
	 * TomcatInstaller, and a later "JBoss" still gets that TomcatInstaller. OC4J and unrecognised
	 * types fall back to JBossInstaller. Because the field is typed JBossInstaller, every
	 * installer assigned here must be a subtype of it. The method is synchronized so that
	 * concurrent first calls create only one instance.
	 */
	public synchronized static JBossInstaller getInstaller(String serverType) {
		if(installer != null){
			return installer;
		}

		if(InstallConstants.JBOSS.equals(serverType))
		{
			installer = new JBossInstaller();
		}
		else if(InstallConstants.TOMCAT4.equals(serverType) || 
				InstallConstants.TOMCAT5.equals(serverType) || 
				InstallConstants.TOMCAT6.equals(serverType) || 
				InstallConstants.TOMCAT7.equals(serverType) || 
				InstallConstants.TOMCAT8.equals(serverType) )
		{
			installer = new TomcatInstaller();
		}
		else if(InstallConstants.WLS.equals(serverType))
		{
			installer = new WeblogicInstaller();
		}
		else if(InstallConstants.WLS9.equals(serverType)
			|| InstallConstants.WLS10.equals(serverType) ) {
			installer = new Weblogic9Installer();
		}
		else if(InstallConstants.WAS.equals(serverType))
		{
			installer = new WebsphereInstaller();
		}
		else if(InstallConstants.OC4J.equals(serverType))
		{
			installer = new JBossInstaller();
		}
		else
		{
			installer = new JBossInstaller();
		}
		return installer;
	}
	
	/**
	 * Copies in 4096-byte chunks and overwrites destFile. The nested finally blocks close the
	 * output before the input, and still close both if a read or write throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		InputStream from = new FileInputStream(sourceFile);
		try {
			OutputStream to = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[bufferSize];
				int bytesRead;
				while ((bytesRead = from.read(buffer)) >= 0) {
					to.write(buffer, 0, bytesRead); // write
				}
			} finally {
				to.close();
			}
		} finally {
			from.close();
		}
	}

	public static String getJavaRuntimeVendor()
	{
		return System.getProperty("java.vendor");
	}
	
	/**
	 * Keeps the text up to the second dot and parses it as a double. "1.6.0_45" becomes 1.6,
	 * "11.0.2" becomes 11.0, and "17" has no dot, so indexOf returns -1 for both searches and it
	 * parses as 17.0. A dotless value that is not numeric makes parseDouble throw
	 * NumberFormatException.
	 */
	public static double getJavaRuntimeVersion()
	{
		String version = System.getProperty("java.version");
		if(version == null)
		{
			version = System.getProperty("java.runtime.version");
		}

		int firstDot, secondDot;
		firstDot = version.indexOf('.');
		secondDot = version.indexOf('.', firstDot + 1);
		
		// Versions such as "17" have no second dot
		if(secondDot != -1) {
			version = version.substring(0, secondDot);
		}
		
		return Double.parseDouble(version);		 
	}
	
	public static boolean isJava14()
	{
		// A version of 1.4 returns true; 1.5, 1.6 or 11.0 return false.
		return InstallerUtil.getJavaRuntimeVersion() < 1.5;
	}

	/**
	 * Adds a trailing separator, then lists the folder and the aspect jar inside it, e.g.
	 * "/opt/mj" gives "/opt/mj/:/opt/mj/EvveLixAspect.jar" on Unix.
	 */
	public static String getWASClasspath(String wasDir)
	{
		String wasCP = wasDir;

		// trim is used only for this test, so any trailing spaces stay in the returned path.
		if(!wasDir.trim().endsWith(SEP))
		{
			wasCP = wasCP + SEP;
		}

		String cpStr = wasCP + CP_SEP
					   + wasCP + "EvveLixAspect.jar";

		return cpStr;
	}

	/**
	 * A jdkVersion of "1.4" yields boot classpath options for the adapter and weaver jars plus the
	 * aop.xml location and the preprocessor property, whatever the server version. Otherwise
	 * WebSphere 6, 7 or 8 yields a -javaagent option for aspectjweaver.jar with verbose weaving.
	 * Any other case returns an empty string.
	 */
	public static String getWASJVMProps(ServletContext context, String wasDir, String jdkVersion)
	{
		String str = "";
		String wasCP = wasDir;
		if(!wasDir.trim().endsWith(SEP)) {
			wasCP = wasCP + SEP;
		}

		if(InstallConstants.JRE14.equals(jdkVersion)) {
			str = "-Xbootclasspath/p:"+ wasCP +"java14Adapter.jar"
			+ " -Xbootclasspath/a:"+ wasCP +"AjPreProcessor.jar"
			+CP_SEP+ wasCP +"aspectwerkz-core-2.0.jar"
			+CP_SEP+ wasCP +"aspectjweaver.jar"
			+ " -Daj5.def="+ wasCP +"META-INF"+ SEP+"aop.xml"
			+ " -Daspectwerkz.classloader.preprocessor=org.aspectj.ext.ltw13.ClassPreProcessorAdapter";
		} else if(InstallerUtil.isWAS6(context) || InstallerUtil.isWAS7(context) || InstallerUtil.isWAS8(context)) {			
			str =  "-javaagent:" + wasCP + "aspectjweaver.jar"
			+ " -Daj.weaving.verbose=true" ;
		}
		return str;
	}
	
	public static boolean isWebSphere(ServletContext context)
	{
		return InstallConstants.WAS.equals(getServerType(context));
	}

	/**
	 * getServerType can return null or "Unknown Server", so the prefix test rejects both.
	 */
	public static boolean isTomcat(ServletContext context)
	{
		String serverType = getServerType(context);
		if(serverType == null) {
			return false;
		}
		return serverType.startsWith(InstallConstants.TOMCAT);
	}
	
	public static boolean isWAS5(ServletContext context)
	{
		return isWASVersion(context, "/5");
	}
	
	public static boolean isWAS6(ServletContext context)
	{
		return isWASVersion(context, "/6");
	}
	
	public static boolean isWAS7(ServletContext context) {
		// isWASVersion runs twice here, so the printed value and the returned value come from
		// separate calls.
		System.out.println("***Is WAS7:"+isWASVersion(context, "/7"));
		return isWASVersion(context, "/7");
	}
	
	public static boolean isWAS8(ServletContext context) {
		System.out.println("***Is WAS8:"+isWASVersion(context, "/8"));
		return isWASVersion(context, "/8");
	}
	
	/**
	 * Matches the fragment anywhere in the server info, so "/6" is true for any info containing
	 * "/6", and only when the server type is WebSphere.
	 */
	private static boolean isWASVersion(ServletContext context, String version)
	{
		boolean isVersion = false;
		
		String serverInfo = context.getServerInfo(); 
		
		if(InstallConstants.WAS.equals(getServerType(context)) 
					&& serverInfo.indexOf(version) != -1)
		{
			isVersion = true;
		}
		
		return isVersion;
	}
	
	/**
	 * Gives the plain JBoss label for JBoss and the raw server info for every other server.
	 */
	public static String getServerName(ServletContext context) {
		String serverName = null;
		
		if(InstallConstants.JBOSS.equals(getServerType(context))) {
			serverName = InstallConstants.JBOSS;
		}  else {
			serverName = context.getServerInfo();
		}
		return serverName;
	}
	
	/**
	 * WebLogic 9 and 10 are found from the server info text alone. Otherwise the walk starts at
	 * the parent of this class's own loader and tests each ancestor's toString in a fixed order,
	 * stopping at the first match. A non-matching loader sets "Unknown Server" and the walk moves
	 * up, so the result is null only when no parent exists at all.
	 */
	public static String getServerType(ServletContext context)
	{
		String type = null;
		
		String serverInfo = context.getServerInfo(); 
		
		if(serverInfo != null){
			if(serverInfo.indexOf(InstallConstants.WLS9) != -1)
			{
				type = InstallConstants.WLS9;
			}	
			else if(serverInfo.indexOf(InstallConstants.WLS10) != -1)
			{
				type = InstallConstants.WLS10;
			}
		}
		
		if(type == null) {
			// Identify the server by walking up the parent class loaders
			ClassLoader installerLoader = InstallerUtil.class.getClassLoader();
			do
			{
				installerLoader = installerLoader.getParent();
				if(installerLoader == null) {
					break;
				}
				
				String classloaderName = installerLoader.toString();
				
				if(classloaderName.indexOf(InstallConstants.TOMCAT_CLASSLOADER) != -1)
				{
					// The version is read from the server info, "/8" first. For example, "Apache
					// Tomcat/7.0.42" gives TOMCAT7. Info without /5 to /8 leaves type as set by a
					// lower loader, or null, and the walk still stops.
					if(serverInfo.indexOf("/8") != -1){
						type = InstallConstants.TOMCAT8;						
					} else if(serverInfo.indexOf("/7") != -1){
						type = InstallConstants.TOMCAT7;						
					} else if(serverInfo.indexOf("/6") != -1){
						type = InstallConstants.TOMCAT6;						
					} else if(serverInfo.indexOf("/5") != -1){
						type = InstallConstants.TOMCAT5;
					}
	
					break;
				}
				else if(classloaderName.indexOf(InstallConstants.TOMCAT4x_CLASSLOADER) != -1)
				{
					type =  InstallConstants.TOMCAT4;
					break;
				}
				else if(classloaderName.indexOf(InstallConstants.JBOSS_CLASSLOADER) != -1)
				{
					type =  InstallConstants.JBOSS;
					break;
				}
				else if(classloaderName.indexOf(InstallConstants.WEBLOGIC_CLASSLOADER) != -1)
				{
					type =  InstallConstants.WLS;
					break;
				}
				else if(classloaderName.indexOf(InstallConstants.WEBSPHERE_CLASSLOADER) != -1)
				{
					type =  InstallConstants.WAS;
					break;
				}
				else if(classloaderName.indexOf(InstallConstants.OC4J_CLASSLOADER) != -1)
				{
					type =  InstallConstants.OC4J;
					break;
				}
				else
				{
					// No break here, so the walk moves up to the next parent.
					type ="Unknown Server";
					System.out.println("Could not find server type for classloader:"+classloaderName);
				}
			} while(true);
		}
		
		return type;
	}

	/**
	 * Replaces a list of strings in the target file, writes replacements
	 * at the same place in the target file where they occured in the
	 * source file.
	 * @param searchStr A string that will be searched in the target and replaced
	 * with the replaceStr string
	 * @param replaceStr String that will replace the searchStr string
	 */
	public static void replaceStrings(InputStream source, String targetPath, String[] searchStr,
			String[] replaceStr) throws IOException {

	    // Reads with the platform default charset and ends each written line with the platform
	    // line separator. Replacements run in array order, so a later search sees the result of
	    // earlier ones. replaceStr must have at least as many entries as searchStr.
	    BufferedReader in = new BufferedReader(new InputStreamReader(source));
	    try {
	        BufferedWriter out = new BufferedWriter(new FileWriter(targetPath));
	        try {
	            String str;
	            while ((str = in.readLine()) != null) {
	            	for(int i=0; i<searchStr.length; i++){
	              		  str = replace(str, searchStr[i], replaceStr[i]);
	              	  }
	              out.write(str);
	              out.newLine();
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}

	/**
	 * Replaces only the first occurrence. "a-b-a" with "a" to "x" gives "x-b-a". An empty search
	 * string matches at index 0, so the replacement is inserted at the start.
	 */
	private static String replace(String in, String search, String replace) {
		int indx = in.indexOf(search);
		if(indx == -1) {
			return in;
		}
		StringBuffer out = new StringBuffer(in);
		out.delete(indx, indx + search.length());
		out.insert(indx, replace);
		return out.toString();
	}

	public static boolean isWindows()
	{
		if(System.getProperty("os.name").indexOf("Windows") == -1)
		{
			return false;
		}
		return true;
	}

	public static String getExtension()
	{
		String extension = "sh";
		if(isWindows()) {
			extension = "bat";
		}
		return extension;
	}

	/**
	 * Probes by creating and deleting a file named testmnj.txt, which truncates and removes any
	 * existing file of that name. Failing to open it gives false. An IOException on close is
	 * ignored and still gives true.
	 */
	public static boolean isServerBinWritable(String binDir)
	{
		boolean isWritable = true;
		String fileStr = binDir + File.separator + "testmnj.txt";
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(fileStr);
			out.close();
			File tFile = new File(fileStr);
			tFile.delete();
		} catch(FileNotFoundException e)
		{
			isWritable = false;
		} catch(IOException e)
		{
			;
		}
		return isWritable;
	}

	public static String getSystemClasspath()
	{
		return System.getProperty("java.class.path");
	}
	public static String getSunBootClasspath()
	{
		return System.getProperty("sun.boot.class.path");
	}

	public static String getAspectWerkzProcessor()
	{
		return System.getProperty("aspectwerkz.classloader.preprocessor");
	}

	public static String getAspectJAOPXML()
	{
		return System.getProperty("aj5.def");
	}

	public static boolean isServerStartedInEclipse()
	{
		String str = System.getProperty(InstallConstants.SERVER_STARTED_IN_ECLIPSE);
		if(str != null && "true".equals(str))
		{
			return true;
		}
		return false;
	}
	
	public static String getNodeAgentPortInJVMArgs() {
		String agentPort = System.getProperty(InstallConstants.NODE_AGENT_PORT_VM_ARG);

		// An empty property is treated the same as an absent one.
		if(agentPort != null && agentPort.length() > 0) {
			return agentPort;
		} else {
			return null;
		}
	}
	
	public static boolean isNodeAgentStarted(ServletContext servletContext) {
		// The attribute is the port string stored by startNodeAgent, so any non-empty value counts
		// as started.
		String agentPort = (String)servletContext.getAttribute("nodeAgentStarted");
		
		if(agentPort != null && agentPort.length() > 0) {
			return true;
		} else {
			return false;
		}	
	}
	
	public static void startNodeAgent(ServletContext servletContext, String agentPort) {
		// The agent starts before the attribute is set, so if starting throws, the context does
		// not record it as started. The raw port string is stored even if it did not parse.
		startNodeAgent(agentPort);		
		servletContext.setAttribute("nodeAgentStarted", agentPort);	
	}
	
	private static void startNodeAgent(String agentPort) {	
		int port = 0;
		
		try {
			// An unparseable port leaves 0, which is still passed on to AspectUtil.startNodeAgent.
			port = Integer.parseInt(agentPort);
		} catch(Exception e) {
			//Do nothing
		}
	
		AspectUtil.startNodeAgent(port);		
  	}

	public static String getJavaagent() {
		
		// Below Java 1.5 this returns "" before the java.lang.management API is touched. Otherwise
		// it returns the whole first JVM input argument that contains "-javaagent:".
		if(isJava14()){
			return "";
		}
		
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		for(String arg: arguments){
			if(arg.indexOf("-javaagent:") >= 0){
				return arg;
			}
		}
		
		return "";
	}

	public static boolean isMnJAspectJarInCP() {
		boolean isCP = false;
		
		try {
			// Loading the class also initialises it. Catching Throwable makes a missing class, or
			// a linkage error, count as absent.
			Class.forName("com.evvelix.aspect.JoinPointMap");
			isCP = true;
		} catch (Throwable t) {
			//Do nothing
		}		
		
		return isCP;
	}
	
	public static boolean isMnJAspectJarInCPString() {
		boolean isCP = false;
		
		String cpStr = getSystemClasspath();
		// Looks only at the java.class.path text, so a jar reachable through a server's own class
		// loader is not seen here.
		if(cpStr != null && (cpStr.indexOf("EvveLixAspect.jar") != -1)){
			isCP = true; 
		} 
		return isCP;
	}

	public static String[] getJVMArguments() {
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		String[] args = arguments.toArray(new String[arguments.size()]);
		return args;
	}
	public static boolean isAspectRegistered() {
		boolean isRegistered = false;
		
		try {
			Class.forName("com.evvelix.inst.J2EEAspect");
			isRegistered = true;
		} catch (Throwable t) {
			//Do nothing
		}		
		
		return isRegistered;		
	}

	public static boolean isVerificationSuccess() {
		boolean success = true;
		// True only when both the aspect jar class and the aspect class load.
		if(!(isMnJAspectJarInCP() && isAspectRegistered())){
			success = false;
		}
		return success;
	}
	
	public static boolean isAgentPortValid(String portStr) {
		boolean isSuccess = true;
		int port = -1;
		
		try {
			port = Integer.parseInt(portStr);
		} catch(Exception e) {
			isSuccess = false;
		}
		
		// Valid means the text parses, the port is above zero, and a ServerSocket can bind to it
		// right now; the socket is closed again at once. "abc", "0" and a port already in use give
		// false. A port above 65535 makes the ServerSocket constructor throw, which also gives
		// false.
		if(isSuccess && port > 0) {
			ServerSocket socket = null;
			try {
				socket = new ServerSocket(port);
			} catch(Exception e) {
				isSuccess = false;
			} finally {
				try {
					if(socket != null) {
						socket.close();
					}
				} catch(Exception e) {
					//Do nothing
				}
			}
		} else {
			isSuccess = false;
		}

		return isSuccess;
	}
	
	public static void main(String[] args) throws IOException {
		Properties systemProps = System.getProperties();
		
		// Prints the VM vendor and the parsed runtime version, for example 1.6 for a "1.6.0_45"
		// runtime.
		System.out.println(systemProps.getProperty("java.vm.vendor")+"::"+InstallerUtil.getJavaRuntimeVersion());
		
		System.out.println(true);
	}
}
