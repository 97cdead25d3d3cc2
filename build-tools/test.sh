#!/usr/bin/env bash
# The one command that builds the project and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build-tools/npm-deps.sh
mvn -B test "$@"
