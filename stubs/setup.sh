#!/bin/bash
# Stand-in hosts (see StubHosts.kt): a key pair for both names, the trust store that the test and
# start JVMs use, and a hosts file that sends both names to this machine. Called by pom.xml.
set -euo pipefail
D=$1
mkdir -p "$D"
printf '127.0.0.1 downloads.example licence.example localhost\n' > "$D/hosts"
[ -f "$D/truststore.p12" ] && exit 0
rm -f "$D"/*.p12 "$D/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
  -ext SAN=dns:downloads.example,dns:licence.example -keystore "$D/keystore.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$D/keystore.p12" -storepass changeit -file "$D/stub.cer"
keytool -importcert -noprompt -alias stub -file "$D/stub.cer" -keystore "$D/truststore.p12" \
  -storetype PKCS12 -storepass changeit
