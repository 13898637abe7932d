#!/bin/sh
# STAND-IN: builds the JVL service stand-in (stubs/jvl/JvlService.java, not the real service) into
# stubs/jvl/build/classpath/jvl/jvl-1.0.0.jar. With stubs/jvl/build/classpath on the program's
# classpath, JvlLauncher finds it as the resource /jvl/jvl-1.0.0.jar and installs it unchanged.
#
#   sh stubs/jvl/build.sh
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/build/classpath/jvl/jvl-1.0.0.jar"
classes=$(mktemp -d)
javac -nowarn --release 17 -encoding UTF-8 -d "$classes" "$here/JvlService.java"
mkdir -p "$(dirname "$out")"
jar cfe "$out" JvlService -C "$classes" .
rm -rf "$classes"
echo "$out"
