#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes and makes R and the resource apk with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; aar=$out/aar; gen=$out/generated-sources/r
mkdir -p $out/classes $gen $out/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for f in $out/aar-files/*.aar; do d=$aar/$(basename "$f" .aar); [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }; done
for d in $aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/classes && unzip -qo "$d/classes.jar" -d $out/aar-classes
  # aapt 1 knows neither <id name=".."/> nor the API-31 attribute android:lStar
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -A src/main/assets ${extra:+--extra-packages $extra} -J $gen -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.security.videovault
P
