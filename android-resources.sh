#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AARs that Maven resolved (their class-path
# files are written by maven-dependency-plugin), puts their classes on the class path, compiles
# the app's and the libraries' resources with Debian's aapt into R classes and a resource package,
# and writes the test config that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

runtime=$(tr ':' '\n' < "$T/aar-runtime.txt")
res_args=(-S src/main/res)
packages=()
i=0
for aar in $(tr ':' '\n' < "$T/aar-test.txt"); do
    i=$((i + 1))
    dir="$T/aars/$i-$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out="$T/test-classes"
    grep -qxF "$aar" <<< "$runtime" && out="$T/classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_merged_assets=$root/$T/assets
android_custom_package=com.velnorel.zixiplayer
PROPS
