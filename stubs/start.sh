#!/bin/bash
# Starts, in the background, the stand-ins for the two servers the MCC talks to:
#   the Peldedex server (urlBase)  stubs.peldedex.PeldedexServer  http://127.0.0.1:8085
#   the SEFAZ web services         stubs.sefaz.SefazServer        https://127.0.0.1:8443 (client certificate required)
# Builds them (stubs/build.sh), makes the test certificates once (stubs/certs.sh, when
# stubs/work/ca.pem is missing), keeps pids in stubs/work/{peldedex,sefaz}.pid and logs in
# stubs/work/{peldedex,sefaz}.log. Stop with stubs/stop.sh.
# Usage: stubs/start.sh [--readers]    --readers: also the two card readers (stubs/readers.sh start)
# Optional environment: PELDEDEX_PORTA (8085), SEFAZ_PORTA (8443), SEFAZ_PAGINA (documents per
# page, 2), ESPERA_AUTOMATICA (tempoDeEspera in /consulta links, minutes, 1), PELDEDEX_RELEASE
# (folder the updater list is made from, e.g. stubs/data/release; none by default).
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
WORK="$STUBS/work"
PELDEDEX_PORTA="${PELDEDEX_PORTA:-8085}"
SEFAZ_PORTA="${SEFAZ_PORTA:-8443}"
RELEASE="${PELDEDEX_RELEASE-}"

readers=0
for a in "$@"; do
    case "$a" in
        --readers) readers=1 ;;
        *) echo "usage: $0 [--readers]" >&2; exit 2 ;;
    esac
done

"$STUBS/build.sh" >/dev/null
[ -f "$WORK/ca.pem" ] || "$STUBS/certs.sh"
mkdir -p "$WORK"

running() { # name class
    local pid
    pid="$(cat "$WORK/$1.pid" 2>/dev/null)" || return 1
    kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q "$2"
}

start() { # name class port args...
    local name="$1" class="$2" port="$3"
    shift 3
    if running "$name" "$class"; then
        echo "start.sh: $name already running (pid $(cat "$WORK/$name.pid"))"
        return
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "start.sh: port $port is already in use; $name not started" >&2
        exit 1
    fi
    nohup java -cp "$STUBS/target/classes" "$class" "$@" > "$WORK/$name.log" 2>&1 < /dev/null &
    echo $! > "$WORK/$name.pid"
    for _ in $(seq 100); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            return
        fi
        if ! running "$name" "$class"; then
            break
        fi
        sleep 0.1
    done
    echo "start.sh: $name did not start on port $port, see $WORK/$name.log:" >&2
    tail -5 "$WORK/$name.log" >&2
    exit 1
}

start sefaz stubs.sefaz.SefazServer "$SEFAZ_PORTA" --porta "$SEFAZ_PORTA" --p12 "$WORK/sefaz.p12" --senha peldedex \
    --ca "$WORK/ca.pem" --dados "$STUBS/data/sefaz" --pagina "${SEFAZ_PAGINA:-2}"
args=(--porta "$PELDEDEX_PORTA" --sefaz "https://127.0.0.1:$SEFAZ_PORTA" --dados "$STUBS/data/peldedex"
      --ca "$WORK/ca.pem" --espera "${ESPERA_AUTOMATICA:-1}")
[ -n "$RELEASE" ] && args+=(--release "$RELEASE")
start peldedex stubs.peldedex.PeldedexServer "$PELDEDEX_PORTA" "${args[@]}"

if [ "$readers" = 1 ]; then
    "$STUBS/readers.sh" start
fi

P="http://127.0.0.1:$PELDEDEX_PORTA"
cat <<TXT
Peldedex stand-in: $P  (pid $(cat "$WORK/peldedex.pid"), log $WORK/peldedex.log)
  query link:   $P/pagina/consulta?tenant=demo&cnpj=11222333000181&servico=nfeDistDFeInteresse
  install link: $P/pagina/instalacao?usuario=maria&empresa=Empresa%20Um
  state page:   $P/estado       (options: $P/)
SEFAZ stand-in:    https://127.0.0.1:$SEFAZ_PORTA  (pid $(cat "$WORK/sefaz.pid"), log $WORK/sefaz.log)
TXT
