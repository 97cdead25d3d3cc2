#!/usr/bin/env bash
# The Android step that Maven cannot do by itself. exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin:build-classpath wrote the paths of all AARs (direct + transitive,
# in the local repository) to target/aars-main.txt and target/aars-test.txt.
#
#  1. Extracts each main AAR to target/aar/<groupId.artifactId.version>/ (classes.jar, res/, R.txt,
#     AndroidManifest.xml) and unzips its classes.jar (+ libs/*.jar) into target/classes, where
#     kotlinc, javac and surefire see them (Maven never puts an .aar on a classpath).
#  2. Unzips the classes of test-only AARs (Robolectric's androidx.test:monitor, ...) into
#     target/test-classes.
#  3. Runs Debian's aapt (1) over src/main/res + every AAR's res/ and writes
#       target/generated-sources/r/**/R.java  R of the app package (manifest package) and, via
#                                             --extra-packages, one R per library package (AARs
#                                             ship no R.class; their bytecode reads <pkg>.R fields)
#       target/resources.ap_                  resources.arsc + binary manifest + compiled res/,
#                                             loaded by Robolectric (android_resource_apk)
#
# Usage: prepare-android.sh <basedir> <target-dir> <framework-res.apk> <local-repo> [<pkg:pkg...>] [<lib-dir:...>]
#   The optional fifth argument names more packages that get a copy of the app's R
#   (e.g. im.xinda.youdu.sdk instead of a hand-written R with fixed ids). The sixth names library
#   folders laid out like an extracted AAR (res/, AndroidManifest.xml) that come as sources, not AARs.
# Needs: bash, unzip, aapt, android-framework-res (apt-get install unzip aapt android-framework-res).
set -euo pipefail

basedir=$1 target=$2 framework_res=$3 repo=$4 app_r_packages=${5:-} src_libs=${6:-}

for tool in unzip aapt; do
  command -v "$tool" >/dev/null || { echo "prepare-android.sh: '$tool' not found: apt-get install unzip aapt android-framework-res" >&2; exit 1; }
done
[ -f "$framework_res" ] || { echo "prepare-android.sh: $framework_res not found: apt-get install android-framework-res" >&2; exit 1; }

classes=$target/classes
test_classes=$target/test-classes
gen_dir=$target/generated-sources/r
ap_file=$target/resources.ap_
mkdir -p "$target/aar" "$gen_dir"
shopt -s nullglob

