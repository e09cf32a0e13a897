#!/usr/bin/env bash
# Puts the classes of the support library's AARs on the class path (test-only AARs on the test
# class path) and makes R.java and the resource apk with aapt. Called by the pom: android.sh TARGET
set -euo pipefail
target=$1
res=(-S src/main/res)
unpack() { # $1 = folder of AARs, $2 = where their classes go
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2"
    [ ! -d "$dir/res" ] || [ "$2" != "$target/classes" ] || res+=(-S "$dir/res")
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --extra-packages android.support.v7.preference:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
