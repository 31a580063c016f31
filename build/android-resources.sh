#!/usr/bin/env bash
# Puts the AAR dependencies' classes on the class paths and builds R and the resource table with
# Debian's aapt, then tells Robolectric where the manifest and the resources are.
# Run by Maven at generate-sources; $1 is the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/x $t/assets

unpack() { # aar, class folder
  local name x
  name=$(basename "$1" .aar)
  x=$t/aar/x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x"
    unzip -q -o "$1" -d "$x"
  fi
  [ -f "$x/classes.jar" ] && unzip -qq -o "$x/classes.jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null || true; done
  return 0
}

for a in $t/aar/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" $t/test-classes
done

res=(-S src/main/res)
packages=()
rm -rf $t/assets && mkdir -p $t/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
for a in $t/aar/main/*.aar; do
  x=$t/aar/x/$(basename "$a" .aar)
  [ -d "$x/res" ] && res+=(-S "$x/res")
  [ -d "$x/assets" ] && cp -rn "$x/assets/." $t/assets/
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$x/res" ] && packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" -A $t/assets --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_

# The empty stand-in for the native library that ServiceMain loads (stubs/sqliteX.c); the tests
# and the start run find it through java.library.path.
mkdir -p $t/native && gcc -shared -fPIC -o $t/native/libsqliteX.so stubs/sqliteX.c

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.valnovia.btgps
EOF
