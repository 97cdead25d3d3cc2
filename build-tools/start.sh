#!/usr/bin/env bash
# The program's start: the app under Robolectric (the Android host here) against the server stand-in
# (stubs/server on a free loopback port), as a phone runs it: YouduApp from the manifest, LaunchActivity,
# the welcome page, the login screen; with an account and password it logs in there and opens the main
# screen. Each screen is printed with the texts it shows (the libraries' own complaints go to
# target/start-stderr.log). The runner: src/test/java/im/xinda/youdu/Start.java.
#
# Usage: build-tools/start.sh [account password]     e.g. build-tools/start.sh alice alice-pw
set -euo pipefail
cd "$(dirname "$0")/.."
bash build-tools/npm-deps.sh
mvn -B -q -Dstyle.color=never test-compile
mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
java -Drobolectric.usePreinstrumentedJars=false -Dstart.account="${1:-}" -Dstart.password="${2:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore im.xinda.youdu.Start 2>target/start-stderr.log \
  | grep -v -e '^\[Robolectric\] WARN' -e '^JUnit version' -e '^Time: ' -e '^OK (1 test)' -e '^\.*$'
