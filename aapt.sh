#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (and so on
# the class paths), their res to aapt, which makes every R class and target/resources.ap_.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar generated-sources/aapt && mkdir -p aar classes generated-sources/aapt
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) reads neither form: ids become items, lStar a plain float attr.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "target/$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
cd ..
aapt package -f --auto-add-overlay --non-constant-id -m \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/aapt -F target/resources.ap_
