#!/bin/bash
# Called by exec-maven-plugin at generate-sources: android-res.sh <basedir> <main-aar-list> <test-aar-list>
# - unpacks each AAR (order = Maven class path order = pom declaration order)
# - puts compile-scope AAR classes.jar (+ libs/*.jar) into target/classes,
#   test-only AAR classes into target/test-classes
# - rewrites 3 things in library res/values that aapt v1 rejects
# - runs aapt v1 -> R.java for the app + every library package, and target/resources.ap_
set -euo pipefail
BASE=$1; MAIN_LIST=$2; TEST_LIST=$3
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # $1 = zip/jar, $2 = dest dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

SARGS=(-S "$BASE/src/main/res")
PKGS=()
main_aars=$(tr ':' '\n' < "$MAIN_LIST" | grep '\.aar$' || true)
for aar in $main_aars; do
  name=$(basename "$aar" .aar); d="$T/aar/$name"
  unpack "$aar" "$d"
  [ -f "$d/classes.jar" ] && unpack "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$T/classes"; done
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes: <id name=x/> tag; format= on an android: attr ref; android:lStar (API 31) -> local attr
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    SARGS+=(-S "$d/res")
  fi
done
# test-scope-only AARs (androidx.test:monitor from Robolectric): classes only
for aar in $(tr ':' '\n' < "$TEST_LIST" | grep '\.aar$' || true); do
  if grep -Fxq "$aar" <<<"$main_aars"; then continue; fi
  name=$(basename "$aar" .aar); d="$T/aar/test/$name"
  unpack "$aar" "$d"
  [ -f "$d/classes.jar" ] && unpack "$d/classes.jar" "$T/test-classes"
done

# res.R: the one R holder that the code imports by name (the other holder names point at it)
PKGS+=(res)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# the API 29 framework knows no foregroundServiceType "camera" (API 30): aapt gets the manifest
# without it (Robolectric reads src/main/AndroidManifest.xml itself)
sed 's# android:foregroundServiceType="camera"##' "$BASE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" \
  -I "$FW" \
  "${SARGS[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
set +x
# An R holder that the project writes itself (src/main/java/<pkg>/R.java) takes the place of aapt's.
for r in $(cd "$T/generated-sources/r" && find . -name R.java); do
  [ -f "$BASE/src/main/java/$r" ] && rm "$T/generated-sources/r/$r"
done
exit 0
