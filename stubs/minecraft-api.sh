#!/bin/sh
# STAND-IN: builds the Bukkit API stand-in (stubs/minecraft-api, not the real API) into a jar that a
# Minecraft plugin project compiles against; put it in <project>/libs/.
#
#   sh stubs/minecraft-api.sh <project>/libs/bukkit-api-standin.jar
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: sh stubs/minecraft-api.sh OUT.jar}
classes=$(mktemp -d)
javac -nowarn --release 17 -d "$classes" $(find "$here/minecraft-api" -name '*.java')
mkdir -p "$(dirname "$out")"
jar cf "$out" -C "$classes" .
rm -rf "$classes"
echo "$out"
