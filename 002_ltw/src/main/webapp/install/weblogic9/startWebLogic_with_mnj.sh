#!/bin/sh
# Starts WebLogic under AspectJ load-time weaving with EvveLix. The weaver and EvveLixAspect.jar are
# Java agents, which puts them on the system class path that the start script would reset, and the
# folder holding META-INF/aop.xml is on the boot class path, whose resources every class loader sees.
echo "***Starting WebLogic with EvveLix ***"
EVVELIX_HOME="@INSTALL_HOME@"
JAVA_OPTIONS="$JAVA_OPTIONS -javaagent:$EVVELIX_HOME/aspectjweaver.jar"
JAVA_OPTIONS="$JAVA_OPTIONS -javaagent:$EVVELIX_HOME/EvveLixAspect.jar -Xbootclasspath/a:$EVVELIX_HOME"
export JAVA_OPTIONS
sh "@START_COMMAND@" "$@"
