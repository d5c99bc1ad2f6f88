#!/usr/bin/env bash
# Android step of the plain-Maven build (no Android SDK, no Gradle). Maven runs it
# (exec-maven-plugin, phase generate-sources) as:  aar-aapt.sh ${project.basedir} ${project.build.directory}
# after maven-dependency-plugin copied the AAR dependencies to target/aars/main (compile and
# runtime scope) and target/aars/test (test scope only). It
#  1. unpacks every AAR into target/aar/{main,test}/<groupId.artifactId-version>/;
#  2. extracts each AAR's classes.jar and libs/*.jar into target/classes (main) or
#     target/test-classes (test): Maven has those folders on the compile and test classpaths;
#  3. runs Debian's aapt (Android 10, API 29) over src/main/res plus every main AAR's res/
#     (as overlays), writing target/generated-sources/r/**/R.java for the app and for every
#     AAR package that has resources, and target/resources.ap_ (compiled resources and
#     manifest) that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail

basedir=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar/main" "$target/aar/test" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
  if [ "$scope" = main ]; then classes="$target/classes"; else classes="$target/test-classes"; fi
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$scope/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt (v1) rejects two things aapt2 accepts: <id name=".."/> and a format on an android: attr
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# aapt (v1) cannot resolve an @id/x used before the @+id/x that creates it (AAR layouts do
# that): declare every library id, taken from the AARs' R.txt, in one more overlay.
mkdir -p "$target/aar/ids/res/values"
{ echo '<resources>'
  cat "$target"/aar/main/*/R.txt | awk '$2 == "id" { print "  <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > "$target/aar/ids/res/values/ids.xml"
res_args+=(-S "$target/aar/ids/res")

assets=()
if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi

# -S: the first directory wins, the others are overlays (--auto-add-overlay adds what only
# they define); --extra-packages: one R class per AAR package, each with all the ids.
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
