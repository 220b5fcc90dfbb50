#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# dependency:copy-dependencies has put every AAR (and apklib) of the build into target/aar-files.
#  1. unpacks each AAR into target/aar/<artifact>/ (classes.jar, libs/, res/, manifest, R.txt)
#  2. explodes classes.jar + libs/*.jar into target/classes (on compile AND test class path)
#  3. if src/main/res exists: runs Debian's aapt to make R.java for the app package and for
#     every library package whose R.txt is non-empty, plus target/resources.ap_, and writes
#     target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs: unzip; for step 3 the Debian packages aapt and android-framework-res.
set -euo pipefail
T=$1          # ${project.build.directory}
PKG=$2        # application package (R.java package, manifest package)
MAIN=$3       # ${project.basedir}/src/main
EXCL=${4:-}   # optional file: class-file patterns (unzip -x syntax, one a line) NOT to take from AARs,
              # e.g. com/google/android/gms/maps/SupportMapFragment*.class when the project has a stand-in
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$T/aar-files; X=$T/aar; CLS=$T/classes
mkdir -p "$X" "$CLS"
shopt -s nullglob
XPAT=('META-INF/*'); if [ -n "$EXCL" ] && [ -f "$EXCL" ]; then while read -r l; do [ -n "$l" ] && [ "${l#\#}" = "$l" ] && XPAT+=("$l"); done < "$EXCL"; fi
unz() {  # unzip quietly; exit code 11 (an -x pattern matched nothing) is fine
  local rc=0; unzip -qq -o "$@" 2>"$T/unzip.err" || rc=$?
  grep -v '^caution: excluded filename not matched' "$T/unzip.err" >&2 || true
  [ $rc -eq 0 ] || [ $rc -eq 11 ]
}
for f in "$AARS"/*.aar "$AARS"/*.apklib; do
  n=$(basename "$f"); n=${n%.*}; d=$X/$n
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unz "$f" -d "$d" -x 'jni/*' 'lint.jar' 'annotations.zip'
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" -d "$CLS" -x "${XPAT[@]}"; done
    if [ -d "$d/src" ]; then   # apklib: Java sources, compiled with the project
      mkdir -p "$T/generated-sources/apklib"; cp -r "$d/src/." "$T/generated-sources/apklib/"; fi
    touch "$d/.done"
  fi
done
[ -d "$MAIN/res" ] || exit 0

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
RES=(-S "$MAIN/res"); EXTRA=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/src" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
done
EXTRA_PKGS=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
APK=$T/resources.ap_
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAIN/AndroidManifest.xml" -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  --custom-package "$PKG" ${EXTRA_PKGS:+--extra-packages "$EXTRA_PKGS"} \
  -J "$GEN" -F "$APK"
CFG=$T/test-classes/com/android/tools; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
P
[ -d "$MAIN/assets" ] && echo "android_merged_assets=$MAIN/assets" >> "$CFG/test_config.properties"
echo "android-prep: R.java for $PKG + ${#EXTRA[@]} library packages, $(( ${#RES[@]} / 2 )) res dirs, apk $APK"
