#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the Android libraries (aar) that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and runs
# Debian's aapt over the app's and the libraries' resources. It writes R (for the app, its former
# library modules and each library), the resource apk, and Robolectric's test_config.properties.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
robolectric="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$target/classes" "$target/generated-sources/r" "$robolectric"

packages="pro.bratedor.gruzer.network:pro.bratedor.gruzer.usecases:ru.ixtalia.uitools"
resources=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then
    assets=(-A "$base/src/main/assets")
fi

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The project keeps its own pro.bratedor.gruzer.Manifest; aapt writes one for each package.
find "$target/generated-sources/r" -name Manifest.java -delete

cat > "$robolectric/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=pro.bratedor.gruzer
PROPS
