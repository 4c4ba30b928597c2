#!/usr/bin/env bash
# Unpacks the aar dependencies (their classes onto the class paths, their res/ for aapt),
# builds R.java for the app and each library with Debian's aapt, and the resource package
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [[ $scope == test ]] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [[ -e $aar ]] || continue
    dir=${aar%.aar}
    if [[ ! -d $dir ]]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -e $jar ]] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
      done
    fi
    [[ $scope == test ]] && continue
    [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ $package == me.dm7.barcodescanner.zxing ]] || packages+=("$package")
  done
done
mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/elrevik/chatapp/Manifest.java"   # the first commit holds it
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.elrevik.chatapp
PROPS
