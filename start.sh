#!/usr/bin/env bash
# Starts the score server stand-in on 127.0.0.1 and the game in the MicroEmulator window.
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-8765}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" org.microemu.app.Main SMIDlet
