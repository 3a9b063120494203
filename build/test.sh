#!/usr/bin/env bash
# Builds the app and runs its tests. Everything Maven needs is fetched first; then the tests run
# offline inside a network namespace of their own (lo, and a veth pair v0/v1 with 10.23.0.1/24),
# so nothing the app announces, broadcasts or joins reaches this machine's own interfaces.
# Arguments go to Maven, e.g. -Dtest=AppStartTest.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q surefire:test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c '
  ip link set lo up
  ip link add v0 type veth peer name v1
  ip addr add 10.23.0.1/24 brd + dev v0
  ip link set v0 up && ip link set v1 up
  mvn -B -o test "$@"' -- "$@"
