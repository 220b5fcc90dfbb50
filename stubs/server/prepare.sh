#!/bin/bash
# Build-time set-up for the backend replacement (run by the pom in generate-test-resources; no key is
# committed). $3 is the loopback address the server listens on (default 127.0.0.1). In directory $1 it writes:
#   server-hosts  the JVM hosts file of the tests (-Djdk.net.hosts.file): stubs/server/hosts plus this
#                 machine's own name (InetAddress.getLocalHost must still resolve);
#   server.jks    a fresh PKCS12 store (password $2) with a self-signed key whose SANs are every host
#                 name in stubs/server/hosts, and its certificate again as a trusted entry (for trust
#                 managers that read only those); the tests trust it (-Djavax.net.ssl.trustStore) and
#                 BackendServer serves https with it.
set -e
DIR=${1:?target directory}; PASS=${2:?password}; ADDR=${3:-127.0.0.1}
HOSTS=$(dirname "$0")/hosts
mkdir -p "$DIR"
{ sed "s/^127\.0\.0\.1/$ADDR/" "$HOSTS"; echo "127.0.0.1 $(hostname)"; } > "$DIR/server-hosts"
SAN=$(grep -v '^#' "$HOSTS" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')ip:127.0.0.1
rm -f "$DIR/server.jks"
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=delivery.example" -ext "SAN=$SAN" -storetype PKCS12 -keystore "$DIR/server.jks" -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -alias backend -keystore "$DIR/server.jks" -storepass "$PASS" -file "$DIR/server.crt"
keytool -importcert -noprompt -alias backend-trusted -file "$DIR/server.crt" -keystore "$DIR/server.jks" -storepass "$PASS"
