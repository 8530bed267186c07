#!/bin/bash
# Stops the stand-ins that stubs/start.sh started (the Peldedex server and the SEFAZ web services
# stand-ins), each by the pid in stubs/work/<name>.pid, and the card readers (stubs/readers.sh stop).
set -uo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
WORK="$STUBS/work"

for s in peldedex:stubs.peldedex.PeldedexServer sefaz:stubs.sefaz.SefazServer; do
    name="${s%%:*}" class="${s#*:}"
    pidfile="$WORK/$name.pid"
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q "$class"; then
        kill "$pid"
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "stop.sh: $name stopped (pid $pid)"
    fi
    rm -f "$pidfile"
done

if [ -x "$STUBS/readers.sh" ]; then
    "$STUBS/readers.sh" stop
fi
exit 0
