#!/bin/bash
# start.sh: starts the freegeoip stand-in (server.js, no dependencies) at http://127.0.0.1:8089 in
# the background. Needs Node 20. A second run while it is up does nothing. Log and pid in run/.
set -euo pipefail
cd "$(dirname "$0")"

up() { node -e "fetch('http://127.0.0.1:8089/json/').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }

if up; then
  echo "geoip already running"
  exit 0
fi

mkdir -p run
setsid nohup node server.js >> run/geoip.log 2>&1 < /dev/null &
echo $! > run/geoip.pid

for _ in $(seq 1 30); do
  up && break
  sleep 1
done
if ! up; then
  echo "geoip did not come up; run/geoip.log:" >&2
  tail -n 30 run/geoip.log >&2
  exit 1
fi
echo "geoip up at http://127.0.0.1:8089 (pid $(cat run/geoip.pid), log run/geoip.log)"
