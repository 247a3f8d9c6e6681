#!/bin/sh
# Unpacks the AndroidX aars for javac and Robolectric, and compiles every resource with
# Debian's aapt into target/resources.ap_ and the R classes into target/generated-sources/r.
set -e
target="$1"
base="$(dirname "$0")/.."
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
packages=""
resdirs=""
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -e 's/<id name=/<item type="id" name=/g' \
             -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$dir/res/values/values.xml"
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    resdirs="$resdirs -S $dir/res"
    packages="$packages${packages:+:}$package"
  fi
done
# Aars that only the tests use (Robolectric's androidx.test) reach the test classpath alone.
mkdir -p "$target/test-classes" "$target/test-aar"
for aar in "$target"/test-aar-files/*.aar; do
  if [ ! -f "$target/aar-files/$(basename "$aar")" ]; then
    unzip -q -o -j "$aar" classes.jar -d "$target/test-aar/$(basename "$aar" .aar)"
    unzip -q -o "$target/test-aar/$(basename "$aar" .aar)/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $resdirs -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
