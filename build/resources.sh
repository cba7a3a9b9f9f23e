#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the AARs that maven-dependency-plugin copied
# into target/aar, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes (the three committed under src/main/java
# stay) and the file that tells Robolectric where the manifest and resources are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar/x" "$t/aar/gen" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x" "$t/aar/gen" "$t/aar/lstar/res/values"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == */aar/test/* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [[ $aar == */aar/test/* ]] && continue
    if [ -d "$d/res/values" ]; then
        # aapt1 reads neither <id name="x"/> nor format= on an android: attr in a declare-styleable.
        sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' "$d"/res/values/*.xml
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -f "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done

rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

# android:lStar (used by androidx.core) is missing from Debian's framework-res.apk: a tiny package
# "android" declares it with its id.
cat > "$t/aar/lstar/res/values/values.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
echo '<manifest package="android"/>' > "$t/aar/lstar/AndroidManifest.xml"
aapt package -f -x -M "$t/aar/lstar/AndroidManifest.xml" -S "$t/aar/lstar/res" -F "$t/aar/lstar.apk"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$t/aar/lstar.apk" -J "$t/aar/gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols "$t/aar" -F "$t/resources.ap_" 2> "$t/aar/aapt.log" \
    || { cat "$t/aar/aapt.log"; exit 1; }
rm -rf "$t/aar/gen/com/example/cloudplayer21" "$t/aar/gen/androidx/fragment" "$t/aar/gen/androidx/recyclerview"
cp -r "$t/aar/gen/." "$t/generated-sources/r/"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.cloudplayer21
PROPS
