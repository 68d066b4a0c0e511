#!/usr/bin/env bash
# Starts the Velocity stand-in proxy on the built EnchantLimit jar; the arguments name the backend servers.
# From the project root, after `mvn -B -DskipTests package`: bash stubs/velocity/start.sh lobby survival
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$root/run/velocity/plugins"
cp "$root/002_enchantlimit/target/enchantlimit-1.0.9.jar" "$root/run/velocity/plugins/"
cd "$root/run/velocity"
exec java -cp "$root/stubs/velocity/target/velocity-stub-1.0.9.jar:$root/stubs/velocity/target/lib/*" \
    com.velocitypowered.proxy.StubProxy "$@"
