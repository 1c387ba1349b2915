#!/usr/bin/env bash
# Android's part of the Maven build, with no Android SDK: unzips the AARs' classes, links the
# resources with Debian's aapt, makes the libraries' R classes and checks the checked-in R.java.
set -euo pipefail
shopt -s nullglob
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs serve the tests alone.
  case "$name" in monitor-*|espresso-*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 with the API 29 framework refuses parts of the libraries' resources: copies, mended.
  out="$T/aar-res/$name"
  mkdir -p "$out"
  for d in "$dir"/res/*; do
    [[ $(basename "$d") =~ -v(3[0-9]|[4-9][0-9])(-|$) ]] || cp -r "$d" "$out/"
  done
  res_dirs+=(-S "$out")
done

# <macro> is inlined, <id> written as <item type="id">, format= dropped from android: attrs,
# android:lStar (API 31) left out of declare-styleables, and layouts' forward @id references
# made @+id; percent <dimen>s written as <item type="dimen">.
find "$T/aar-res" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  BEGIN { for (glob "target/aar-res/*/values*/*.xml") { local $/; open my $f, "<", $_; $_ = <$f>;
    $m{$1} = $2 while /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/\@macro\/(\w+)/$m{$1}/g; s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/<id name=/<item type="id" name=/g; s/<dimen name="(\w+)">(\d+%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
  s/<attr format="[^"]*" name="(android:\w+)"/<attr name="$1"/g;
  s/<attr name="(android:\w+)" format="[^"]*"/<attr name="$1"/g;
  s/\s*<attr name="android:lStar"\/>//g;
  s/"\@id\//"\@+id\//g if $ARGV !~ m{/values[^/]*/};'

# The app's resources come first, so they win a conflict.
libs=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -m -J "$T/generated-sources/r" \
  --extra-packages "$libs"
# The checked-in R.java stays the app's only R class.
rm "$T/generated-sources/r/com/bravizo/media/R.java"

# aapt left android:lStar (0x01010647, API 31) out of ColorStateListItem: androidx.core reads it,
# so it goes back in id order, the indices after it shifted.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -pi -e '
  s/^(\s*)(0x010101a5, 0x0101031f, )(0x7f\w+, 0x7f\w+)$/$1${2}0x01010647, $3/;
  s/(ColorStateListItem_alpha) = 2;/$1 = 3;\n        public static final int ColorStateListItem_android_lStar = 2;/;
  s/(ColorStateListItem_lStar) = 3;/$1 = 4;/'

# Every id of the checked-in R.java must stand so in the linked table.
aapt dump resources "$T/resources.ap_" | grep -o 'spec resource [^ ]* [^ ]*:' > "$T/linked-ids.txt"
awk '/static final class/ { t = $5 } /public static int/ { n = $4; v = $6; sub(";", "", v)
  if (t == "style") gsub("_", ".", n); print "spec resource " v " com.bravizo.media:" t "/" n ":" }' \
  src/main/java/com/bravizo/media/R.java > "$T/r-java-ids.txt"
if missing=$(grep -vxF -f "$T/linked-ids.txt" "$T/r-java-ids.txt"); then
  echo "R.java ids not in the linked table:"; echo "$missing"; exit 1
fi
