#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run in generate-sources (see pom.xml):
# the AARs' classes onto the class path, aidl, and aapt making R and the resource apk that the
# Robolectric tests load through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r $T/generated-sources/aidl

res=() pkgs=(com.syvonix.lib.applet com.syvonix.mop.plugins com.syvonix.mop.plugins.maps)
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes
    done
  fi
  if [ -d "$d/res" ]; then
    # this aapt reads ids only in the older <item type="id"> form, and its framework (API 29)
    # has no android:lStar
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    # an interface whose Java is written by hand in src/main/java is read for imports only
    j=${f#src/main/aidl/}; j=${j%.aidl}.java
    if [ -f "src/main/java/$j" ]; then rm -f "$T/generated-sources/aidl/$j"; continue; fi
    aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
  done
fi

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.taltenia.smallapp
PROPS
