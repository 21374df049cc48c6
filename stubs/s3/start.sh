#!/bin/bash
# start.sh: starts the local S3 (s3rver, index.js) for the eCardFlow app at http://127.0.0.1:4568
# in the background, with the bucket "ecardflow" seeded from templates/. Needs Node 20 + npm.
# A second run while it is up does nothing. Runtime data: run/ (log, pid, the bucket's files).
set -euo pipefail
cd "$(dirname "$0")"
. ../launch.sh

seeded() { grep -q "s3 listening" run/s3.log; }

if healthy http://127.0.0.1:4568/; then
  echo "s3 already running"
  exit 0
fi

[ -d node_modules ] || npm ci
mkdir -p run
: > run/s3.log
launch s3 index.js seeded 30 1
echo "s3 up at http://127.0.0.1:4568 (pid $(cat run/s3.pid), log run/s3.log)"
