#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), after the AARs are copied to target/aars: unpacks
# them, puts their classes in target/classes, and compiles the app's manifest, resources and
# assets with Debian's aapt into target/resources.ap_, the resource apk that Robolectric loads.
set -euo pipefail
t=target
libs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name="..."/> shorthand: "Found tag id where item is expected".
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    libs+=(-S "$d/res")
  fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
# Writes the R classes that the library code uses; com.nordatia.dallyshop.R is the source's own.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -m -J "$t/generated-sources/r" --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
