@echo off
rem Starts JBoss under AspectJ load-time weaving with EvveLix. The weaver and EvveLixAspect.jar are
rem Java agents, which puts them on the system class path that the start script would reset, and the
rem folder holding META-INF\aop.xml is on the boot class path, whose resources every class loader sees.
echo "***Starting JBoss with EvveLix ***"
set EVVELIX_HOME=@INSTALL_HOME@
set JAVA_OPTS=%JAVA_OPTS% -javaagent:"%EVVELIX_HOME%\aspectjweaver.jar"
set JAVA_OPTS=%JAVA_OPTS% -javaagent:"%EVVELIX_HOME%\EvveLixAspect.jar" -Xbootclasspath/a:"%EVVELIX_HOME%"
call "@START_COMMAND@" %*
