#!/bin/sh
# Stops the stand-in backend started by stubs/server/start.sh (its pid is in run/server.pid).
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${STUB_RUN_DIR:-$DIR/run}
[ -f "$RUN/server.pid" ] || { echo "stand-in backend not running"; exit 0; }
PID=$(cat "$RUN/server.pid")
if kill "$PID" 2>/dev/null; then
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
    echo "stand-in backend stopped (pid $PID)"
fi
rm -f "$RUN/server.pid"
