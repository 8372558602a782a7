#!/usr/bin/env bash
# Unpacks the AAR libraries in the current folder (target/aar) and makes R and the resource
# package with Debian's aapt. Called by the pom in generate-sources: build-res.sh BASEDIR TARGET FRAMEWORK_RES
set -euo pipefail
base=$1 target=$2 framework=$3
res=() pkgs=()
for a in *.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -q -o "$a" -d "$d"
  case $d in androidx.test.*) continue ;; esac
  unzip -q -o "$d/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
