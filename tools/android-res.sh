#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies has
# copied every AAR into target/aar-files/main/ (compile+runtime scope) and target/aar-files/test/.
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes (or target/test-classes)
#  2. runs aapt: R.java for the app and every library package (same ids) + target/resources.ap_
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
APP_PKG="${APP_PKG:-com.daldevel}"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: need aapt and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# unzip each copied .aar into target/aar/<group.artifact>/ (main) or target/aar-test/ (test)
unpack_aars() { # $1 = dir of .aar files, $2 = destination
  rm -rf "$2"; mkdir -p "$2"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$2/$n"; unzip -qo "$f" -d "$2/$n"
  done
}
rm -rf "$T/build-src"   # refilled by maven-resources-plugin right after this script
unpack_aars "$T/aar-files/main" "$T/aar"
unpack_aars "$T/aar-files/test" "$T/aar-test"
# test AARs that are also main AARs are already handled
for d in "$T"/aar-test/*/; do [ -d "$T/aar/$(basename "$d")" ] && rm -rf "$d"; done

# aapt 10 (the pre-aapt2 tool) rejects two aapt2-era idioms found in AAR values:
#   <id name="x"/>                       -> <item type="id" name="x"/>
#   <attr format="float" name="android:alpha"/> (re-typing a framework attr) -> <attr name="android:alpha"/>
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'

unpack_classes() { # $1 = dir of unpacked AARs, $2 = destination classes dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
  done
  return 0
}
unpack_classes "$T/aar" "$T/classes"
unpack_classes "$T/aar-test" "$T/test-classes"

# -S: app res first (wins), then every library res dir; --extra-packages: every library package
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && RES_ARGS+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
# aapt 10 resolves @id/x only if x is already known: declare every @+id/ of every res dir up front
IDS="$T/aapt-ids/res/values"; rm -rf "$T/aapt-ids"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/aapt_ids.xml"
RES_ARGS+=(-S "$T/aapt-ids/res")
# com.lsatmax: four files name com.lsatmax.R.id (the flavour's own package)
EXTRA=$(printf '%s\n' "${PKGS[@]}" com.lsatmax | sort -u | paste -sd: -)

GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
# >>> bundled data (DATABASE helper): target/assets = src/main/assets + the database testmax2,
# built from src/main/db/testmax2.sql (the binary database is not committed)
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d "$BASE/src/main/assets" ] && cp -R "$BASE/src/main/assets/." "$T/assets/"
python3 -c 'import sqlite3, sys; c = sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1]).read()); c.commit(); c.close()' \
  "$BASE/src/main/db/testmax2.sql" "$T/assets/testmax2"
ASSETS=(-A "$T/assets")
# <<< bundled data
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: $(ls "$T"/aar | wc -l) AARs, R for $APP_PKG:$EXTRA"
