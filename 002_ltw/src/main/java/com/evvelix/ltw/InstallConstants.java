/*
 * Holds the installer's shared string constants: jar file names, server type labels, class loader
 * name fragments, JRE version strings, JVM vendor labels, system property names and JSP package
 * names. InstallerUtil compares the server labels and loader fragments against the servlet
 * container's server info and the class loader chain to decide which server is running.
 * getInstaller maps the same labels to an installer.
 */
package com.evvelix.ltw;

public class InstallConstants {

	public final static String ASPECTJWEAVER_JAR= "aspectjweaver.jar";
	public final static String ASPECTJWEAVER_JAR_164= "aspectjweaver164.jar";
	public final static String AJ_PRE_PROCESSOR_JAR= "AjPreProcessor.jar";
	public final static String AW_CORE_JAR= "aspectwerkz-core-2.0.jar";
	public final static String AW_AJ_JAR= "awaj-boot.jar";
	public final static String WAS_AW_AJ_JAR= "java14Adapter.jar";
	public final static String WAS_AW_AJ_JAR_RAD2004= "java14Adapter.jar.rad2004";
	public final static String WAS_AW_AJ_JAR_RAD2006= "java14Adapter.jar.rad2006";
	public final static String EVVELIX_ASPECT_JAR= "EvveLixAspect.jar";
	public final static String EVVELIX_ASPECT_JAR_14= "EvveLixAspect14.jar";

	public final static String EVVELIX= "evvelix";

	/**
	 * These labels are the values getServerType returns and getInstaller accepts. WLS9 and WLS10
	 * are also searched for as substrings of the server info. TOMCAT is the prefix isTomcat uses
	 * to accept every label from TOMCAT4 to TOMCAT8.
	 */
	public final static String WLS9= "WebLogic Server 9";
	public final static String WLS10= "WebLogic Server 10";
	public final static String TOMCAT4= "Tomcat 4";
	public final static String TOMCAT5= "Tomcat 5";
	public final static String TOMCAT6= "Tomcat 6";
	public final static String TOMCAT7= "Tomcat 7";
	public final static String TOMCAT8= "Tomcat 8";
	public final static String TOMCAT= "Tomcat";
	public final static String JBOSS= "JBoss";
	public final static String WLS= "WebLogic Server";
	public final static String OC4J = "OC4J";
	public final static String WAS= "WebSphere";

	// Class Loader Names
	public final static String TOMCAT_CLASSLOADER = "org.apache.catalina.loader";
	/**
	 * Each loader fragment is matched with indexOf against the toString of a parent class loader,
	 * so it only has to appear somewhere in that text; getServerType tests TOMCAT_CLASSLOADER
	 * before this one.
	 */
	public final static String TOMCAT4x_CLASSLOADER = "StandardClassLoader";
	public final static String JBOSS_CLASSLOADER = "org.jboss.system.server";
	public final static String OC4J_CLASSLOADER = "oc4j";
	public final static String ORA_CLASSLOADER = "ora.v";
	public final static String RESIN_CLASSLOADER = "EnvironmentClassLoader";
	public final static String WEBLOGIC_CLASSLOADER = "weblogic";
	public final static String WEBSPHERE_CLASSLOADER = "com.ibm.ws";

	/**
	 * getWASJVMProps compares its jdkVersion argument with JRE14 by exact string equality, so
	 * "1.4.2" does not select the 1.4 options.
	 */
	public final static String JRE14 = "1.4";
	public final static String JRE15 = "1.5";
	public final static String JRE16 = "1.6";
	public final static String JRE17 = "1.7";
	
	public final static String JVM_BEA = "BEA";
	public final static String JVM_IBM = "IBM";
	public final static String JVM_SUN = "Sun";

	/**
	 * Read by isServerStartedInEclipse, which accepts only the exact value "true".
	 */
	public static String SERVER_STARTED_IN_ECLIPSE = "com.evvelix.startedInEclipse";
	
	public static final String NODE_AGENT_PORT_VM_ARG = "com.evvelix.agent.port";
	
	public static String NO_PERMISSION = "NO_PERMISSION";
	
	public static String TOMCAT_JBOSS_JSP_PACKAGE_NAME = "org.apache.jsp";
	
	public static String WEBSPHERE_JSP_PACKAGE_NAME = "com.ibm._jsp";
	
	public static String WEBLOGIC_JSP_PACKAGE_NAME = "jsp_servlet";
}
