#!/bin/bash
# Builds the stand-ins (for the hosts the MCC talks to; see each source's first comment):
# javac over every stubs/src/**/*.java into stubs/target/classes. Plain JDK 17, no libraries.
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$STUBS/target/classes"
mapfile -t SOURCES < <(find "$STUBS/src" -name '*.java' | sort)
if [ "${#SOURCES[@]}" -eq 0 ]; then
    echo "build.sh: no sources under $STUBS/src" >&2
    exit 1
fi
javac --release 17 -encoding UTF-8 -d "$STUBS/target/classes" "${SOURCES[@]}"
echo "build.sh: ${#SOURCES[@]} sources compiled into $STUBS/target/classes"
