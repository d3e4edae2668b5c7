#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), merges Capacitor's and the app's assets,
# and runs Debian's aapt over the app's, Capacitor's and the AARs' res to make R and target/res.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
unpacked=$target/aar-unpacked
assets=$target/merged-assets
generated=$target/generated-sources/r

rm -rf "$unpacked" "$assets" "$generated"
mkdir -p "$unpacked" "$assets" "$generated" "$target/classes"

res_dirs=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither API 31's android:lStar nor the short <id name="x"/> form.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

cp -r "$capacitor/assets/." "$assets/"
cp -r src/main/assets/. "$assets/"

packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core
packages+=:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel
packages+=:androidx.savedstate:androidx.startup:com.getcapacitor.android:io.sentry.android.core

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -A "$assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" --extra-packages "$packages" -F "$target/res.ap_"
