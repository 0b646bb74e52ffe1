#!/bin/sh
# Rozbalí AAR knihovny (Maven je na class path nedá) a zabalí prostředky aplikace i knihoven
# Debianím aapt do target/resources.ap_, které čte Robolectric. Volá ho pom.xml (generate-sources).
# $1 = framework-res.apk z balíku android-framework-res.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES=""; BALICKY=""
for f in $T/aar-test/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  if [ -f "$T/aar-main/$n.aar" ]; then cil=$T/classes; else cil=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$cil" || [ $? -eq 11 ]; }
  done
  if [ "$cil" = "$T/classes" ] && [ -d "$d/res" ]; then
    # aapt 1 nezná <id name=".."/> v values, jen <item type="id" .../>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    # framework-res z Debianu (API 29) nemá android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    BALICKY="$BALICKY:$p"
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$1" -S src/main/res $RES \
  -J $T/generated-sources/r --custom-package androidx.core --extra-packages "${BALICKY#:}" \
  -F $T/resources.ap_
# ColorStateListItem v androidx.core čte android:lStar; dostane stejné id jako lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's#^\(\s*\)public static int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' {} +
