#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) from the project folder. Puts the copied AndroidX libraries'
# classes on the class paths (target/classes, target/test-classes), makes every library's R class and
# the resource apk with Debian's aapt, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
t=$PWD/target
res=()
packages=()

unpack() { # $1: folder of copied libraries, $2: class folder they go into
  mkdir -p "$2" "$t/aar"
  for library in "$1"/*; do
    case $library in
      *.jar) unzip -qqo "$library" -d "$2" ;;
      *.aar)
        dir=$t/aar/$(basename "$library" .aar)
        rm -rf "$dir" && unzip -qqo "$library" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qqo "$jar" -d "$2"
        done
        if [ "$2" = "$t/classes" ] && [ -d "$dir/res" ]; then
          res+=(-S "$dir/res")
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi ;;
    esac
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}

unpack "$t/libs/main" "$t/classes"
unpack "$t/libs/test" "$t/test-classes"

# aapt v1 reads neither <id name="x"/> nor the newer framework attribute android:lStar.
sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' \
  "$t"/aar/*/res/values*/*.xml 2>/dev/null || true

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R class is src/main/java/ro/priretro/doxologia/R.java (its ids are pinned by res/values/public.xml).
rm "$t/generated-sources/r/ro/priretro/doxologia/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ro.priretro.doxologia
PROPERTIES
