#!/usr/bin/env bash
# Called by the pom (exec-maven-plugin, phase generate-sources) from the project folder, after
# maven-dependency-plugin has copied every AAR into target/aar/ and the
# kotlin-android-extensions jar into target/kae/. It:
#  1. unzips each AAR, and its classes.jar (and libs/*.jar) into target/classes, where kotlinc, javac and
#     surefire all see them;
#  2. turns the decompiled R$<type>.java files (kept under src/main/r-ids/, NOT a source root: a
#     top-level class R$id has the same binary name as the nested class R.id of the generated R)
#     into target/generated-res/values/public.xml (+ ids.xml), so aapt gives those names the same
#     numbers again;
#  3. runs aapt (v1, Debian's `aapt`) over src/main/res + the AARs' res: R.java for the app package,
#     for every AAR package that has resources and for $EXTRA_R_PACKAGES, into
#     target/generated-sources/r, and the resource table target/resources.ap_;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode);
#  5. rewrites the kotlin-android-extensions plugin jar for the unshaded compiler of kotlin-maven-plugin.
set -euo pipefail
T=target

# 0. the sources to compile: src/main/java less the files named in left-out.txt (one path a line,
#    '#' starts a comment), hard-linked into target/src-main, the pom's source folder
rm -rf $T/src-main; mkdir -p $T; cp -al src/main/java $T/src-main
{ grep -v '^[[:space:]]*\(#\|$\)' left-out.txt || true; } | sed 's#^src/main/java/##' | (cd $T/src-main && xargs -r rm -f --)

MANIFEST=src/main/AndroidManifest.xml
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-}          # colon-separated, e.g. com.brarilia.common
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
R_IDS_DIR=${R_IDS_DIR:-src/main/r-ids}                # the decompiled R$<type>.java files, out of javac's way

command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "build-res.sh: needs Debian's packages aapt and android-framework-res" >&2; exit 1; }

unzip_to() { # zip dir: unzip if there is one (fast), else the JDK's jar tool
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" && rm -f "$2/META-INF/MANIFEST.MF"; return; fi
  local zip; zip=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
  (cd "$2" && "${JAVA%java}jar" xf "$zip" && rm -f META-INF/MANIFEST.MF)
}

# 1 + collect the AARs' res folders and packages
mkdir -p $T/classes
RES_ARGS=(); PKGS=()
while IFS= read -r aar; do
  d=${aar%.aar}; m=$d/AndroidManifest.xml
  if [ ! "$d" -nt "$aar" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip_to "$aar" "$d"
    # aapt2-only syntax that aapt 10 rejects: <id name=".."/>, and a format on an android: attr
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # core-splashscreen: attrs of API 31+ that the API-29 framework-res lacks
    case $d in */core-splashscreen-*) rm -rf "$d"/res/values-v31 ;; esac
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" $T/classes; done
  [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)"); fi
done < <(find $T/aar -name '*.aar' | sort)

# 2. public.xml from R$<type>.java: "public static final int NAME = 2131361792;" (or 0x7f0a0000)
GEN=$T/generated-res/values
mkdir -p "$GEN"
[ -d "$R_IDS_DIR" ] || mkdir -p "$R_IDS_DIR"
find "$R_IDS_DIR" -name 'R$*.java' -print0 | xargs -0 -r awk '
  FNR == 1 { type = FILENAME; sub(/.*R\$/, "", type); sub(/\.java$/, "", type) }
  match($0, /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*(0x[0-9a-fA-F]+|[0-9]+)/) {
    s = substr($0, RSTART, RLENGTH); sub(/^int[ \t]+/, "", s)
    name = s; sub(/[ \t]*=.*/, "", name); v = s; sub(/.*=[ \t]*/, "", v)
    v = (v ~ /^0x/) ? tolower(v) : sprintf("0x%08x", v + 0)
    print type, name, v
  }' | sort -u > $T/r-ids.txt
# A name pinned in public.xml must exist, or aapt stops: ids are declared in ids.xml; other types
# are pinned only if some res folder defines them (the others go to target/r-ids-missing.txt).
RES_DIRS=(src/main/res); for ((i = 1; i < ${#RES_ARGS[@]}; i += 2)); do RES_DIRS+=("${RES_ARGS[i]}"); done
{
  find "${RES_DIRS[@]}" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' |
    sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)(\.9)?\.[A-Za-z]+$#\1 \3#'
  find "${RES_DIRS[@]}" -mindepth 2 -maxdepth 2 -path '*/values*' -name '*.xml' -print0 |
    xargs -0 -r grep -ohE '<[a-z-]+ [^>]*name="[^"]+"[^>]*>' |
    awk '{ tag = $0; sub(/^</, "", tag); sub(/ .*/, "", tag)
           name = $0; sub(/.* name="/, "", name); sub(/".*/, "", name)
           if (tag == "item") { if (!match($0, / type="[^"]+"/)) next; tag = substr($0, RSTART + 7, RLENGTH - 8) }
           sub(/^(string|integer)-array$/, "array", tag); print tag, name }'
} | sort -u > $T/res-defined.txt
rm -f $T/r-ids-missing.txt
awk 'NR == FNR { def[$1 " " $2] = 1; next }
     $1 == "styleable" { next }
     $1 == "id" || ($1 " " $2) in def { print "  <public type=\"" $1 "\" name=\"" $2 "\" id=\"" $3 "\"/>"; next }
     { print > "'$T'/r-ids-missing.txt" }' $T/res-defined.txt $T/r-ids.txt > $T/public.lines
touch $T/r-ids-missing.txt
{ echo '<resources>'; cat $T/public.lines; echo '</resources>'; } > "$GEN/public.xml"
{ echo '<resources>'; awk '$1 == "id" { print "  <item type=\"id\" name=\"" $2 "\"/>" }' $T/r-ids.txt; echo '</resources>'; } > "$GEN/ids.xml"

# 3. aapt: the first -S wins over later ones, so the app's res come first
ALL_PKGS=$(IFS=:; echo "${PKGS[*]}${EXTRA_R_PACKAGES:+:$EXTRA_R_PACKAGES}")
mkdir -p $T/generated-sources/r
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S src/main/res -S $T/generated-res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$ALL_PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_

# 4. Robolectric reads this from the test class path
TC=$T/generated-test-resources/com/android/tools
mkdir -p $TC
{ echo "android_merged_manifest=$PWD/$MANIFEST"; echo "android_resource_apk=$PWD/$T/resources.ap_"; } > $TC/test_config.properties

# 5. kotlin-android-extensions for kotlin-maven-plugin
for j in $T/kae/*.jar; do
  case $j in *-unshaded.jar) ;; *) "$JAVA" tools/Unshade.java "$j" "${j%.jar}-unshaded.jar" ;; esac
done
echo "build-res.sh: $(( ${#RES_ARGS[@]} / 2 )) AAR res folders, R for ${#PKGS[@]} AAR packages, $(grep -c '<public ' "$GEN/public.xml") pinned ids, $(wc -l < $T/r-ids-missing.txt) unpinned (not defined)"
