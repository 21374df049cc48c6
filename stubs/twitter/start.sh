#!/bin/bash
# start.sh: starts the Twitter stand-in (server.js) on http://127.0.0.1:1345/ in the background.
# A second run while it is up only returns. Runtime data: run/ (log, pid, photos/).
set -euo pipefail
cd "$(dirname "$0")"

HEALTH_URL=http://127.0.0.1:${TWITTER_PORT:-1345}/health

healthy() {
  node -e "fetch('$HEALTH_URL').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
}

if healthy; then
  echo "twitter stand-in already running"
  exit 0
fi

mkdir -p run
setsid nohup node server.js >> run/twitter.log 2>&1 < /dev/null &
echo $! > run/twitter.pid

for _ in $(seq 1 30); do
  healthy && break
  sleep 0.5
done
if ! healthy; then
  echo "twitter stand-in did not come up; last lines of run/twitter.log:" >&2
  tail -n 30 run/twitter.log >&2
  exit 1
fi
echo "twitter stand-in up at http://127.0.0.1:${TWITTER_PORT:-1345}/ (pid $(cat run/twitter.pid))"
