#!/usr/bin/env bash
# The build's resource step, run by Maven before compiling (argument: Capacitor's src/main folder).
# It unpacks each AAR's classes into target/classes, links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/res.apk, writes the libraries' R classes (the
# app keeps its own R.java) and tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt1 takes only the long form of an id item
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); fi
done
rm -rf $t/classes/META-INF
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/res.apk --extra-packages $pkgs
rm $t/generated-sources/r/com/syverex/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syverex.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/test-classes/com/android/tools/test_config.properties
