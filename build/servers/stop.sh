#!/usr/bin/env bash
# Stops the servers that start.sh WORKDIR started (by the PIDs it wrote there).
# Usage: build/servers/stop.sh WORKDIR
work=${1:?usage: stop.sh WORKDIR}
running() { local st; st=$(sed 's/.*) //' "/proc/$1/stat" 2>/dev/null) && [[ ${st:0:1} != Z ]]; }
for name in prosody s3rver; do
  pidfile=$work/$name.pid
  [[ -s $pidfile ]] || continue
  pid=$(cat "$pidfile")
  if running "$pid"; then
    kill "$pid" 2>/dev/null
    for _ in $(seq 1 50); do running "$pid" || break; sleep 0.1; done
    running "$pid" && kill -9 "$pid" 2>/dev/null
  fi
  rm -f "$pidfile"
done
exit 0
