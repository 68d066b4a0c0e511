#!/usr/bin/env bash
# Starts the plugin on the Paper stand-in in run/paper (after `mvn -B -DskipTests package` at the project root).
# Usage: bash stubs/paper/start.sh [extra-enchantments-file]; JVM options go in JAVA_OPTS. Console lines come on stdin.
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$root/run/paper/plugins"
cp "$root/002_enchantlimit/target/enchantlimit-1.0.9.jar" "$root/run/paper/plugins/"
args=()
for a in "$@"; do args+=("$(realpath -m "$a")"); done
cd "$root/run/paper"
exec java ${JAVA_OPTS:-} -cp "$root/stubs/paper/target/paper-stub-1.0.9.jar:$root/stubs/paper/target/lib/*" \
    org.bukkit.stub.StubServer "${args[@]}"
