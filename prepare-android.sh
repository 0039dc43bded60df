#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does for this app: brings React Native 0.64.4 and
# react-native-gesture-handler 1.10.3 from npm, puts the classes of every AAR where the compiler
# sees them, and links the resources with Debian's aapt into R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/npm" "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
if [ ! -d "$t/npm/react-native" ]; then
  cd "$t/npm"
  npm pack -q react-native@0.64.4 react-native-gesture-handler@1.10.3 >/dev/null
  tar xzf react-native-0.64.4.tgz package/android && mv package react-native
  tar xzf react-native-gesture-handler-1.10.3.tgz && mv package gesture-handler
  cd - >/dev/null
fi
cp "$t/npm/react-native/android/com/facebook/react/react-native/0.64.4/react-native-0.64.4.aar" "$t/aar/"
res=() pkgs=com.reactlibrary.mediacontrol
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
  fi
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package com.fifa.interpreting.app --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.fifa.interpreting.app
PROPS
