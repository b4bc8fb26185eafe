#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/, puts their classes on the class path and makes
# R and the packaged resources with aapt. Called by the pom in generate-sources.
set -euo pipefail
target="$1"
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/aar" "$target/generated-sources/r"
unpack() { # $1: folder of .aar files, $2: classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
            done
        fi
    done
}
unpack "$target/aar-main" "$target/classes"
unpack "$target/aar-test" "$target/aar-test-classes"

res=() packages=()
for aar in "$target"/aar-main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^ralbelor.aayla$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --custom-package ralbelor.aayla --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
