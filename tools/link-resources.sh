#!/usr/bin/env bash
# Unpacks the AARs and jars that Maven copied to target/aar (and target/test-aar) into the class
# folders, then links the app's res/, Capacitor's res/ and every AAR's res/ with aapt v1 into
# target/resources.ap_, writing the R classes to target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) packages=()
unpack() { unzip -qqo "$1" -d "$2"; }
for kind in aar test-aar; do
    classes=$t/classes; [ $kind = test-aar ] && classes=$t/test-classes
    for aar in $t/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar" $classes; done
        [ $kind = aar ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 refuses <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
for jar in $t/aar/*.jar; do unpack "$jar" $t/classes; done
rm -rf $t/assets && mkdir -p $t/assets $t/generated-sources/aapt
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $t/assets -I $t/android-all-14.jar -J $t/generated-sources/aapt \
    --custom-package com.getcapacitor.android --extra-packages "$extra" -F $t/resources.ap_
