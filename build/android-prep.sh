#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs onto the class paths, link the resources
# with aapt (R classes for the app and for each library with resources), and tell Robolectric
# where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res_args=() packages=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  while IFS= read -r aar; do
    dir=$t/aar-x/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $dest -x 'META-INF/*'
    if [ $kind = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find $t/aar/$kind -name '*.aar' 2>/dev/null | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  ${extra:+--extra-packages $extra} -F $t/resources.ap_
# Robolectric instantiates every manifest receiver before Application.onCreate, which Android never
# does (WeatherWidget needs App.getContext() when it is made). Its copy of the manifest leaves the
# receiver out; the host code in the tests registers WeatherWidget once the app has started.
mkdir -p $t/robolectric
sed '/<receiver/,/<\/receiver>/d' src/main/AndroidManifest.xml > $t/robolectric/AndroidManifest.xml
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$t/robolectric/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=widget.weather.no.yr
PROPS
