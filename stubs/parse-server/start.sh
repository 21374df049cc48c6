#!/bin/bash
# start.sh: starts the local parse-server for the eCardFlow app at http://127.0.0.1:1337/parse/
# (PostgreSQL + PostGIS, config in index.js) in the background and seeds it (seed.js).
# Needs Node 20 + npm and Debian's packages, installed first (the CI script does this, as root):
#   apt-get install -y postgresql postgresql-15-postgis-3
# Run as root. A cold start begins with an empty database and seeds it; a second run while the
# server is up only re-checks the seed and returns.
# Runtime data: run/ (server log, pid, pushes.log, uploaded files) and mail/ (mails as JSON).
set -euo pipefail
cd "$(dirname "$0")"
. ../launch.sh

DB=ecardflow
HEALTH_URL=http://127.0.0.1:1337/parse/health

[ -d node_modules ] || npm ci

if healthy "$HEALTH_URL"; then
  echo "parse-server already running"
  node seed.js
  exit 0
fi

# PostgreSQL: Debian's first cluster (e.g. 15 main 5432), started if it is down.
read -r PG_VERSION PG_CLUSTER PG_PORT PG_STATUS _ < <(pg_lsclusters -h | head -1)
[ "$PG_STATUS" = online ] || pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start

pg() { (cd / && runuser -u postgres -- psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -tAq "$@"); }
[ "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB'")" = 1 ] \
  || pg -c "CREATE ROLE $DB LOGIN PASSWORD '$DB'"
# A cold start begins from an empty database, as the uploaded files in run/ belong to this
# checkout only.
pg -c "DROP DATABASE IF EXISTS $DB"
pg -c "CREATE DATABASE $DB OWNER $DB"
rm -rf run/files
pg -d "$DB" -c "SET client_min_messages = warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

export DATABASE_URI="postgres://$DB:$DB@127.0.0.1:$PG_PORT/$DB"
launch parse-server index.js "healthy $HEALTH_URL" 60 1
echo "parse-server up at http://127.0.0.1:1337/parse/ (pid $(cat run/parse-server.pid), log run/parse-server.log)"
node seed.js
