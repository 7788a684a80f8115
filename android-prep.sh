#!/usr/bin/env bash
# Runs in generate-sources. $1 = project basedir, $2 = target dir.
# Needs: unzip, aapt + android-framework-res (Debian), javac.
set -euo pipefail
B=$1; T=$2; X=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X"; mkdir -p "$X/ex" "$X/gen" "$X/ids/values" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=(); : > "$X/ids.txt"
for aar in "$T"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/ex/$n
  unzip -q -o "$aar" -d "$d"
  # main-scope AAR classes -> target/classes (compile + test class path), test-only -> target/test-classes
  if [ -f "$T/aars/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? = 11 ]; }  # 11: nothing to exclude
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows neither android:lStar (API 31, absent from the API-29 framework-res.apk) nor <id name=".."/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    awk '$2=="id"{print $3}' "$d/R.txt" >> "$X/ids.txt"   # ids some AARs declare only in R.txt
  fi
done
{ echo '<resources>'; sort -u "$X/ids.txt" | sed 's/.*/  <item type="id" name="&"\/>/'; echo '</resources>'; } > "$X/ids/values/ids.xml"
# Test manifest = app manifest + what ui-test-manifest would merge in (createComposeRule launches ComponentActivity)
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$X/AndroidManifest.xml"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$X/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -S "$X/ids" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FW" "${assets[@]}" \
  -J "$X/gen" -F "$X/app.ap_"
# The app keeps its given R.java (ids pinned by res/values/public.xml): aapt's app R is left out.
rm -f "$X/gen/com/welneria/guitarnoodle/R.java"
javac -nowarn --release 8 -d "$T/classes" $(find "$X/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$X/AndroidManifest.xml
android_resource_apk=$X/app.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.welneria.guitarnoodle
P
echo "android-prep: ${#pkgs[@]} library R packages, $(ls "$T"/aars/all | wc -l) AARs"
