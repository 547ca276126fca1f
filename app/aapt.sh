#!/bin/sh
# Makes every R class (the app's, com.welmerel.bizcal.pro's and the libraries') and the resource
# package target/resources.ap_ with Debian's aapt, then tells Robolectric where they are.
set -e
app=$(cd "$1" && pwd)
root=$(dirname "$app")
target=$app/target
gen=$target/generated-sources/r
libs=$root/libs/target/aar
mkdir -p "$gen" "$target/test-classes/com/android/tools"
res=""
[ -d "$root/src/main/res" ] && res="-S $root/src/main/res"
for d in "$libs"/*/res; do
    [ -d "$d" ] && res="$res -S $d"
done
packages=$(grep -v '^$' "$libs/packages.txt" | sort -u | paste -sd: -)
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" $res --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    --extra-packages "com.welmerel.bizcal.pro:com.zennorix.wear.datetimepicker:$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.welmerel.bizcal
PROPS
