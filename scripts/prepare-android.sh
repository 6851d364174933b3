#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt), makes R with Debian's
# aapt, and writes the Robolectric test config. Everything goes below target/.
set -euo pipefail
base=$1
target=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

# Unzip each AAR once; its classes go to target/classes (main) or target/test-classes (test).
unpack() { # kind dest
  local kind=$1 dest=$2 list="$target/aar-$1.files" sig="$target/aar-$1.sig" now
  now=$(ls "$target/aar-files/$kind" 2>/dev/null | md5sum | cut -d' ' -f1)
  if [ -f "$sig" ] && [ "$(cat "$sig")" = "$now" ]; then return; fi
  if [ -f "$list" ]; then (cd "$dest" && xargs -d '\n' rm -f < "$list"); fi
  : > "$list"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -Z1 "$jar" | grep -v '/$' >> "$list" || true
      unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
  done
  echo "$now" > "$sig"
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# R for the app, com.lorsatec.sdk and every library package, when manifest, res or AARs changed.
stamp=$( (find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -type f -exec md5sum {} + | sort; cat "$target/aar-main.sig") | md5sum | cut -d' ' -f1)
if [ ! -f "$target/android/aapt.sig" ] || [ "$(cat "$target/android/aapt.sig")" != "$stamp" ]; then
  args=(-S "$base/src/main/res")
  pkgs=com.lorsatec.sdk
  for aar in "$target/aar-files/main"/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done
  pkgs=$(echo "$pkgs" | tr ':' '\n' | sort -u | paste -sd:)
  rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${args[@]}" \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_" --extra-packages "$pkgs"
  echo "$stamp" > "$target/android/aapt.sig"
fi

# Robolectric finds the manifest and resources through this test resource.
conf="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$conf"
{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$target/android/resources.ap_"
  echo "android_custom_package=com.luda.farmcam"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$conf/test_config.properties"
echo "prepare-android: R and resources ready"
