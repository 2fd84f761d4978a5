#!/usr/bin/env bash
# Builds the Android parts Maven can't. Called by Maven (exec-maven-plugin, generate-sources). Inputs come as environment variables (see pom.xml).
#  1. unzip every AAR copied by maven-dependency-plugin to $AAR_DIR/{main,all}-files into $AAR_DIR/lib/<name>/
#  2. classes.jar (+ libs/*.jar) of compile-scope AARs -> $CLASSES_DIR; of test-only AARs -> $TEST_CLASSES_DIR
#  3. the database asset kokkuriDB.db made by sqlite3 from $DB_SQL into $APP_ASSETS (run in the project folder: the
#     SQL reads its content from stubs/backend/catalog.json)
#  4. aapt: R.java for the app package and every library package that has resources, and the
#     resources apk (resources.ap_) that Robolectric's binary resources mode loads.
set -euo pipefail
: "$APP_PACKAGE" "$MANIFEST" "$APP_RES" "$APP_ASSETS" "$AAR_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
: "$FRAMEWORK_RES_APK" "$R_GEN_DIR" "$RES_APK" "$DB_SQL"

command -v aapt >/dev/null || { echo "aapt not found: run 'apt-get install -y aapt android-framework-res sqlite3'" >&2; exit 1; }
command -v sqlite3 >/dev/null || { echo "sqlite3 not found: run 'apt-get install -y sqlite3'" >&2; exit 1; }
[ -f "$FRAMEWORK_RES_APK" ] || { echo "$FRAMEWORK_RES_APK missing: run 'apt-get install -y android-framework-res'" >&2; exit 1; }

unzip_to() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qq -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

lib_dir="$AAR_DIR/lib"
rm -rf "$lib_dir" "$CLASSES_DIR" "$TEST_CLASSES_DIR"; mkdir -p "$lib_dir" "$CLASSES_DIR" "$TEST_CLASSES_DIR"

main_libs=()
for aar in "$AAR_DIR"/main-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unzip_to "$aar" "$lib_dir/$name"
  main_libs+=("$lib_dir/$name")
  for jar in "$lib_dir/$name/classes.jar" "$lib_dir/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_to "$jar" "$CLASSES_DIR"; fi
  done
done
for aar in "$AAR_DIR"/all-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -e "$AAR_DIR/main-files/$name.aar" ] && continue   # already on the main class path
  unzip_to "$aar" "$lib_dir/test-$name"
  for jar in "$lib_dir/test-$name/classes.jar" "$lib_dir/test-$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_to "$jar" "$TEST_CLASSES_DIR"; fi
  done
done

rm -rf "$CLASSES_DIR/META-INF" "$TEST_CLASSES_DIR/META-INF"

res_args=(-S "$APP_RES")
pkgs=()
for lib in "${main_libs[@]}"; do
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then res_args+=(-S "$lib/res"); fi
  if [ -s "$lib/R.txt" ]; then   # the library's code reads its own R class
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$APP_ASSETS"; mkdir -p "$APP_ASSETS"
if [ -f "$DB_SQL" ]; then sqlite3 "$APP_ASSETS/kokkuriDB.db" < "$DB_SQL"; fi
asset_args=(-A "$APP_ASSETS")

rm -rf "$R_GEN_DIR"; mkdir -p "$R_GEN_DIR" "$(dirname "$RES_APK")"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES_APK" -J "$R_GEN_DIR" --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" -F "$RES_APK"
