#!/bin/sh
# Run by Maven: unpacks the libraries' classes, links the app's and the libraries' resources with aapt
# into R classes and the resources apk that Robolectric reads.
set -e
T=target; R=$T/r/com/tinypanda/vpn/R.java; S="-S src/main/res"; P=""
rm -rf $T/res $T/r; mkdir -p $T/r $T/res $T/classes/com/android/tools
for f in $T/aar/*.aar; do
  d=$T/res/$(basename $f .aar)
  unzip -qo $f classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    # aapt1 trips on <id name=.../>, format= on android: attrs, and @id/x before its @+id/x;
    # API 29's framework has no android:lStar, so core's color state lists read its own lStar in its place
    find $d/res -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g;
      s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g; s/<attr name="android:lStar"\/>//' {} +
    S="$S -S $d/res"; P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay $S -J $T/r -F $T/resources.ap_
sed -i 's/public final class/public class/; s/public static final class/public static class/;
  s/\(public static final int ColorStateListItem_\)\(lStar = [0-9]*;\)/& \1android_\2/' $R
for p in $P; do
  mkdir -p $T/r/$(echo $p | tr . /)
  { echo "package $p; public class R extends com.tinypanda.vpn.R {"
    sed -n 's/.*public static class \([a-z]*\) .*/public static class \1 extends com.tinypanda.vpn.R.\1 {}/p' $R
    echo "}"; } > $T/r/$(echo $p | tr . /)/R.java
done
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.tinypanda.vpn\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
