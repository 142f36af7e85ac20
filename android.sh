#!/bin/sh
# The build passes every AAR: their classes go to target/classes, each R.txt becomes an R class; then the resource apk.
set -e
for a; do
d=target/aar/$(basename "$a" .aar)
mkdir -p "$d" && unzip -qo "$a" -d "$d"
unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
[ -s "$d/R.txt" ] || continue
p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
r=target/generated-sources/aar-r/$(echo $p | tr . /)
mkdir -p $r
sort -s -k2,2 "$d/R.txt" | awk -v p="$p" '
BEGIN { print "package " p ";\npublic final class R {" }
{ ty = $1; if (t != $2) { if (t) print "}"; t = $2; print "public static final class " t " {" }
  n = $3; $1 = $2 = $3 = ""; print "public static final " ty " " n " =" $0 ";" }
END { if (t) print "}"; print "}" }' > $r/R.java
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
