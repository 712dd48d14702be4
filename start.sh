#!/usr/bin/env bash
# Builds the plug-in and starts it in Equinox as Eclipse does, with copies of the fragments in target/run.
# Framework properties given to it reach the framework, e.g. ./start.sh -Dosgi.os=macosx
set -e
cd "$(dirname "$0")"
mvn -B -ntp -q package -DskipTests
rm -rf target/run && mkdir target/run
b=org.eclipse.equinox.common.jar@2:start,org.eclipse.core.jobs.jar,org.eclipse.equinox.registry.jar,org.eclipse.equinox.preferences.jar,org.osgi.service.prefs.jar,org.eclipse.core.contenttype.jar,org.eclipse.equinox.app.jar,org.eclipse.core.runtime.jar@start
b=$b,reference:file:$PWD/target/org.weldevex.php.debug.core-1.0.0.jar@start
# Named as Eclipse names installed plug-ins: a bare linux.x86 would be taken for version 64 of linux.x86_64.
for f in org.weldevex.php.debug.debugger.*; do cp -r $f target/run/${f}_1.0.0; b=$b,reference:file:$PWD/target/run/${f}_1.0.0; done
exec java -Declipse.ignoreApp=true -Dosgi.framework.activeThreadType=daemon -Dosgi.configuration.area=target/run/configuration -Dosgi.bundles=$b "$@" -jar target/dependency/org.eclipse.osgi.jar
