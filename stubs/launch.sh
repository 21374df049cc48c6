# launch.sh: sourced by the stand-ins' start.sh, from their own folder.
# healthy URL: the URL answers with a 2xx status.
# launch NAME SCRIPT CHECK TRIES PAUSE: starts `node SCRIPT` in the background (log and pid in
# run/NAME.log and run/NAME.pid) and waits until the command CHECK succeeds, trying TRIES times
# PAUSE seconds apart; else it prints the log's last lines and exits 1.

healthy() {
  node -e "fetch('$1').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
}

launch() {
  local name=$1 script=$2 check=$3 tries=$4 pause=$5
  mkdir -p run
  setsid nohup node "$script" >> "run/$name.log" 2>&1 < /dev/null &
  echo $! > "run/$name.pid"
  for _ in $(seq 1 "$tries"); do
    $check && return 0
    sleep "$pause"
  done
  if ! $check; then
    echo "$name did not come up; last lines of run/$name.log:" >&2
    tail -n 30 "run/$name.log" >&2
    exit 1
  fi
}
