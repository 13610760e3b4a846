#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, the
# test-only ones into target/test-classes) and runs Debian's aapt over the app's resources and
# theirs: R.java for the app and every library package, and the resources APK Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aars/x
res_args=()
packages=()
IFS=":" read -ra ORDER < $T/aars/order.txt || true
for aar in "${ORDER[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/x/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 can't read the <id name="x"/> short form.
        [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/aars/x/test-$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/test-classes
done
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 ogg \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra"
