#!/usr/bin/env bash
# Unpacks the .aar libraries that maven-dependency-plugin copied into target/aar, puts their
# classes into target/classes, and runs aapt once over the plug-in's and the libraries' resources:
# it writes every R class (one set of ids) and target/resources.ap_ for Robolectric. The aars that
# Robolectric itself needs (target/aar/test) only give their classes, to target/test-classes.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$target"/aar/test/*.aar; do
    unzip -p "$aar" classes.jar > "$target/aar/test/classes.jar"
    unzip -qo "$target/aar/test/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null
done
res_args=()
packages="com.zentertain.unity.tortanix"
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/test/assets" -0 "" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"
