#!/usr/bin/env bash
# Makes what Android's build would: R classes and the resource apk from the app's res/ and the AARs'
# res/ (Debian's aapt), the AARs' classes on the class paths, and Robolectric's test_config.properties.
set -euo pipefail
T="$TARGET"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for aar in $(find "$T/aar" -name '*.aar' | sort); do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in "$T/aar/main/"*) classes="$T/classes" ;; *) classes="$T/test-classes" ;; esac
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ "$classes" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 does not read aapt2's <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$T/generated-sources/r" "$T/android"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/android/resources.ap_"
mkdir -p "$T/generated-test-resources/com/android/tools"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=tv.ralsatix.watchdog
PROPS
