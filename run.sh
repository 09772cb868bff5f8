#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in messaging server (stubs/) on 127.0.0.1:8080 and runs the
# MIDlet in MicroEmulator's window with target/berg.jad, whose ServerHost points at that server.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
CP="$(cat target/classpath.txt)"
java -cp "target/test-classes:$CP" MessagingStub 8080 &
STUB=$!
trap 'kill $STUB' EXIT
java -cp "target/berg.jar:$CP" org.microemu.app.Main --rms memory --propertiesjad target/berg.jad Berg
