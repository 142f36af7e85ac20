#!/bin/sh
# Called by the build for each AAR ($1): its classes go to target/classes, its R.txt becomes an R class.
set -e
d=target/aar/$(basename "$1" .aar)
mkdir -p "$d" && unzip -qo "$1" -d "$d"
unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
[ -s "$d/R.txt" ] || exit 0
p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
mkdir -p target/generated-sources/aar-r/$(echo $p | tr . /)
sort -s -k2,2 "$d/R.txt" | awk -v p="$p" '
BEGIN { print "package " p ";\npublic final class R {" }
{ ty = $1; if (t != $2) { if (t) print "}"; t = $2; print "public static final class " t " {" }
  n = $3; $1 = $2 = $3 = ""; print "public static final " ty " " n " =" $0 ";" }
END { if (t) print "}"; print "}" }' > target/generated-sources/aar-r/$(echo $p | tr . /)/R.java
