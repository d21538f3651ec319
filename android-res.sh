#!/usr/bin/env bash
# Unpacks the support-library AARs, then builds R.java and the resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
resdirs=(-S src/main/res); pkgs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pkgs+=("$p")
done
for a in $T/aar-test/*.aar; do unzip -p "$a" classes.jar > $T/test.jar && unzip -qo $T/test.jar -d $T/test-classes -x 'META-INF/*'; done
rm -f $T/test.jar
# Debian's aapt writes R.java flat into -J, so each package gets its own run and folder.
R=$T/generated-sources/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" -I $FW -F $T/resources.ap_
for p in omlet.game.sdk "${pkgs[@]}"; do
  mkdir -p "$R/${p//.//}"
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" -I $FW -J "$R/${p//.//}" --custom-package "$p"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=omlet.game.sdk
P
