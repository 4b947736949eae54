#!/bin/sh
# Build step run by Maven in generate-sources (see pom.xml, exec-maven-plugin).
# 1. unpacks the AARs that maven-dependency-plugin copied to $T/aar-files/<scope>/,
# 2. puts their classes.jar (and libs/*.jar) contents on the class path:
#    compile/runtime scope -> $T/classes, test scope -> $T/test-classes,
# 3. links the app's res/ with every AAR's res/ using Debian's aapt (v1) against
#    framework-res.apk (API 29): R.java for the app, its extra packages and each AAR,
#    and the resource APK that Robolectric loads,
# 4. writes com/android/tools/test_config.properties for Robolectric,
# 5. copies src/main/java to $T/main-java, the sources Maven compiles, less the paths that
#    build-excludes.txt lists (files kept in the tree but out of the build; see README).
set -eu
T=${1:-target}
EXTRA_PACKAGES=${2:-}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
T=$(cd "$T" && pwd)
RES_ARGS=""
PACKAGES="$EXTRA_PACKAGES"
for scope_dir in "$T"/aar-files/*; do
  scope=$(basename "$scope_dir")
  case "$scope" in test) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  for aar in "$scope_dir"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 knows no <id name=.../> tag, rejects a format on a reference to an android: attr
      # and wants an @id/ that is declared further down the same file written as @+id/
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's|="@id/|="@+id/|g' {} +
      RES_ARGS="$RES_ARGS -S $d/res"
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
    fi
  done
done

rm -rf "$T/main-java" && mkdir -p "$T/main-java"
# a line is a path under src/main/java, a file or a folder ending in /
sed '/^#/d; /^$/d' build-excludes.txt > "$T/build-excludes"
(cd src/main/java && find * -type f | grep -v -F -f "$T/build-excludes" | tar -cf - -T -) | tar -C "$T/main-java" -xf -

ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
# the app's res/ comes first: with several -S, aapt gives the first one precedence
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS $ASSETS \
  -I "$FW" --extra-packages "$PACKAGES" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# copy-dependencies copies them again next time: no AAR of an old dependency set lingers
rm -rf "$T/aar-files"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
PROPS
