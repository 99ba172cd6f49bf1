#!/bin/bash
# Unpacks the androidx AARs (classes into target/classes, resources for aapt), compiles the
# app's resources with Debian's aapt (R.java and the resources apk) and writes Robolectric's
# test_config.properties. Run by exec-maven-plugin in generate-sources: recursos.sh <target> <framework-res.apk>
set -e
target=$(realpath "$1")
framework=$2
raiz=$(pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_aar=()
unpack() { # aar destino_clases
    local dir="$target/aar/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        # aapt 1 no acepta <id name=".."/> dentro de <resources>
        [ -d "$dir/res/values" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_aar+=(-S "$dir/res") || true
}
for aar in $(tr ':' ' ' < "$target/aars.txt"); do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    grep -q "$aar" "$target/aars.txt" || (unpack "$aar" "$target/test-classes")
done
aapt package -f -m --auto-add-overlay -M "$raiz/src/main/AndroidManifest.xml" -S "$raiz/src/main/res" "${res_aar[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/recursos.apk" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.recyclerview:androidx.cardview:androidx.savedstate:androidx.lifecycle.viewmodel
cat > "$target/test-classes/com/android/tools/test_config.properties" <<FIN
android_resource_apk=$target/recursos.apk
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_custom_package=mx.talvemex.TaxiGtoUsuario
FIN
