#!/usr/bin/env bash
# Starts the Youdu server stand-in (stubs/server) from the compiled classes, on 127.0.0.1:<port>.
# Build first (bash build-tools/test.sh, or mvn -B compile). Usage: bash build-tools/server.sh <port> [data file]
# The fastjson jar is taken from the local Maven repository (M2_REPO, default ~/.m2/repository).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ $# -lt 1 ]; then
    echo "usage: $0 <port> [data file, default stubs/server/youdu-data.json]" >&2
    exit 2
fi
fastjson="${M2_REPO:-$HOME/.m2/repository}/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar"
exec java -cp "target/classes:$fastjson" server.YouduServer "$1" "${2:-stubs/server/youdu-data.json}"
