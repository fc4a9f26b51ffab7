#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test}, puts their classes on the class path (target/classes, test-only ones in
# target/test-classes), links all resources with aapt into target/resources.ap_, writes the
# libraries' R classes to target/generated-sources/r and Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$work/$name
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  mkdir -p "$dest"
  unzip -q -o "$aar" -d "$dest"
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes"; }
  done
  if [ -d "$dest/res" ]; then
    # aapt's quirks: <id name=".."/> must be an item, and android:lStar (API 31) is unknown to it.
    find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    res_args+=(-S "$dest/res")
  fi
  if [ -s "$dest/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt reads API 29 attributes only, and wants the file named AndroidManifest.xml.
mkdir -p "$work/manifest"
sed -e 's#android:dataExtractionRules="[^"]*"##' "$root/src/main/AndroidManifest.xml" \
  > "$work/manifest/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$work/manifest/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# The app's own R.java stays in src/main; res/values/public.xml pins its ids.
rm -f "$gen/ru/cydenix/monitor/R.java"
# core reads R.styleable.ColorStateListItem_android_lStar: alias it to ColorStateListItem_lStar.
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i \
  's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ru.cydenix.monitor
PROPS
