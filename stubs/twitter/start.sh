#!/bin/bash
# start.sh: starts the Twitter stand-in (server.js) on http://127.0.0.1:1345/ in the background.
# A second run while it is up only returns. Runtime data: run/ (log, pid, photos/).
set -euo pipefail
cd "$(dirname "$0")"
. ../launch.sh

HEALTH_URL=http://127.0.0.1:${TWITTER_PORT:-1345}/health

if healthy "$HEALTH_URL"; then
  echo "twitter stand-in already running"
  exit 0
fi

launch twitter server.js "healthy $HEALTH_URL" 30 0.5
echo "twitter stand-in up at http://127.0.0.1:${TWITTER_PORT:-1345}/ (pid $(cat run/twitter.pid))"
