#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin, then runs aapt:
# R.java for the app package + every AAR package (same ids), and the binary resource apk.
# usage: aapt.sh <target dir> <app package> <framework-res.apk>
set -euo pipefail
T=$1; APP_PKG=$2; FW=$3
cd "$(dirname "$0")/../.."            # project root
for scope in main test; do
  for a in "$T"/aar-files/$scope/*.aar; do
    [ -e "$a" ] || continue
    d="$T/aars-$scope/$(basename "$a" .aar)"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"; fi
  done
done
res=(-S src/main/res); pkgs=()
for d in "$T"/aars-main/*/; do
  [ -d "${d}res" ] || continue          # no resources -> no R class needed
  res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
done
# aapt takes only ASCII asset names: the fonts (a handwriting font) are added to the apk after it
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets --ignore-assets '!.svn:!.git:.*:<dir>_*:!CVS:!*~:!*.ttf')
mkdir -p "$T/generated-sources/r"
pkgs+=(com.quavatra.base com.quavatra.forum com.quavatra.lib_ad)   # R classes the code imports
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FW" \
  --custom-package "$APP_PKG" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
(cd src/main && find assets -name '*.ttf' -print0 | xargs -0 -r jar ufM "$T/resources.ap_")
