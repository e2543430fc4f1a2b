#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by the pom before compiling: unpacks the AARs that
# dependency:copy-dependencies put in target/aar onto the class path (target/classes), then one
# Debian aapt run over the app's manifest and res, Capacitor's res and assets and the AARs' res gives
# the R classes of the app and of every library package, and the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res) pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # What the API 29 aapt can't read: the short <id/> form, API 30+ attributes and resources.
  { grep -rlE 'android:clipToOutline|@android:(dimen|color)/system_' "$d/res" || true; } | xargs -r rm
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs"
# androidx.core reads this index, which went with the dropped android:lStar line; lStar stands in.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar\( = .*\)$/&\n\1android_lStar\2/' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.quaronia.today
PROPS
