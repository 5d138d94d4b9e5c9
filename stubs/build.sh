#!/usr/bin/env bash
# Builds the stand-ins the tests and the example use: the native driver library (stubs/native),
# the JPen stand-in (stubs/jpen) and the pad server (stubs/padserver), the last two installed
# into the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p native/lib
gcc -shared -fPIC -O2 -Wall -fvisibility=hidden -pthread -o native/lib/libSTPadJava.so native/stpad_stub.c
mvn -B -q -f jpen/pom.xml install
mvn -B -q -f padserver/pom.xml install
