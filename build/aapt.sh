#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes onto the class path, res to aapt) and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; out=$t/aar; rm -rf "$out" "$t/generated-sources/r"; mkdir -p "$out" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=(); pkgs=()
for aar in "$t"/aars/*.aar "$t"/aars-test/*.aar; do
  name=$(basename "$aar" .aar); dest=classes
  case "$aar" in */aars-test/*) [ -e "$t/aars/$name.aar" ] && continue; dest=test-classes;; esac
  d=$out/$name; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/$dest"; done
  [ "$dest" = classes ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
ids=$out/ids/values; mkdir -p "$ids"
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$out"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
  | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$ids/ids.xml"
extra=$(IFS=:; echo "pl.talrirel.mkmparking:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$out/ids" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cfg=$t/test-classes/com/android/tools; mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pl.talrirel.mkm\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$cfg/test_config.properties"
