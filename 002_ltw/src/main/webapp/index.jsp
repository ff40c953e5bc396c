<%@ page import="java.io.File,java.util.ArrayList,com.evvelix.ltw.*" %>
<%
	String serverType = InstallerUtil.getServerType(application);
	JBossInstaller installer = InstallerUtil.getInstaller(serverType);
	boolean isWebSphere = InstallerUtil.isWebSphere(application);
	ArrayList messages = new ArrayList();
	ArrayList errors = new InstallValidator().validate(request, serverType);
	if ("install".equals(request.getParameter("nextAction")) && errors.isEmpty()) {
		String dbName = request.getParameter("dbName");
		boolean excludeDatabase = dbName != null && dbName.length() > 0 && !JBossInstaller.NO_DATABASE.equals(dbName);
		String aopDir;
		if (InstallerUtil.isTomcat(application)) {
			((TomcatInstaller) installer).copyJars(application);
			aopDir = installer.getAopDirPath(application);
			messages.add("Copied EvveLixAspect.jar and aspectjweaver.jar to " + installer.getMnJInstallHome(application) + File.separator + "lib");
		} else if (isWebSphere) {
			String wasDir = request.getParameter("wasInstallFolder");
			((WebsphereInstaller) installer).copyJars(application, wasDir);
			aopDir = wasDir + File.separator + "META-INF";
			messages.add("Copied EvveLixAspect.jar and aspectjweaver.jar to " + wasDir);
			messages.add("In the administrative console, add to the server's class path: " + InstallerUtil.getWASClasspath(wasDir));
			messages.add("and to its generic JVM arguments: " + InstallerUtil.getWASJVMProps(application, wasDir, "" + InstallerUtil.getJavaRuntimeVersion()));
		} else {
			installer.copyJars(application, installer.getMnJInstallHome(application));
			aopDir = installer.getAopDirPath(application);
			messages.add("Copied EvveLixAspect.jar and aspectjweaver.jar to " + installer.getMnJInstallHome(application));
		}
		installer.generateAOPXml(application, request.getParameter("includes").split(","), request.getParameter("excludes").split(","), request.getParameter("targetClass"), aopDir,
				request.getParameter("showWeaveInfo") != null, request.getParameter("useExecutionData") != null, excludeDatabase, dbName,
				request.getParameter("supportJsp") != null);
		messages.add("Wrote " + aopDir + File.separator + "aop.xml");
		String binDir = installer.getServerBinDir(application);
		if (InstallerUtil.isServerBinWritable(binDir)) {
			String script = binDir + File.separator + installer.getMnJStartupScriptName();
			installer.setMnJStartScriptPath(script);
			installer.generateStarter(application, binDir + File.separator + installer.getDefaultStartupScriptName());
			if (new File(script).exists()) {
				messages.add("Stop the server and start it with " + script);
			}
		} else {
			messages.add("The folder " + binDir + " is not writable, so no start script was written.");
		}
	}
%>
<html>
<head><title>EvveLix</title></head>
<body>
<h2>EvveLix</h2>
<p>Server: <%= InstallerUtil.getServerName(application) %> (<%= serverType %>)<br/>
Java: <%= InstallerUtil.getJavaRuntimeVendor() %> <%= InstallerUtil.getJavaRuntimeVersion() %></p>

<% for (int i = 0; i < errors.size(); i++) { %><p class="error"><%= errors.get(i) %></p><% } %>
<% for (int i = 0; i < messages.size(); i++) { %><p class="message"><%= messages.get(i) %></p><% } %>

<h3>Verification</h3>
<p>Verification <%= InstallerUtil.isVerificationSuccess() ? "passed" : "failed" %><br/>
EvveLixAspect.jar in the class path: <%= InstallerUtil.isMnJAspectJarInCP() %> (in java.class.path: <%= InstallerUtil.isMnJAspectJarInCPString() %>)<br/>
Aspect registered: <%= InstallerUtil.isAspectRegistered() %><br/>
Java agent: <%= InstallerUtil.getJavaagent() %><br/>
aj5.def: <%= InstallerUtil.getAspectJAOPXML() %>, AspectWerkz preprocessor: <%= InstallerUtil.getAspectWerkzProcessor() %><br/>
Started in Eclipse: <%= InstallerUtil.isServerStartedInEclipse() %><br/>
Node agent port: <%= InstallerUtil.getNodeAgentPortInJVMArgs() %><br/>
Class path: <%= InstallerUtil.getSystemClasspath() %><br/>
Boot class path: <%= InstallerUtil.getSunBootClasspath() %><br/>
JVM arguments: <% String[] jvmArgs = InstallerUtil.getJVMArguments(); for (int i = 0; i < jvmArgs.length; i++) { %><%= jvmArgs[i] %> <% } %></p>
<p>Installed: <%= installer.isInstalled(application) %> (<%= installer.getMnJInstallHome(application) %>)</p>

<h3>Install</h3>
<form method="post" action="index.jsp">
<input type="hidden" name="nextAction" value="install"/>
Packages to trace (comma separated): <input type="text" name="includes"/><br/>
Packages to exclude: <input type="text" name="excludes"/><br/>
Methods: <input type="radio" name="targetClass" value="public" checked="checked"/> public
<input type="radio" name="targetClass" value="all"/> all<br/>
<input type="checkbox" name="supportJsp"/> JSP support<br/>
<input type="checkbox" name="useExecutionData"/> Execution data<br/>
<input type="checkbox" name="showWeaveInfo"/> Weave info<br/>
Database: <select name="dbName">
<% String[] dbs = {JBossInstaller.NO_DATABASE, JBossInstaller.ORACLE, JBossInstaller.DB2, JBossInstaller.MYSQL, JBossInstaller.POSTGRESQL,
		JBossInstaller.DERBY, JBossInstaller.SQL_SERVER, JBossInstaller.SYBASE};
	for (int i = 0; i < dbs.length; i++) { %><option><%= dbs[i] %></option><% } %>
</select><br/>
<% if (isWebSphere) { %>Install folder: <input type="text" name="wasInstallFolder"/><br/><% } %>
<input type="submit" value="Install"/>
</form>
<p>Trace with <a href="aspect.jsp?nextAction=start">aspect.jsp?nextAction=start</a> and aspect.jsp?nextAction=stop&amp;fileName=...</p>
</body>
</html>
