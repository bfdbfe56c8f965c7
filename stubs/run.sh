#!/usr/bin/env bash
# Starts the Paper server stand-in (not Paper) with the built plug-in, and the internet stand-in in
# the same JVM, in the run/ folder (ignored by git). Console commands come on standard input.
# Ports 80 and 443 of the stand-in need root.
set -e
cd "$(dirname "$0")/.."
mvn -q -f stubs/pom.xml install
mvn -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -q package -DskipTests
mkdir -p run/plugins
cp target/RenroFen-*.jar run/plugins/RenroFen.jar
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/keys/standin.p12 \
    -Djavax.net.ssl.trustStorePassword=standin -Dstandin.ranges=stubs/ranges.tsv \
    -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" standin.StandInServer run
