#!/usr/bin/env bash
# Starts the project's own servers for tests: prosody (XMPP, 127.0.0.1:5222, domain localhost, TLS with a
# self-signed certificate) and s3rver (S3, 127.0.0.1:4568, bucket allchatvoicemessages).
# Usage: build/servers/start.sh WORKDIR   (stop.sh WORKDIR stops them). Needs prosody (apt), openssl, keytool, npm.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
work=$(cd "$1" && pwd)
mkdir -p "$work/prosody/data" "$work/s3"

running() { local st; st=$(sed 's/.*) //' "/proc/$1/stat" 2>/dev/null) && [[ ${st:0:1} != Z ]]; }
alive() { [[ -s $1 ]] && running "$(cat "$1")"; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [[ ! -s $work/localhost.key || ! -s $work/localhost.crt ]]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,DNS:conference.localhost" \
    -keyout "$work/localhost.key" -out "$work/localhost.crt" 2>/dev/null
  rm -f "$work/truststore.p12"
fi
if [[ ! -s $work/truststore.p12 ]]; then
  keytool -importcert -noprompt -alias localhost -file "$work/localhost.crt" -keystore "$work/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

if ! alive "$work/prosody.pid"; then
  if answers 5222 && [[ -s /run/prosody/prosody.pid ]]; then
    # Debian's own instance, if apt-get started it (its init script cannot stop it: it looks for lua5.2)
    kill "$(cat /run/prosody/prosody.pid)" 2>/dev/null || true
    for _ in $(seq 1 50); do answers 5222 || break; sleep 0.2; done
  fi
  PROSODY_WORKDIR=$work PROSODY_MODDIR=$here/modules \
    setsid prosody --config "$here/prosody.cfg.lua" -F >"$work/prosody/console.log" 2>&1 </dev/null &
  echo $! >"$work/prosody.pid"
fi

if ! alive "$work/s3rver.pid"; then
  s3rver=$work/npm/node_modules/.bin/s3rver
  if [[ ! -x $s3rver ]]; then
    mkdir -p "$work/npm"
    cp "$here/package.json" "$here/package-lock.json" "$work/npm/"
    npm ci --prefix "$work/npm" --no-audit --no-fund --loglevel=error >/dev/null
  fi
  setsid "$s3rver" --silent -a 127.0.0.1 -p 4568 -d "$work/s3" --configure-bucket allchatvoicemessages \
    >"$work/s3rver.log" 2>&1 </dev/null &
  echo $! >"$work/s3rver.pid"
fi

for _ in $(seq 1 150); do
  answers 5222 && answers 4568 && exit 0
  alive "$work/prosody.pid" || { echo "prosody did not start, see $work/prosody" >&2; exit 1; }
  alive "$work/s3rver.pid" || { echo "s3rver did not start, see $work/s3rver.log" >&2; exit 1; }
  sleep 0.2
done
echo "servers did not answer on 127.0.0.1:5222 and :4568 in 30 s" >&2
exit 1
