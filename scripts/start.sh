#!/usr/bin/env bash
# Starts PostgreSQL and RabbitMQ (scripts/services.sh), builds, then runs the stand-in services
# from stubs/ in the background and the worker in the foreground. Ctrl-C stops both.
set -eu
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
export AQUA6BO_URL=${AQUA6BO_URL:-http://127.0.0.1:${STUBS_HTTP_PORT:-9099}}
export METEONAPPES_URL=${METEONAPPES_URL:-http://127.0.0.1:${STUBS_HTTP_PORT:-9099}}
java -cp "$CP" stubs.StubServices &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$CP" Alerting.Main
