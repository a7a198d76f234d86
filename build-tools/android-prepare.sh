#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (see README "Build").
#   main: unpacks each AAR's classes.jar and libs/*.jar into target/classes, copies the
#         AARs' res/ with the two fixes Debian's aapt needs, then runs aapt over src/main/res
#         and every library res to write R.java for the app and each library package and the
#         resource package (target/app-resources.apk) that Robolectric loads.
#   test: unpacks the test-scope AARs into target/test-classes and writes Robolectric's
#         com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack_jars() { # $1 = folder of AARs, which are unzipped beside themselves, $2 = class output folder
    mkdir -p "$2"
    for file in "$1"/*.aar; do
        rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
    done
    for aar in "$1"/*/; do
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    return 0
}

case "$1" in
main)
    unpack_jars "$T/aar-main" "$T/classes"
    rm -rf "$T/aar-res" "$T/generated-sources/r"
    mkdir -p "$T/aar-res" "$T/generated-sources/r"
    res_args=(-S src/main/res)
    packages=()
    for aar in "$T"/aar-main/*/; do
        name=$(basename "$aar")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
        if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
            cp -r "$aar/res" "$T/aar-res/$name"
            # aapt wants <item type="id"/> for ids and has no android:lStar in its framework.
            find "$T/aar-res/$name" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d' {} +
            res_args+=(-S "$T/aar-res/$name")
        fi
    done
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
    aapt package -f -m --auto-add-overlay --non-constant-id \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" \
        --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app-resources.apk"
    ;;
test)
    unpack_jars "$T/aar-test" "$T/test-classes"
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app-resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calreza
PROPS
    ;;
esac
