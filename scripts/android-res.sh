#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class path (target/classes, target/test-classes),
# and builds target/resources.ap_ and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for kind in main test; do
    classes=$t/classes
    [ "$kind" = test ] && classes=$t/test-classes
    for aar in "$t/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$kind" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 lacks the aapt2 short form <id name="x"/>.
            find "$dir/res" -path '*/values*/*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the committed src/main/java/com/lanlenor/app/R.java.
rm -f "$t/generated-sources/r/com/lanlenor/app/R.java"
