#!/usr/bin/env bash
# Starts the stand-in Fabric dedicated server in run/fabric on the built mod; run `mvn -B -DskipTests package` first.
# Usage: bash stubs/minecraft/start.sh [extra-enchantments-file]   (console lines on stdin; JAVA_OPTS is passed to java)
set -e
root="$(cd "$(dirname "$0")/../.." && pwd)"
if [ $# -gt 0 ]; then set -- "$(realpath "$1")" "${@:2}"; fi
mkdir -p "$root/run/fabric/mods"
cp "$root/001_enchantlimit/target/enchantlimit-fabric-1.0.9.jar" "$root/run/fabric/mods/"
cd "$root/run/fabric"
exec java $JAVA_OPTS -cp "$root/stubs/minecraft/target/minecraft-stub-1.0.9.jar:$root/stubs/minecraft/target/lib/*" standin.launch.Launcher "$@"
