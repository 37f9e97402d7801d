#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs that the dependency plugin copied (their
# classes onto the class paths, their res/ for aapt), runs Debian's aapt for R and the resources
# APK, and points Robolectric at them.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
cd "$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf aar generated-sources/r && mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=(); pkgs=()
for a in aars/*.aar test-aars/*.aar; do
  name=$(basename "$a" .aar); d=aar/$name
  [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  out=classes; [ -f "aars/$name.aar" ] || out=test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J generated-sources/r \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -I "$FRAMEWORK" \
  -F resources.ap_ --extra-packages "$extra"
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.galvatro.myguidecreator
PROPS
