#!/bin/sh
# Puts the classes of the AAR dependencies (copied to target/aars) into target/classes and runs
# aapt over the app's resources and theirs: R.java for every package, and target/resources.ap_.
set -e
T=target
U=$T/aar-unpacked
GEN=$T/gen-tmp
mkdir -p $U $T/classes $T/generated-sources/r
RES=""
PKGS=com.pelbevik.android.common:com.pelvivia.android.common
for aar in $T/aars/*.aar; do
  d=$U/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # The barcode scanner's R classes are committed under src/main/java.
    case "$pkg" in me.dm7.*) ;; *) PKGS="$PKGS:$pkg" ;; esac
  fi
done
rm -rf $GEN
mkdir -p $GEN
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ \
  --extra-packages "$PKGS"
# pro/Manifest.java is committed: keep only the R classes.
find $GEN -name Manifest.java -delete
cp -r $GEN/. $T/generated-sources/r/
