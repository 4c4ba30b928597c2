#!/usr/bin/env bash
# Starts the app under its host (Robolectric), the way a phone does: the XMPP server and the S3 store, the backend
# stand-in as a process, then the launcher activity; prints each screen as it comes up.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${BACKEND_PORT:-8080}
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >/dev/null
bash build/servers/start.sh target/servers
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Djavax.net.ssl.trustStore=target/servers/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Dchatapp.xmppDomain=localhost -Dbackend.otpFile=target/otp.txt \
  com.elrevik.chatapp.backend.BackendServer "$port" >target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 1 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
mvn -B -q surefire:test -Dtest=AppHost -Dmaven.test.redirectTestOutputToFile=false -Dchatapp.baseUrl="http://127.0.0.1:$port/rest/" "$@" 2>&1 \
  | grep -v '^\[Robolectric\] WARN\|^Invalid ID 0x00000000\.'
