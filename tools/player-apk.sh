#!/usr/bin/env bash
# Builds the TV player as an APK for the phone app's assets/player.apk: the player module's classes
# and runtime jars through d8, its aapt resource package (binary manifest with versionCode and
# versionName), signed by apksig with the machine's debug key. Skipped while the player isn't built.
# Usage: player-apk.sh <player module> <phone module> <r8.jar> <apksig.jar> <android.jar>
set -euo pipefail; shopt -s nullglob
player=$1; phone=$2; r8=$3; apksig=$4; android=$5
pt=$player/target; out=$phone/target/player-apk; apk=$out/player.apk
if [ ! -f "$pt/resources.ap_" ] || [ ! -d "$pt/classes/lu" ]; then
  echo "player-apk: $player is not built, no assets/player.apk"; exit 0
fi
mkdir -p "$out" "$phone/target/generated-assets"
if [ ! -f "$apk" ] || [ -n "$(find "$pt/resources.ap_" "$pt/classes" "$pt/lib" -newer "$apk" -type f 2>/dev/null | head -1)" ]; then
  rm -rf "$out/dex" && mkdir -p "$out/dex"
  jar cf "$out/classes.jar" -C "$pt/classes" .
  min=$(sed -n 's/.*minSdkVersion="\([0-9]*\)".*/\1/p' "$player/src/main/AndroidManifest.xml" | head -1)
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  java -cp "$r8" com.android.tools.r8.D8 --release --min-api "${min:-21}" --lib "$android" --lib "$jdk" \
    --output "$out/dex" "$out/classes.jar" "$pt"/lib/*.jar
  ks=$HOME/.android/debug.keystore
  if [ ! -f "$ks" ]; then
    mkdir -p "$(dirname "$ks")"
    keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass android -alias androiddebugkey \
      -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Android Debug,O=Android,C=US"
  fi
  java -cp "$apksig" "$(dirname "$0")/SignApk.java" "$pt/resources.ap_" "$out/dex" "$ks" android androiddebugkey "$apk"
fi
cp "$apk" "$phone/target/generated-assets/player.apk"
