#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Maven puts no AAR on a class path, so this unpacks
# the AARs that copy-dependencies left in target/aars: each classes.jar and libs/*.jar goes into
# target/classes, where javac and surefire see it, and aapt links each distinct res tree with the
# app's into the R classes and target/app.ap_, which Robolectric finds through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=()
hashes=" "
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d target/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # androidx.core and coordinatorlayout ship the same res as their support twins: link each once
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        hash=$(cd "$dir/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
        case "$hashes" in
            *" $hash "*) ;;
            *) hashes+="$hash "; res+=(-S "$dir/res") ;;
        esac
    fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/app.ap_
android_custom_package=com.jalnetec.yerevanparking
PROPERTIES
