#!/usr/bin/env bash
# Sends a job or an RPC on the bus: scripts/send.sh job|rpc <routingKey> '<json>' (after scripts/start.sh has built).
set -eu
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" stubs.Sender "$@"
