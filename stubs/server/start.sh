#!/bin/sh
# Starts the stand-in backend (stubs/server/server.py) in the background, waits until it answers,
# and prints on stdout the JVM flags that point the app at it (hosts file + trust store).
#   stubs/server/start.sh [--fresh]     --fresh (or STUB_FRESH=1) forgets users, posts and progress
#   stubs/server/stop.sh                stops it
# Files it makes (certificate, trust store, hosts, state.json, server.log, pid) go to
# stubs/server/run/ (git-ignored), or to $STUB_RUN_DIR.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${STUB_RUN_DIR:-$DIR/run}
HTTP_PORT=${STUB_HTTP_PORT:-3001}
ADDR=${STUB_ADDR:-127.0.0.1}
mkdir -p "$RUN"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    if [ "$1" = "--fresh" ] || [ "$STUB_FRESH" = "1" ]; then
        "$DIR/stop.sh" >&2
    else
        echo "stand-in backend already running (pid $(cat "$RUN/server.pid"))" >&2
    fi
fi
if ! { [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; }; then
    STUB_RUN_DIR="$RUN" nohup python3 "$DIR/server.py" "$@" >>"$RUN/server.log" 2>&1 &
    echo $! >"$RUN/server.pid"
fi
i=0
until python3 -c "import urllib.request; urllib.request.urlopen('http://$ADDR:$HTTP_PORT/stub/health', timeout=1)" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -gt 60 ] || ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
        echo "stand-in backend did not start; see $RUN/server.log" >&2
        tail -n 20 "$RUN/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "stand-in backend running (pid $(cat "$RUN/server.pid")): http://$ADDR:$HTTP_PORT and https://$ADDR:443, log $RUN/server.log" >&2
echo "-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
