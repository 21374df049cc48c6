#!/bin/bash
# start.sh: starts the freegeoip stand-in (server.js, no dependencies) at http://127.0.0.1:8089 in
# the background. Needs Node 20. A second run while it is up does nothing. Log and pid in run/.
set -euo pipefail
cd "$(dirname "$0")"
. ../launch.sh

if healthy http://127.0.0.1:8089/json/; then
  echo "geoip already running"
  exit 0
fi

launch geoip server.js "healthy http://127.0.0.1:8089/json/" 30 1
echo "geoip up at http://127.0.0.1:8089 (pid $(cat run/geoip.pid), log run/geoip.log)"
