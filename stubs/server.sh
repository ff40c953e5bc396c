#!/bin/sh
# Stand-in hosts: the real Apache Tomcat 7.0.50, taken from Maven Central, with EvveLix.war deployed.
# Usage (after mvn -B verify):  sh stubs/server.sh <folder> [tomcat|jboss|oc4j|weblogic8|weblogic10|websphere]
# It unpacks Tomcat into <folder>/apache-tomcat-7.0.50 unless it is there already and takes
# -Djava.endorsed.dirs out of its bin/catalina.sh, so that it starts on Java 9 and newer.
# tomcat (the default) deploys 002_ltw/target/EvveLix.war in it and starts it with bin/catalina.sh start.
# The others are stand-ins for servers that cannot be had here: the same Tomcat, started by
# stubs/launcher/StandIn.java inside a class loader named like that server's, with that server's info text,
# EvveLix.war unpacked at the folder depth its installer counts from, and a start script in the server's
# place that passes JAVA_OPTS (JBoss, OC4J, WebSphere) or JAVA_OPTIONS (WebLogic) to the JVM. The stand-in
# is started in the background; stop it with its start script and the argument stop.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
TOMCAT="$DIR/apache-tomcat-7.0.50"
if [ ! -d "$TOMCAT" ]; then
	mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:7.0.50:zip -DoutputDirectory="$DIR"
	unzip -q "$DIR/tomcat-7.0.50.zip" -d "$DIR"
	sed -i 's/-Djava\.endorsed\.dirs=[^ ]* //' "$TOMCAT/bin/catalina.sh"
	chmod +x "$TOMCAT"/bin/*.sh
fi

OPTS=JAVA_OPTS
case "${2:-tomcat}" in
tomcat)
	cp "$ROOT/002_ltw/target/EvveLix.war" "$TOMCAT/webapps/"
	sh "$TOMCAT/bin/catalina.sh" start;;
jboss)
	HOME_DIR="$DIR/jboss"; START="$HOME_DIR/bin/run.sh"; WAR="$HOME_DIR/server/default/tmp/deploy/EvveLix.war"
	LOADER=org.jboss.system.server.StandInClassLoader; INFO="JBossWeb/2.1.3.GA";;
oc4j)
	HOME_DIR="$DIR/oc4j"; START="$HOME_DIR/bin/run.sh"; WAR="$HOME_DIR/j2ee/home/applications/EvveLix/EvveLix"
	LOADER=oracle.oc4j.loader.StandInClassLoader; INFO="Oracle Containers for J2EE 10g (10.1.3.5.0)";;
weblogic8)
	HOME_DIR="$DIR/wls8/mydomain"; START="$HOME_DIR/startWebLogic.sh"; OPTS=JAVA_OPTIONS
	WAR="$HOME_DIR/myserver/.wlnotdelete/extract/myserver_EvveLix_EvveLix"
	LOADER=weblogic.utils.classloaders.StandInClassLoader; INFO="WebLogic Server 8.1 SP6 Wed Jun 21 08:24:50 PDT 2006";;
weblogic10)
	HOME_DIR="$DIR/wls10/base_domain"; START="$HOME_DIR/bin/startWebLogic.sh"; OPTS=JAVA_OPTIONS
	WAR="$HOME_DIR/servers/AdminServer/tmp/_WL_user/EvveLix/x1b2c3/war"
	LOADER=weblogic.utils.classloaders.StandInClassLoader; INFO="WebLogic Server 10.3.6.0 Tue Nov 15 08:52:36 PST 2011";;
websphere)
	HOME_DIR="$DIR/was7/profiles/AppSrv01"; START="$HOME_DIR/bin/startServer.sh"
	WAR="$HOME_DIR/installedApps/Cell01/EvveLix.ear/EvveLix.war"
	LOADER=com.ibm.ws.classloader.StandInClassLoader; INFO="IBM WebSphere Application Server/7.0";;
*)
	echo "Unknown server $2" >&2; exit 1;;
esac

if [ -n "$START" ]; then
	# Tomcat's own files for this stand-in, with an empty common.loader
	BASE="$HOME_DIR/standin-tomcat"
	mkdir -p "$BASE/logs" "$BASE/temp" "$BASE/work" "$BASE/webapps" "$BASE/conf/Catalina/localhost" "$(dirname "$START")"
	cp "$TOMCAT"/conf/*.* "$BASE/conf/"
	sed -i 's/^common\.loader=.*/common.loader=/' "$BASE/conf/catalina.properties"
	ln -sfn "$TOMCAT/webapps/examples" "$BASE/webapps/examples"
	mkdir -p "$BASE/info/org/apache/catalina/util"
	printf 'server.info=%s\nserver.number=7.0.50.0\n' "$INFO" > "$BASE/info/org/apache/catalina/util/ServerInfo.properties"
	javac -d "$BASE/launcher" $(find "$ROOT/stubs/launcher" -name '*.java')
	rm -rf "$WAR" && mkdir -p "$WAR" && unzip -q "$ROOT/002_ltw/target/EvveLix.war" -d "$WAR"
	echo "<Context docBase=\"$WAR\"/>" > "$BASE/conf/Catalina/localhost/EvveLix.xml"
	cat > "$START" <<SCRIPT
#!/bin/sh
# Stand-in for this server's start script: Tomcat 7.0.50 started by stubs/launcher/StandIn.java.
exec java \$$OPTS -Dcatalina.home="$TOMCAT" -Dcatalina.base="$BASE" -Djava.io.tmpdir="$BASE/temp" \\
	-Dstandin.info="$BASE/info" -cp "$BASE/launcher" StandIn $LOADER "\$@"
SCRIPT
	nohup sh "$START" > "$BASE/logs/server.out" 2>&1 &
fi
# wait until the page answers
for i in $(seq 1 60); do
	if curl -s -o /dev/null "http://localhost:8080/EvveLix/"; then
		echo "EvveLix: http://localhost:8080/EvveLix/ (start script: ${START:-$TOMCAT/bin/catalina.sh})"
		exit 0
	fi
	sleep 1
done
echo "The server did not answer on port 8080" >&2
exit 1
