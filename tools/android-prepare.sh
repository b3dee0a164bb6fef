#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has
# copied the AARs to target/aar-files/main (compile+runtime) and target/aar-files/test (all).
#  1. unzips every AAR to target/aar/<group.artifact-version>/ and its classes.jar
#     (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only
#     AARs), so javac, surefire and Robolectric see them with no class path tricks;
#  2. runs Debian's aapt once: R.java for the app and for every main AAR's package
#     (--extra-packages) into target/generated-sources/r, and the resource apk
#     target/resources.ap_ (app res + all AAR res + src/main/assets) for Robolectric.
# Usage: sh tools/android-prepare.sh <basedir> <build directory> [extra R packages, colon-separated]
set -eu
BASEDIR=$1
TARGET=$2
APP_PACKAGES=${3:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN" "$TARGET/aar"
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$TARGET/aar"

# Debian 12's framework-res is Android 10 (API 29) and lacks android:lStar (API 31), which
# androidx.core >= 1.7 declares in <declare-styleable name="ColorStateListItem">.
# Debian 13's (API 33) has it.
HAS_LSTAR=0
if "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -q 'android:attr/lStar:'; then HAS_LSTAR=1; fi

RES_ARGS=""
PACKAGES="$APP_PACKAGES"
for kind in main test; do
  for aar in "$TARGET"/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test-only AAR = in test/ but not in main/
    if [ $kind = test ] && [ -e "$TARGET/aar-files/main/$name.aar" ]; then continue; fi
    dir="$TARGET/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out="$TARGET/classes"; [ $kind = test ] && out="$TARGET/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $kind = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects aapt2's short form <id name="x"/> ("Found tag id where item is expected")
      # and a format on a framework attr (constraintlayout: android:translationX "already defined")
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
      if [ $HAS_LSTAR = 0 ]; then
        # a local attr whose R.styleable field keeps the name ColorStateListItem_android_lStar
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
          -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' {} +
      fi
      RES_ARGS="$RES_ARGS -S $dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"; fi
  done
done

ASSETS=""
if [ -d "$BASEDIR/src/main/assets" ]; then ASSETS="-A $BASEDIR/src/main/assets"; fi

# -S order = priority: the app's res first, AARs after (--auto-add-overlay lets the
# later -S folders add resources instead of only overriding)
# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay \
  ${PACKAGES:+--extra-packages $PACKAGES} \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" $RES_ARGS \
  $ASSETS \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
