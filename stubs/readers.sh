#!/bin/bash
# Stand-in for card readers plugged into the PC (seen by the MCC through javax.smartcardio/PC/SC):
# pcscd with the vsmartcard-vpcd driver, which gives two virtual readers ("Virtual PCD 00 00" and
# "Virtual PCD 00 01"), no card in them. Usage: readers.sh start|stop. The pid is kept in
# stubs/work/pcscd.pid, the log in stubs/work/pcscd.log.
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
WORK="$STUBS/work"
PIDFILE="$WORK/pcscd.pid"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

case "${1:-}" in
start)
    if running; then
        echo "readers.sh: pcscd already running (pid $(cat "$PIDFILE"))"
        exit 0
    fi
    if ! command -v pcscd >/dev/null || [ ! -e /etc/reader.conf.d/vpcd ]; then
        echo "readers.sh: installing pcscd vsmartcard-vpcd"
        apt-get update -q >/dev/null
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q pcscd vsmartcard-vpcd >/dev/null
    fi
    mkdir -p "$WORK"
    setsid pcscd --foreground --info > "$WORK/pcscd.log" 2>&1 < /dev/null &
    echo $! > "$PIDFILE"
    # ready once both virtual readers are up
    for _ in $(seq 50); do
        if [ "$(grep -c 'Waiting for virtual ICC' "$WORK/pcscd.log")" -ge 2 ] && [ -S /run/pcscd/pcscd.comm ]; then
            echo "readers.sh: pcscd started (pid $(cat "$PIDFILE")), two virtual readers"
            exit 0
        fi
        running || break
        sleep 0.2
    done
    echo "readers.sh: pcscd did not come up, see $WORK/pcscd.log" >&2
    exit 1
    ;;
stop)
    if running; then
        pid="$(cat "$PIDFILE")"
        kill "$pid"
        for _ in $(seq 25); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        echo "readers.sh: pcscd (pid $pid) stopped"
    fi
    rm -f "$PIDFILE"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
