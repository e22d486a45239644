#!/usr/bin/env bash
# usage: gen-res.sh <target dir> <framework-res.apk>   (run from the project directory; pom.xml calls it)
# 1. unzips each AAR in target/aar-files into target/aars/<name>/, and its classes.jar (+ libs/*.jar)
#    into a fresh target/classes (stale Hilt markers there would make kapt skip the Hilt component);
# 2. one aapt (v1) run compiles the app's and every AAR's resources into target/resources.ap_ (which
#    Robolectric loads) and writes R.java for the app and every AAR package into target/generated-sources/r.
set -euo pipefail
T=$1; FRAMEWORK=$2
MANIFEST=src/main/AndroidManifest.xml
AARS=$T/aars; RDIR=$T/generated-sources/r; CLASSES=$T/classes
rm -rf "$AARS" "$RDIR" "$CLASSES"; mkdir -p "$AARS" "$RDIR" "$CLASSES"
for aar in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$aar" .aar)"; mkdir -p "$d"
  unzip -qqo "$aar" -d "$d" 'classes.jar' 'libs/*' 'AndroidManifest.xml' 'res/*' 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand
grep -rlZ --include='*.xml' '<id ' "$AARS"/*/res 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# framework-res.apk is Android 10: androidx.core's android:lStar (API 31) becomes a local attr whose R
# field keeps the same name, so library bytecode still links
grep -rlZ --include='*.xml' '<attr name="android:lStar"' "$AARS"/*/res 2>/dev/null \
  | xargs -0 -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
pkg_of() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'; }
declare -A seen=(["$(pkg_of "$MANIFEST")"]=1)
pkgs=(); res=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(pkg_of "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ -z "${seen[$p]:-}" ]; then seen[$p]=1; pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$RDIR" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
