#!/bin/sh
# Starts the Modrinth stand-in (version API + file host) on 127.0.0.1:443.
# Run from the project root after `mvn -B -DskipTests package`. Usage: stubs/modrinth/start.sh [jar folder] [port]
# Drop <name>-<version>.jar files in the folder while it runs; a <jar>.sha512 file next to a
# jar replaces the hash served for it (to test refusal of a wrong hash).
set -e
DIR=run/modrinth
PASS=changeit
VERSIONS=${1:-$DIR/versions}
mkdir -p "$DIR" "$VERSIONS"
if [ ! -f "$DIR/server.p12" ]; then
  rm -f "$DIR/truststore.p12"
  keytool -genkeypair -alias modrinth -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.modrinth.com" -ext "SAN=dns:api.modrinth.com,dns:cdn.modrinth.com,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$DIR/server.p12" -storepass $PASS -keypass $PASS
fi
if [ ! -f "$DIR/truststore.p12" ]; then
  keytool -exportcert -rfc -alias modrinth -keystore "$DIR/server.p12" -storepass $PASS -file "$DIR/server.crt"
  keytool -importcert -noprompt -alias modrinth -file "$DIR/server.crt" \
    -storetype PKCS12 -keystore "$DIR/truststore.p12" -storepass $PASS
fi
echo "127.0.0.1 api.modrinth.com cdn.modrinth.com" > "$DIR/hosts"
echo "JVM options for programs using the stand-in:"
echo "-Djdk.net.hosts.file=$PWD/$DIR/hosts -Djavax.net.ssl.trustStore=$PWD/$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
exec java -Dmodrinth.keystore="$DIR/server.p12" -Dmodrinth.storepass=$PASS \
  -cp stubs/modrinth/target/modrinth-stub-1.0.9.jar stub.modrinth.ModrinthStub "$VERSIONS" ${2:-}
