#!/usr/bin/env bash
# Brings the Android parts of the React Native packages, which the npm registry serves, into the
# Maven build. Run before mvn (build-tools/test.sh does); it does nothing when all is in place.
#  - react-native 0.68.7: its tarball holds a local-Maven layout (aar + pom): copied into the local
#    Maven repository as com.facebook.react:react-native:0.68.7.
#  - react-native-reanimated 2.14.4: its prebuilt aar for React Native 0.68 with JSC, installed as
#    com.swmansion.reanimated:react-native-reanimated-68-jsc:2.14.4 (aar).
#  - react-native-agora 3.4.6: its prebuilt classes.jar, installed as
#    io.agora.rtc:react-native-agora:3.4.6 (jar).
#  - react-native-ui-lib 6.30.1: sources only. Its lib/android/src/main (java/, res/, manifest) is
#    unpacked into .npm-deps/react-native-ui-lib (java/ is a source root of the build, res/ goes to
#    aapt) with patches/react-native-ui-lib+6.30.1.patch applied: the app's copy of AppContextHolder
#    had setsCurrentActivity(Activity), which the published package lacks.
#
# Usage: npm-deps.sh [<local-repo>]   (default: ~/.m2/repository)
set -euo pipefail
basedir=$(cd "$(dirname "$0")/.." && pwd)
repo=${1:-$HOME/.m2/repository}
ui_src=$basedir/.npm-deps/react-native-ui-lib

have() { [ -f "$repo/$1" ]; }
pom() { # <dir> <groupId> <artifactId> <version> <packaging>
  cat > "$1/$3-$4.pom" <<POM
<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>$2</groupId>
  <artifactId>$3</artifactId>
  <version>$4</version>
  <packaging>$5</packaging>
</project>
POM
}

rn=com/facebook/react/react-native/0.68.7/react-native-0.68.7.aar
rea=com/swmansion/reanimated/react-native-reanimated-68-jsc/2.14.4/react-native-reanimated-68-jsc-2.14.4.aar
ago=io/agora/rtc/react-native-agora/3.4.6/react-native-agora-3.4.6.jar
if have "$rn" && have "$rea" && have "$ago" && [ -f "$ui_src/.done" ]; then exit 0; fi

command -v npm >/dev/null || { echo "npm-deps.sh: npm not found" >&2; exit 1; }
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
unpack() { # <npm spec> <dir>
  (cd "$tmp" && npm pack --silent "$1" >/dev/null)
  mkdir -p "$tmp/$2" && tar xzf "$tmp"/"$2"-*.tgz -C "$tmp/$2"
}

if ! have "$rn"; then
  unpack react-native@0.68.7 react-native
  mkdir -p "$repo/com/facebook/react/react-native"
  cp -R "$tmp/react-native/package/android/com/facebook/react/react-native/0.68.7" "$repo/com/facebook/react/react-native/"
fi
if ! have "$rea"; then
  unpack react-native-reanimated@2.14.4 react-native-reanimated
  d=$repo/$(dirname "$rea") && mkdir -p "$d"
  cp "$tmp/react-native-reanimated/package/android/react-native-reanimated-68-jsc.aar" "$repo/$rea"
  pom "$d" com.swmansion.reanimated react-native-reanimated-68-jsc 2.14.4 aar
fi
if ! have "$ago"; then
  unpack react-native-agora@3.4.6 react-native-agora
  d=$repo/$(dirname "$ago") && mkdir -p "$d"
  cp "$tmp/react-native-agora/package/android/build/intermediates/runtime_library_classes_jar/release/classes.jar" "$repo/$ago"
  pom "$d" io.agora.rtc react-native-agora 3.4.6 jar
fi
if [ ! -f "$ui_src/.done" ]; then
  unpack react-native-ui-lib@6.30.1 react-native-ui-lib
  rm -rf "$ui_src" && mkdir -p "$ui_src"
  cp -R "$tmp/react-native-ui-lib/package/lib/android/src/main/." "$ui_src/"
  patch -s -p1 -d "$ui_src/java" < "$basedir/patches/react-native-ui-lib+6.30.1.patch"
  touch "$ui_src/.done"
fi
echo "npm-deps.sh: React Native packages in place"
