#!/usr/bin/env bash
# Makes, when missing, the self-signed certificate of the replacement server (stubs/server) for the
# host names the app calls, and the trust store that points the JVM at it (see pom.xml, argLine).
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/tls
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(awk '!/^#/ {printf "%sDNS:%s", (n++ ? "," : ""), $2}' stubs/server/hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app-server.example" \
  -addext "subjectAltName=$names,IP:127.0.0.1" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name server -passout pass:changeit -out "$dir/server.p12"
keytool -importcert -noprompt -alias server -file "$dir/cert.pem" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1
