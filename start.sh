#!/usr/bin/env bash
# Starts the stand-in backend (stubs/StandInBackend.java) on 127.0.0.1, builds the app pointed at it and starts
# the app under Robolectric (src/launcher), which prints the screen and saves target/screen.png.
# Usage: ./start.sh [seconds] [stand-in options, e.g. --media DIR --pairing-code ABCD1234]
# With BACKEND_TABLET_CREDENTIAL set, the stand-in accepts it and the app starts configured against it.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-18080}
seconds=${1:-20}
shift || true
standin=(--port "$port")
build=(-DPAIRING_BASE_URL="http://127.0.0.1:$port")
if [ -n "${BACKEND_TABLET_CREDENTIAL:-}" ]; then
    standin+=(--credential "$BACKEND_TABLET_CREDENTIAL")
    build+=(-DBACKEND_BASE_URL="http://127.0.0.1:$port" -DBACKEND_TABLET_CREDENTIAL="$BACKEND_TABLET_CREDENTIAL")
fi
mkdir -p target
java stubs/StandInBackend.java "${standin[@]}" "$@" > target/stand-in.log 2>&1 &
trap 'kill $! 2>/dev/null; echo "--- stand-in backend output:"; cat target/stand-in.log' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.useFile=false \
    -Dlauncher.seconds="$seconds" "${build[@]}"
