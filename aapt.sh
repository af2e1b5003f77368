#!/usr/bin/env bash
# Called by Maven (generate-sources) after copy-dependencies put every AAR in target/aar.
# Puts AAR classes on the class path (target/classes), builds R classes and the resource APK with aapt,
# and writes test_config.properties for Robolectric's binary resources mode.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen-r"
mkdir -p "$T/aar-x" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools"
res=(); declare -A pkgs
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs[$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)]=$d/R.txt
done
# aapt v1 links against API 29 and lacks newer syntax: drop -v30+ folders, rewrite <id name=..> as
# <item type="id">, drop formats on android: attrs, fraction <dimen>s as <item>,
# android:lStar (API 31) as a local attr android_lStar (keeps R.styleable.ColorStateListItem_android_lStar),
# forward @id refs as @+id, expand <macro>s
x=("$T"/aar-x/*/res)
find "${x[@]}" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
find "${x[@]}" -path '*/values*' -name '*.xml' -print0 | xargs -0 perl -pi -e \
  's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
   s#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="$1" type="dimen">$2</item>#g;
   s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
find "${x[@]}" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 perl -pi -e 's#"\@id/#"\@+id/#g'
grep -rhZ '<macro ' "${x[@]}" | perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)</' > "$T/macros.tsv"
grep -rlZ -e '@macro/' -e '<macro ' "${x[@]}" | xargs -0r perl -pi -e \
  'BEGIN { open F, "<", "'"$T"'/macros.tsv"; while (<F>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
   1 while s#\@macro/(\w+)#$m{$1}#g; $_ = "" if /<macro /'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/gen-r" -F "$T/resources.ap_" --output-text-symbols "$T"
# An R class per library package, with the library's own symbols (its R.txt) and the final ids (target/R.txt)
for p in "${!pkgs[@]}"; do
  mkdir -p "$T/gen-r/${p//.//}"
  awk -v pkg="$p" '{ k = $2 " " $3; t = $1; y = $2; n = $3; $1 = $2 = $3 = ""; $0 = substr($0, 4) }
    NR == FNR { v[k] = $0; next }
    !(k in v) { v[k] = (t == "int" ? 0 : $0) }  # only in dropped -v30+ folders, or stale
    y != c { printf "%s    public static final class %s {\n", (c ? "    }\n" : "package " pkg ";\npublic final class R {\n"), y; c = y }
    { printf "        public static final %s %s = %s;\n", t, n, v[k] }
    END { print (c ? "    }\n" : "public final class R {\n") "}" }' \
    "$T/R.txt" "${pkgs[$p]}" > "$T/gen-r/${p//.//}/R.java"
done
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obtetec.recognizer
P
