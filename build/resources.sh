#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, relocates Spectrum to AndroidX,
# and runs Debian's aapt once: R for the app and each library, and the resource table
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    jar="$dir/classes.jar"
    case "$dir" in
      */spectrum-*)
        # Spectrum is built on the support library: move its names to AndroidX
        printf '%s\n' \
          'rule android.support.annotation.** androidx.annotation.@1' \
          'rule android.support.v4.app.** androidx.fragment.app.@1' \
          'rule android.support.v4.content.** androidx.core.content.@1' \
          'rule android.support.v7.app.** androidx.appcompat.app.@1' \
          'rule android.support.v7.preference.** androidx.preference.@1' > "$dir/rules.txt"
        java -jar "$target/tools/jarjar.jar" process "$dir/rules.txt" "$jar" "$dir/relocated.jar"
        jar="$dir/relocated.jar" ;;
    esac
    (cd "$target/classes" && unzip -q -o "$jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Robolectric's own AARs: their classes for the tests
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  (cd "$target/test-classes" && unzip -q -o "$dir/classes.jar")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ba.fractioncalculator
EOF
