<%@ page import="com.evvelix.ltw.*" %>
<%
	String agentPort = InstallerUtil.getNodeAgentPortInJVMArgs();
	if (agentPort != null && !InstallerUtil.isNodeAgentStarted(application) && InstallerUtil.isAgentPortValid(agentPort)) {
		InstallerUtil.startNodeAgent(application, agentPort);
	}
	String nextAction = request.getParameter("nextAction");
	String fileName = request.getParameter("fileName");
	String[][] files = null;
	String message = "Start tracing with nextAction=start, stop it with nextAction=stop&fileName=...";
	if ("start".equals(nextAction)) {
		JoinPointMapReflector.clear();
		JoinPointMapReflector.setAddJoinPoint(true);
		message = "Tracing started.";
	} else if ("stop".equals(nextAction)) {
		JoinPointMapReflector.setAddJoinPoint(false);
		files = JoinPointMapReflector.writeToFile(fileName);
		message = files == null || files.length == 0 ? "No calls were captured." : "Tracing stopped. Trace files:";
	}
%>
<html>
<head><title>EvveLix tracing</title></head>
<body>
<p><%= message %></p>
<% for (int i = 0; files != null && i < files.length; i++) { %><p class="file"><%= files[i][0] %> <%= files[i][1] %> calls</p><% } %>
<% if (InstallerUtil.isNodeAgentStarted(application)) { %><p>Node agent on port <%= application.getAttribute("nodeAgentStarted") %></p><% } %>
</body>
</html>
