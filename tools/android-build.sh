#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for here: unpack the AARs that the dependency
# plug-in copied to target/aar-files, make R.java and target/resources.ap_ with Debian's aapt,
# put the AARs' classes on the class path and write Robolectric's test_config.properties.
set -euo pipefail
base=$(pwd)
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aar-files/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
done
for aar in "$t"/aar-test-files/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar/test-$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/aar-test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 16 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=org.beldefen
PROPS
