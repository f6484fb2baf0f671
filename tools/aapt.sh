#!/usr/bin/env bash
# Build step, run by Maven (exec-maven-plugin) from the project's folder with target/ as $1:
# unpacks the AARs that the dependency plugin copied, puts their classes on the class paths
# (target/classes; the test-only ones in target/test-classes), and runs Debian's aapt over the
# app's resources and theirs. aapt makes R for com.elvano.app and every library package, and the
# resource APK that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # AAR, folder its classes go to
  local dir=${1%.aar}
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
  true
}

resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  dir=${aar%.aar}
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-test/*.aar; do
  unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elvano.app
PROPERTIES
