#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied the AARs
# to target/aar/main and target/aar/test. For each AAR: unpack it, put classes.jar (+ libs/*.jar)
# on the class path by extracting into target/classes or target/test-classes; then compile all
# resources with Debian's aapt (v1) into target/resources.ap_ and the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target X=target/aar/x FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aar.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
res=() pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar) d=$X/$(basename "$(dirname "$aar")")-$(basename "$aar" .aar)
  case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -d "$d" ] || [ ! -e "$out/.aar/$n" ] || [ "$aar" -nt "$out/.aar/$n" ]; then
    rm -rf "$d" && mkdir -p "$d" "$out/.aar" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qqo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    # Debian's aapt (Android 10) knows neither <id name=".."/> nor android:lStar (API 31).
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    touch "$out/.aar/$n"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/aapt && mkdir -p $T/aapt
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -F $T/resources.ap_ -J $T/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/aapt/${app//.//}/R.java"   # the app's R.java is hand-written (ids pinned by res/values/public.xml)
javac -nowarn -d $T/classes $(find $T/aapt -name R.java)
