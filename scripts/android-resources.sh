#!/usr/bin/env bash
# Build step run by Maven (generate-sources). Maven puts no AAR on a class path and has no Android
# resource step, so this unpacks each AAR that the build lists (classes into target/classes, or
# target/test-classes for test-only ones), makes three forms in their resources readable to Debian's
# aapt, and runs aapt over src/main/res and theirs: R for com.ixleria.sdk and for each AAR's package,
# compiled into target/classes, and the resource APK (with the assets) that Robolectric reads.
set -euo pipefail
T=target
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in $(tr ':' ' ' < "$T/aar-test.txt"); do
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  out="$T/test-classes"
  grep -qF "$aar" "$T/aar-main.txt" && out="$T/classes"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ ! -f "$out/.aar-$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    touch "$out/.aar-$name"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for jar in "$T"/jars/*.jar; do
  [ -f "$T/classes/.jar-$(basename "$jar")" ] || { unzip -q -o "$jar" -d "$T/classes"; touch "$T/classes/.jar-$(basename "$jar")"; }
done
rm -rf "$T/r-new" && mkdir -p "$T/r-new"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r-new" -F "$T/resources.ap_"
if ! diff -rq "$T/r-new" "$T/generated-sources/r" >/dev/null 2>&1; then
  rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources" && mv "$T/r-new" "$T/generated-sources/r"
  javac -nowarn --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixleria.sdk
EOF
