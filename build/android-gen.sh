#!/usr/bin/env bash
# pom.xml's generate-sources step: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, runs Debian's aidl and aapt, and tells Robolectric where the linked resources are.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/aidl" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aidl" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not read aapt2's <id name="..."/> form
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ "$pkg" != androidx.core ]; then pkgs+=("$pkg"); fi
  fi
done

aidl --lang=java -I src/main/aidl -I build/aidl -o "$T/generated-sources/aidl" src/main/aidl/woyou/aidlservice/jiuiv5/*.aidl

# --custom-package keeps aapt from writing a second com.renrolio.printerservice.R beside the
# hand-written one; -m gives every library package its own R.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --custom-package androidx.core \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

echo "android_resource_apk=$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
