#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes or
# target/test-classes), links the app's resources with theirs using Debian's aapt, and writes
# the configuration Robolectric reads. The checked-in R.java keeps its ids through a generated
# values/public.xml.
set -euo pipefail
FW=$1
cd "$(dirname "$0")/.."
T=${2:-$PWD/target}
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$T/gen" "$T/res-app"; mkdir -p "$T/gen"
cp -r src/main/res "$T/res-app"

pacotes=(); recursos=()
for escopo in compile test; do
  destino=$T/classes; [ "$escopo" = test ] && destino=$T/test-classes
  for aar in "$T"/aar/$escopo/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -q -o "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$j" ] || continue
        unzip -q -o "$j" -x 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 'module-info.class' -d "$destino"
      done
      # aapt 1 reads neither <id name=".."/> nor the newer android:lStar attribute
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} + 2>/dev/null || true
    fi
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && recursos+=(-S "$d/res")
  done
done

# each resource of R.java keeps its id
mkdir -p "$T/res-app/values"
awk '
  /static final class/ { tipo = $5 }
  /public static int/ { split($4, p, "="); sub(/;.*/, "", p[2]); nome = p[1]
    if (tipo == "style") gsub(/_/, ".", nome)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", tipo, nome, p[2] }
  BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/com/garsafen/garagem/R.java > "$T/res-app/values/public.xml"

extras=$(printf '%s\n' "${pacotes[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml \
  -S "$T/res-app" "${recursos[@]}" -A src/main/assets --extra-packages "$extras" \
  -J "$T/gen" -F "$T/resources.ap_"
rm -f "$T/gen/com/garsafen/garagem/R.java"
javac -nowarn -d "$T/test-classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garsafen.garagem
PROPS
