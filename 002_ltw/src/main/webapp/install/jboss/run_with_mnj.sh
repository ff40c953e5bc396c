#!/bin/sh
# Starts JBoss under AspectJ load-time weaving with EvveLix. The weaver and EvveLixAspect.jar are
# Java agents, which puts them on the system class path that the start script would reset, and the
# folder holding META-INF/aop.xml is on the boot class path, whose resources every class loader sees.
echo "***Starting JBoss with EvveLix ***"
EVVELIX_HOME="@INSTALL_HOME@"
JAVA_OPTS="$JAVA_OPTS -javaagent:$EVVELIX_HOME/aspectjweaver.jar"
JAVA_OPTS="$JAVA_OPTS -javaagent:$EVVELIX_HOME/EvveLixAspect.jar -Xbootclasspath/a:$EVVELIX_HOME"
export JAVA_OPTS
sh "@START_COMMAND@" "$@"
