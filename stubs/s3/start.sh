#!/bin/bash
# start.sh: starts the local S3 (s3rver, index.js) for the eCardFlow app at http://127.0.0.1:4568
# in the background, with the bucket "ecardflow" seeded from templates/. Needs Node 20 + npm.
# A second run while it is up does nothing. Runtime data: run/ (log, pid, the bucket's files).
set -euo pipefail
cd "$(dirname "$0")"

answers() { node -e "fetch('http://127.0.0.1:4568/').then(() => process.exit(0), () => process.exit(1))"; }
seeded() { grep -q "s3 listening" run/s3.log; }

if answers; then
  echo "s3 already running"
  exit 0
fi

[ -d node_modules ] || npm ci
mkdir -p run
: > run/s3.log
setsid nohup node index.js >> run/s3.log 2>&1 < /dev/null &
echo $! > run/s3.pid

for _ in $(seq 1 30); do
  seeded && break
  sleep 1
done
if ! seeded; then
  echo "s3 did not come up; run/s3.log:" >&2
  cat run/s3.log >&2
  exit 1
fi
echo "s3 up at http://127.0.0.1:4568 (pid $(cat run/s3.pid), log run/s3.log)"
