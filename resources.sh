#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, gathers their
# classes.jar into target/aar-classes, and has Debian's aapt make R (the app's and the libraries')
# and the resources package that Robolectric loads (test_config.properties points at it).
set -eu
t=target
rm -rf $t/aars $t/aar-classes
mkdir -p $t/aar-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for a in $(find $t/aar -name '*.aar'); do
    d=$t/aars/${a#$t/aar/}
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/aar-classes
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanrobex.android.flashlight
END
