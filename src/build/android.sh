#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aars, puts their classes on the classpath and
# makes R (app and libraries) and the binary resources with aapt; writes Robolectric's config.
set -euo pipefail
base="$1"; target="$base/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(); pkgs=()
for scope_dir in "$target"/aars/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$out"; mkdir -p "$out"; unzip -q -o "$aar" -d "$out"
    dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ "$scope" != test ] && [ -d "$out/res" ]; then
      res+=(-S "$out/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=zenrenia.com.coconut
PROPS