read_list() { # <file written by build-classpath> -> one AAR path per line
  [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' | sort
  return 0
}
aar_name() { # /repo/androidx/core/core/1.6.0/core-1.6.0.aar -> androidx.core.core.1.6.0
  [ -d "$1" ] && { echo "$1"; return; } # a library folder of <src-libs>: used as it is
  local rel=${1#"$repo"/}
  if [ "$rel" != "$1" ]; then dirname "$rel" | tr / .; else basename "$1" .aar; fi
}

# AARs are built by AGP for aapt2; rewrite the two aapt2-only forms found in their values*.xml:
#   <id name="x"/>                -> <item type="id" name="x"/>  (aapt 1: "Found tag id where item is expected")
#   <attr format="float" name="android:alpha"/> in a declare-styleable -> <attr name="android:alpha"/>
#                                    (aapt 1: 'Attribute "android:alpha" has already been defined')
fix_res_for_aapt1() { # <extracted aar dir>
  local f
  for f in "$1"/res/values*/*.xml; do
    sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
           -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' "$f"
  done
}

# --- 1 + 2: AAR classes --------------------------------------------------------------------------
# The list of AARs extracted into a classes dir is remembered in <dir>/.aars. When the list changes
# (an AAR added, removed or of another version), the dir is wiped first so no stale class survives;
# kotlinc/javac then recompile, and resources are copied again later in the lifecycle.
sync_classes() { # <list file> <classes dir>
  local list=$1 dest=$2 now aar work jar
  now=$(read_list "$list")
  [ -f "$dest/.aars" ] && [ "$(cat "$dest/.aars")" = "$now" ] && return 0
  rm -rf "$dest" && mkdir -p "$dest"
  while read -r aar; do
    [ -n "$aar" ] || continue
    work=$target/aar/$(aar_name "$aar")
    if [ ! -f "$work/.done" ]; then
      rm -rf "$work" && mkdir -p "$work"
      unzip -q -o "$aar" -d "$work"
      fix_res_for_aapt1 "$work"
      touch "$work/.done"
    fi
    for jar in "$work/classes.jar" "$work"/libs/*.jar; do
      # unzip exits 1 on a warning, e.g. Agora's empty classes.jar (its classes are in libs/).
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" || [ $? -eq 1 ]; fi
    done
  done <<<"$now"
  rm -f "$dest/META-INF/MANIFEST.MF"
  printf '%s' "$now" > "$dest/.aars"
}
sync_classes "$target/aars-main.txt" "$classes"
sync_classes "$target/aars-test.txt" "$test_classes"

# --- 3: aapt -------------------------------------------------------------------------------------
# -S order is precedence (left wins): the app first, then the AARs (sorted: a stable order).
res_args=(-S "$basedir/src/main/res")
pkgs=()
while read -r aar; do
  [ -n "$aar" ] || continue
  d=$(aar_name "$aar"); [ -d "$aar" ] || d=$target/aar/$d
  has_res=false
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then has_res=true; res_args+=(-S "$d/res"); fi
  if $has_res || [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] || { echo "prepare-android.sh: no package in $d/AndroidManifest.xml" >&2; exit 1; }
    pkgs+=("$pkg")
  fi
done <<<"$( (read_list "$target/aars-main.txt"; [ -z "$src_libs" ] || tr ':' '\n' <<<"$src_libs") )"
if [ -n "$app_r_packages" ]; then IFS=: read -r -a more <<<"$app_r_packages"; pkgs+=("${more[@]}"); fi
extra_args=()
if [ ${#pkgs[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
asset_args=()
if [ -d "$basedir/src/main/assets" ]; then asset_args=(-A "$basedir/src/main/assets"); fi

aapt_args=(package -f -m --auto-add-overlay
  -M "$basedir/src/main/AndroidManifest.xml"
  -I "$framework_res"
  "${res_args[@]}" "${asset_args[@]}" "${extra_args[@]}")

# Up to date? (aapt takes seconds, mostly writing one R.java per package.) Skip when the same
# command already ran and no input (res/, assets/, manifest, this script) is newer than its output.
args_file=$target/aapt-args.txt
inputs=("$basedir/src/main/res" "$basedir/src/main/AndroidManifest.xml" "$0")
if [ -d "$basedir/src/main/assets" ]; then inputs+=("$basedir/src/main/assets"); fi
if [ -f "$ap_file" ] && [ -f "$args_file" ] && [ "$(cat "$args_file")" = "${aapt_args[*]}" ] \
   && [ -z "$(find "${inputs[@]}" -newer "$ap_file" -print -quit)" ]; then
  echo "prepare-android.sh: resources up to date ($ap_file)"
  exit 0
fi

tmp=$target/aapt-out
rm -rf "$tmp" && mkdir -p "$tmp/r"
aapt "${aapt_args[@]}" -J "$tmp/r" -F "$tmp/resources.ap_"

# Copy only R.java files whose content changed (unchanged ones keep their timestamps, so javac
# can skip them), and drop those of packages that are gone.
(cd "$tmp/r" && find . -name '*.java') | while read -r f; do
  cmp -s "$tmp/r/$f" "$gen_dir/$f" || { mkdir -p "$(dirname "$gen_dir/$f")"; cp "$tmp/r/$f" "$gen_dir/$f"; }
done
(cd "$gen_dir" && find . -name '*.java') | while read -r f; do
  [ -f "$tmp/r/$f" ] || rm -f "$gen_dir/$f"
done
find "$gen_dir" -mindepth 1 -type d -empty -delete
mv -f "$tmp/resources.ap_" "$ap_file"
printf '%s' "${aapt_args[*]}" > "$args_file"
rm -rf "$tmp"
echo "prepare-android.sh: $(( ${#res_args[@]} / 2 )) res dirs, R for the app + ${#pkgs[@]} more packages -> $ap_file"
