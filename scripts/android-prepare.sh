#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, resources beside them),
# compiles src/main/res with Debian's aapt into R.java and a resource apk, and writes the
# test_config.properties that lets Robolectric run the app with its real resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-unpacked" "$t/aar-classes" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=()
packages="com.huawei.hms.sdk:com.evrovan.ebjar:com.evrovan.ebauth.biz:com.mob.guard"
for aar in "$t"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # androidx.test's monitor is a test library (surefire adds target/test-libs); the rest are the app's own libraries.
        case "$name" in
            *monitor-*|*espresso-idling-resource-*) dest=$t/test-libs ;;
            *) dest=$t/aar-classes ;;
        esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

# The support library's classes sit beside the app's on the compile and test class paths.
cp -r "$t/aar-classes/." "$t/classes/"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$fw" \
    --extra-packages "$packages" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"

# Plain native stand-ins of the app's JNI libraries (App loads mtime, Mdm loads mdm).
bash stubs/native/build.sh "$t/native"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.elmevik.ws.myapp
PROPS
