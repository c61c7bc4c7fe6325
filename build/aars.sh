#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes the library R classes with Debian's aapt,
# from the same resources as target/resources.ap_, which Robolectric loads (README: Build).
set -euo pipefail
t=target; x=$t/aars-x; out=$t/generated-sources/aapt
mkdir -p $x $t/classes $t/test-classes $out
res=() pkgs=()
unpack() { # aar, classes folder
  local d=$x/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
      { grep -rl 'lStar\|<id name=' "$d/res" || true; } | xargs -r sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
        -e '/<item name="android:lStar">/d' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    fi
  fi
  echo "$d"
}
for a in $t/aars/*.aar; do
  d=$(unpack "$a" $t/classes)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
for a in $t/aars-test/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" $t/test-classes >/dev/null
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $out -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols $t
rm -f $out/app/videolive/R.java
# The committed R.java must name the ids that the resource APK holds.
sed -n 's/.*static int \([A-Za-z_]*\) = \([0-9]*\);.*/\1 \2/p' src/main/java/app/videolive/R.java | while read -r n v; do
  grep -q " $n $(printf '0x%08x' "$v")\$" $t/R.txt || { echo "R.java drifted: $n" >&2; exit 1; }
done
m=$t/test-classes/com/android/tools; mkdir -p $m; b=$(pwd)
printf '%s\n' "android_merged_manifest=$b/src/main/AndroidManifest.xml" "android_merged_assets=$b/src/main/assets" \
  "android_resource_apk=$b/$t/resources.ap_" "android_custom_package=app.videolive" > $m/test_config.properties
