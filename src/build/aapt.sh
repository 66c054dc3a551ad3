#!/usr/bin/env bash
# Build step: puts the classes of the unpacked AARs on the class path and links the resources with aapt,
# writing R for the app and for each AAR package, the resource package and Robolectric's test config.
# Arguments: <unpacked AARs> <class output> <generated sources> <target>
set -euo pipefail
aars=$1 classes=$2 gen=$3 target=$4
base=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=() pkgs=()
for a in $(find "$aars" -name '*.aar'); do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
for d in $(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=mch.careware.android
P
