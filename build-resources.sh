#!/bin/bash
# Rozbali AAR knihovny (seznam v target/aars.txt), jejich tridy da do target/classes
# a slinkuje zdroje knihoven a aplikace pres aapt2 do target/app.apk a R.java.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
LINK=()
PACKAGES=
for AAR in $(tr ':' ' ' < $T/aars.txt); do
    DIR=$T/aar/$(basename "$AAR" .aar)
    unzip -q -o "$AAR" -d "$DIR"
    for JAR in "$DIR"/classes.jar "$DIR"/libs/*.jar; do
        if [ -f "$JAR" ]; then unzip -q -o "$JAR" -d $T/classes; fi
    done
    # zdroje pro API 30 a vyssi odkazuji na barvy, ktere framework API 29 nema
    rm -rf "$DIR"/res/*-v3[0-9]*
    if [ -d "$DIR/res" ] && [ -n "$(ls -A "$DIR/res")" ]; then
        aapt2 compile --dir "$DIR/res" -o "$DIR.zip"
        LINK+=(-R "$DIR.zip")
    fi
    if [ -f "$DIR/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)"
    fi
done
aapt2 compile --dir src/main/res -o $T/res.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${LINK[@]}" -R $T/res.zip \
    --auto-add-overlay --java $T/generated-sources/r --extra-packages "${PACKAGES#:}" -o $T/app.apk
