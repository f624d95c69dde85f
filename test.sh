#!/usr/bin/env bash
# Builds the library and runs every test (extra arguments go to Maven, e.g. -Dtest=LanExample).
# LAN needs a site-local address, so the test JVM runs in a network namespace of its own whose
# loopback also carries a private address; all traffic stays on that loopback.
set -euo pipefail
cd "$(dirname "$0")"
# First with the network: build, and fetch what the tests need (Surefire's provider included).
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
unshare -n sh -c 'ip link set lo up && ip addr add 10.254.0.1/32 dev lo && exec mvn -B -o surefire:test "$@"' sh "$@"
