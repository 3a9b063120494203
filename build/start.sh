#!/usr/bin/env bash
# Starts the app in its host here, Robolectric, inside the network namespace "alteza" (made on first
# use: a veth pair, v0 with 10.23.0.1/24 and v1 with 10.23.0.2/24, so that `ip netns exec alteza ...`
# can listen to the app's announcements and announce other devices to it).
#   bash build/start.sh [Activity] [file ...]     e.g. bash build/start.sh DeepLinkActivity a.jpg b.pdf
# Settings: START_SECONDS (how long the app runs after the first screens, default 60),
#           START_TAPS (texts to tap in turn as each shows, comma-separated; "back" presses Back, "?text" waits for a text),
#           START_TEXT (a shared text instead of files), START_ADDRESS (the device's Wi-Fi address),
#           START_EXTRAS (intent extras: key=value,...; a key ending in [] takes a ;-separated list).
#   bash build/start.sh BootReceiver                 sends BOOT_COMPLETED and prints the service it starts
set -euo pipefail
cd "$(dirname "$0")/.."
activity=${1:-MainActivity}; shift || true
files=$(printf '%s,' "$@")
mvn -B -q test-compile
mvn -B -q surefire:test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
if ! ip netns list | grep -qw alteza; then
  ip netns add alteza
  ip -n alteza link set lo up
  ip -n alteza link add v0 type veth peer name v1
  ip -n alteza addr add 10.23.0.1/24 brd + dev v0
  ip -n alteza addr add 10.23.0.2/24 brd + dev v1
  ip -n alteza link set v0 up && ip -n alteza link set v1 up
fi
exec ip netns exec alteza mvn -B -q -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$activity" -Dstart.files="$files" -Dstart.seconds="${START_SECONDS:-60}" \
  -Dstart.text="${START_TEXT:-}" -Dstart.taps="${START_TAPS:-}" -Dstart.extras="${START_EXTRAS:-}" -Dstart.address="${START_ADDRESS:-}" -DtrimStackTrace=true
