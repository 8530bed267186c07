#!/bin/bash
# Runs the MCC (target/app, as the peldedex: URL protocol would on Windows) in the stand-in
# environment: the Windows certificate store (SunMSCAPI stand-in via stubs/java.security),
# ModuloSeguranca.exe (stubs/bin first on PATH), the A3 token (SoftHSM2, SOFTHSM2_CONF), the bundled
# JRE (target/app/jre linked to stubs/jre) and the desktop: the user's DISPLAY, else an Xvfb with
# trayer as the system tray, ended when the MCC exits.
# Usage: stubs/mcc.sh PARAM    (e.g. peldedex:extension). Extra JVM options: MCC_JAVA_OPTS.
# peldedex:startup reaches the Peldedex stand-in on 127.0.0.1:PELDEDEX_PORTA (8085).
# Returns the MCC's exit code.
set -uo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
APP="$(cd "$STUBS/.." && pwd)/target/app"
WORK="$STUBS/work"

if [ ! -f "$APP/mcc.jar" ]; then
    echo "mcc.sh: $APP/mcc.jar missing (build with: mvn -q -B -DskipTests package)" >&2
    exit 1
fi
[ -f "$STUBS/target/classes/stubs/mscapi/SunMSCAPI.class" ] || "$STUBS/build.sh" || exit 1
[ -f "$WORK/ca.pem" ] || "$STUBS/certs.sh" || exit 1

# the bundled JRE stand-in, where PeldedexApp looks for it
if [ ! -e "$APP/jre" ] || [ -L "$APP/jre" ]; then
    ln -sfn "$STUBS/jre" "$APP/jre"
fi

export PATH="$STUBS/bin:$PATH"
export SOFTHSM2_CONF="$WORK/softhsm2.conf"
export STUBS_WORK="$WORK"

XVFB_PID=""
TRAYER_PID=""
cleanup() {
    [ -n "$TRAYER_PID" ] && kill "$TRAYER_PID" 2>/dev/null
    [ -n "$XVFB_PID" ] && kill "$XVFB_PID" 2>/dev/null && wait "$XVFB_PID" 2>/dev/null
    [ -n "$XVFB_PID$TRAYER_PID" ] && rm -f "$WORK/mcc-display"
    TRAYER_PID=""
    XVFB_PID=""
}
trap cleanup EXIT
trap 'exit 130' INT TERM

if [ -z "${DISPLAY:-}" ]; then
    if ! command -v Xvfb >/dev/null || ! command -v trayer >/dev/null; then
        echo "mcc.sh: installing xvfb trayer" >&2
        apt-get update -q >/dev/null
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q xvfb trayer >/dev/null || exit 1
    fi
    n=99
    while [ -e "/tmp/.X$n-lock" ] || [ -e "/tmp/.X11-unix/X$n" ]; do n=$((n + 1)); done
    Xvfb ":$n" -screen 0 1280x800x24 -nolisten tcp > "$WORK/xvfb.log" 2>&1 &
    XVFB_PID=$!
    for _ in $(seq 50); do [ -S "/tmp/.X11-unix/X$n" ] && break; sleep 0.2; done
    if ! kill -0 "$XVFB_PID" 2>/dev/null; then
        echo "mcc.sh: Xvfb :$n did not start, see $WORK/xvfb.log" >&2
        exit 1
    fi
    export DISPLAY=":$n"
    trayer --edge bottom --align right --widthtype request --height 24 --SetDockType true > "$WORK/trayer.log" 2>&1 &
    TRAYER_PID=$!
    sleep 1   # the tray must own its selection before the MCC asks for SystemTray
    echo "mcc.sh: desktop on DISPLAY=$DISPLAY (Xvfb pid $XVFB_PID, trayer pid $TRAYER_PID)" >&2
    echo "$DISPLAY" > "$WORK/mcc-display"
fi

cd "$APP" || exit 1
# shellcheck disable=SC2086
java --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    -Djava.security.properties="$STUBS/java.security" \
    -Dpeldedex.enderecoApp="http://127.0.0.1:${PELDEDEX_PORTA:-8085}" \
    ${MCC_JAVA_OPTS:-} \
    -cp "$APP/mcc.jar:$STUBS/target/classes" com.peldedex.dfe.app.PeldedexApp "$@"
rc=$?
cleanup
exit $rc
