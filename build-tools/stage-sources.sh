#!/usr/bin/env bash
# Copies src/main/java into <dest> (cleared first, so nothing stale survives), less every file or
# folder named in build-tools/left-out.txt (paths relative to src/main/java; '#' starts a comment).
# kotlinc and javac both compile <dest>: a left-out .java file must not be seen by kotlinc either.
#
# Usage: stage-sources.sh <basedir> <dest>
set -euo pipefail
basedir=$1 dest=$2
rm -rf "$dest" && mkdir -p "$dest"
cp -pR "$basedir/src/main/java/." "$dest/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$basedir/build-tools/left-out.txt" | while read -r path; do
  [ -n "$path" ] || continue
  [ -e "$dest/$path" ] || { echo "stage-sources.sh: left-out path not found: $path" >&2; exit 1; }
  rm -rf "${dest:?}/$path"
done
echo "stage-sources.sh: $(find "$dest" -name '*.java' -o -name '*.kt' | wc -l) source files staged"
