#!/usr/bin/env bash
# Builds the plug-in and the stand-in host once, then starts the host on 127.0.0.1:
#   bash stubs/start.sh --home <folder> --port <port>
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/classpath.txt)" standin.Host "$@"
