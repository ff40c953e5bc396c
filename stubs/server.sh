#!/bin/sh
# Stand-in host: the real Apache Tomcat 7.0.50, taken from Maven Central, with EvveLix.war deployed.
# Usage (after mvn -B package):  sh stubs/server.sh <folder>
# It unpacks Tomcat into <folder>/apache-tomcat-7.0.50 unless it is there already, takes
# -Djava.endorsed.dirs out of bin/catalina.sh so that it starts on Java 9 and newer, deploys
# 002_ltw/target/EvveLix.war and starts Tomcat on port 8080 (bin/catalina.sh start).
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
cp "$ROOT/002_ltw/target/EvveLix.war" "$TOMCAT/webapps/"
sh "$TOMCAT/bin/catalina.sh" start
# wait until the page answers
for i in $(seq 1 60); do
	if curl -s -o /dev/null "http://localhost:8080/EvveLix/"; then
		echo "EvveLix: http://localhost:8080/EvveLix/"
		exit 0
	fi
	sleep 1
done
echo "Tomcat did not answer on port 8080; see $TOMCAT/logs/catalina.out" >&2
exit 1
