#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars/{main,test}:
# puts each AAR's classes on the class path (main ones into target/classes, test-only ones into
# target/test-classes), compiles the app's and the libraries' resources with aapt into
# target/app.ap_ and the R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    [ -e "$t/aars/main/$name.aar" ] || out=$t/test-classes
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <item type="id" name="x"/> where aapt2 also takes <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done

# AARs ship no R classes: make one for each library package whose code uses its R.
used=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$' "$t/classes" | sed 's/\/R\$$//; s/\//./g' | sort -u)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -Fxf <(echo "$used") | paste -sd:)

aapt package -f --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/app.ap_" -m -J "$t/generated-sources/r" --extra-packages "$extra" \
    > "$t/aapt.log" 2>&1 || { cat "$t/aapt.log"; exit 1; }
# The app's own R.java is checked in, with the same ids.
rm "$t/generated-sources/r/com/fennovio/gangsternation/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fennovio.gangsternation
EOF
