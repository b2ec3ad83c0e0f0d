#!/usr/bin/env bash
# aar-prep.sh — make Android AAR libraries usable from a plain Maven build.
#
# Maven puts no AAR on a class path, and many androidx POMs name AARs with
# type jar.  This script (run by exec-maven-plugin in the `initialize` phase,
# or by hand before mvn) does, for every AAR in the project's dependency graph:
#   1. serves its classes.jar (+ libs/*.jar) as <artifactId>-<version>.jar from
#      a file repository, build/android/repo, that pom.xml declares; so the
#      AAR's classes land on the compile and test class paths like any jar;
#   2. unpacks res/ and AndroidManifest.xml, and runs Debian's aapt over the
#      app's res/ plus every library's res/ to produce R.java for the app and
#      for every library package (build/android/gen) and a resource table
#      (build/android/resources.ap_) that Robolectric loads;
#   3. writes com/android/tools/test_config.properties for Robolectric.
# It skips all work when nothing it reads has changed (stamp file).
#
# usage: tools/aar-prep.sh [app-dir (default: the project root)] [maven-local-repository] [maven-home]
set -euo pipefail

ROOT="$(cd "${1:-$(dirname "${BASH_SOURCE[0]}")/..}" && pwd)"
OUT="$ROOT/build/android"
LOCAL_REPO="${2:-${MAVEN_LOCAL_REPO:-$HOME/.m2/repository}}"
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
APP_PACKAGE="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)"
APP_RES="$ROOT/src/main/res"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
MVN_BIN=mvn
if [ -n "${3:-}" ] && [ -x "$3/bin/mvn" ]; then MVN_BIN="$3/bin/mvn"; fi
MVN=("$MVN_BIN" -B -Dstyle.color=never -Dmaven.repo.local="$LOCAL_REPO")
run_mvn() {  # quiet unless it fails
  "${MVN[@]}" "$@" > "$OUT/mvn.log" 2>&1 || { cat "$OUT/mvn.log" >&2; echo "[aar-prep] ERROR: mvn $*" >&2; exit 1; }
}

log() { echo "[aar-prep] $*"; }

# --- system tools: Debian's aapt and the framework resources it links against
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    log "installing aapt and android-framework-res with apt-get"
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >/dev/null
  else
    echo "[aar-prep] ERROR: need 'aapt' and $FRAMEWORK_RES: apt-get install aapt android-framework-res" >&2
    exit 1
  fi
fi

# --- up to date?
stamp_input() {
  cat "$ROOT/pom.xml" "${BASH_SOURCE[0]}" "$MANIFEST"
  echo "$LOCAL_REPO"
  (cd "$ROOT" && find src/main/res -type f | LC_ALL=C sort | xargs -r sha1sum)
}
STAMP="$(stamp_input | sha1sum | cut -d' ' -f1)"
if [ -f "$OUT/.stamp" ] && [ "$(cat "$OUT/.stamp")" = "$STAMP" ] \
   && [ -f "$OUT/resources.ap_" ] && [ -d "$OUT/repo" ]; then
  log "up to date"
  exit 0
fi
rm -rf "$OUT"
mkdir -p "$OUT/repo" "$OUT/aars" "$OUT/gen" "$OUT/test-config/com/android/tools"

# --- 1. the dependency graph, without downloading artifacts (jar-typed AARs would fail)
run_mvn -f "$ROOT/pom.xml" "$DEP_PLUGIN:collect" -DoutputFile="$OUT/collect.txt"
# lines: "   g:a:type[:classifier]:version:scope[ (optional)]"
grep -E '^\s+[^ :]+:[^ :]+:' "$OUT/collect.txt" | sed -e 's/^ *//' -e 's/ .*//' \
  | awk -F: '{ if (NF==6) print $1":"$2":"$3":"$5; else print $1":"$2":"$3":"$4 }' \
  | LC_ALL=C sort -u > "$OUT/nodes.txt"          # g:a:type:version

# which of them are AARs (by the packaging in their POM)
: > "$OUT/aar-gav.txt"
cut -d: -f1,2,4 "$OUT/nodes.txt" | LC_ALL=C sort -u | while IFS=: read -r g a v; do
  pom="$LOCAL_REPO/${g//.//}/$a/$v/$a-$v.pom"
  if [ -f "$pom" ] && grep -q '<packaging>aar</packaging>' "$pom"; then echo "$g:$a:$v"; fi
done > "$OUT/aar-gav.txt"
log "$(wc -l < "$OUT/aar-gav.txt") AARs in the dependency graph"

# --- 2. fetch the .aar files (one Maven call, no transitive resolution)
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.aar-prep</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$OUT/aar-gav.txt"
  echo '</dependencies></project>'
} > "$OUT/fetch-pom.xml"
run_mvn -f "$OUT/fetch-pom.xml" "$DEP_PLUGIN:resolve"

# --- 3. explode; serve classes as jars
: > "$OUT/res-libs.txt"
: > "$OUT/class-aars.txt"
while IFS=: read -r g a v; do
  aar="$LOCAL_REPO/${g//.//}/$a/$v/$a-$v.aar"
  dir="$OUT/aars/$g/$a"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  jars=()
  if [ -f "$dir/classes.jar" ] && grep -q '\.class$' < <(unzip -Z1 "$dir/classes.jar"); then jars+=("$dir/classes.jar"); fi
  if [ -d "$dir/libs" ]; then while IFS= read -r j; do jars+=("$j"); done < <(find "$dir/libs" -name '*.jar' | LC_ALL=C sort); fi
  if [ "${#jars[@]}" -gt 0 ]; then
    dest="$OUT/repo/${g//.//}/$a/$v"
    mkdir -p "$dest"
    if [ "${#jars[@]}" -eq 1 ]; then
      cp "${jars[0]}" "$dest/$a-$v.jar"
    else  # merge classes.jar and libs/*.jar into one jar
      tmp="$(mktemp -d)"
      for j in "${jars[@]}"; do (cd "$tmp" && unzip -q -o "$j"); done
      rm -rf "$tmp/META-INF/MANIFEST.MF"
      (cd "$tmp" && jar cf "$dest/$a-$v.jar" .)
      rm -rf "$tmp"
    fi
    sha1sum "$dest/$a-$v.jar" | cut -d' ' -f1 > "$dest/$a-$v.jar.sha1"
    echo "$g:$a:$v" >> "$OUT/class-aars.txt"
  else
    # no classes (a KMP root, or e.g. room-ktx 2.8 whose code moved into room-runtime):
    # an empty jar, so that POMs naming it with type jar still resolve
    dest="$OUT/repo/${g//.//}/$a/$v"
    mkdir -p "$dest" "$OUT/empty"
    (cd "$OUT/empty" && jar cf "$dest/$a-$v.jar" .)
    sha1sum "$dest/$a-$v.jar" | cut -d' ' -f1 > "$dest/$a-$v.jar.sha1"
  fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    echo "$g:$a:$v:$pkg" >> "$OUT/res-libs.txt"
  fi
done < "$OUT/aar-gav.txt"

# every AAR with classes must be reachable through a jar-typed edge, else its
# classes are missing from the class path: name it in pom.xml then.
missing=0
while IFS=: read -r g a v; do
  if ! grep -q "^$g:$a:jar:" "$OUT/nodes.txt"; then
    echo "[aar-prep] ERROR: $g:$a:$v is reached only as type aar: add <dependency> $g:$a </dependency> (no type) to pom.xml" >&2
    missing=1
  fi
done < "$OUT/class-aars.txt"
[ "$missing" = 0 ] || exit 1

# --- 4. resources: fix what aapt 10 (API 29 framework) cannot compile
# android:lStar (API 31) is declared in androidx.core's ColorStateListItem styleable.
find "$OUT/aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r grep -l 'android:lStar' | while IFS= read -r f; do
  sed -i -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's/ android:lStar="[^"]*"//g' "$f"
done

# aapt 1 knows no <id name="x"/> shorthand (aapt2 does): write <item type="id" name="x"/>.
find "$OUT/aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r grep -l '<id ' | while IFS= read -r f; do
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done

# --- 5. aapt: R.java for the app and every library package + resources.ap_
res_args=(-S "$APP_RES")
extra=()
while IFS=: read -r g a v pkg; do
  res_args+=(-S "$OUT/aars/$g/$a/res")
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && extra+=("$pkg")
done < "$OUT/res-libs.txt"
extra_csv="$(printf '%s\n' "${extra[@]}" | LC_ALL=C sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK_RES" \
  -J "$OUT/gen" --extra-packages "$extra_csv" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }
log "aapt: R.java for $APP_PACKAGE and $(echo "$extra_csv" | tr ':' '\n' | wc -l) library packages"

# symbols that a library's R.txt promises but our R.java lacks (library code that
# reads such a field would fail with NoSuchFieldError): report them
: > "$OUT/missing-r-symbols.txt"
while IFS=: read -r g a v pkg; do
  rtxt="$OUT/aars/$g/$a/R.txt"; rjava="$OUT/gen/${pkg//.//}/R.java"
  [ -f "$rtxt" ] && [ -f "$rjava" ] || continue
  comm -23 <(awk '{print $2" "$3}' "$rtxt" | LC_ALL=C sort -u) \
           <(awk 'match($0,/static final class [A-Za-z_]+/){c=substr($0,RSTART+19,RLENGTH-19)}
                  match($0,/static (final )?int(\[\])? [A-Za-z0-9_]+/){n=substr($0,RSTART,RLENGTH); sub(/.* /,"",n); print c" "n}' "$rjava" | LC_ALL=C sort -u) \
    | sed "s|^|$pkg: |" >> "$OUT/missing-r-symbols.txt"
done < "$OUT/res-libs.txt"
# Put back a styleable index for an android: attr that we had to drop (android:lStar):
# its id comes from the library's R.txt; insert it into the int[] in every R.java that
# has that styleable, renumber the index fields, and add the missing one.
patch_styleable() {  # file styleable field id(0x########)
  awk -v S="$2" -v F="$3" -v ID="$4" '
    function hx(s) { s = tolower(s); sub(/^0x/, "", s); while (length(s) < 8) s = "0" s; return "0x" s }
    NR == FNR {
      if ($0 ~ ("int\\[\\] " S " = \\{")) { inarr = 1; next }
      if (inarr) { if ($0 ~ /\};/) { inarr = 0; next }
                   for (i = 1; i <= NF; i++) { t = $i; gsub(/[ ,]/, "", t); if (t ~ /^0x/) old[n++] = hx(t) } }
      next
    }
    FNR == 1 {
      m = 0; added = 0; id = hx(ID)
      for (i = 0; i < n; i++) { if (!added && id < old[i]) { nw[m++] = id; added = 1 } nw[m++] = old[i] }
      if (!added) nw[m++] = id
      for (i = 0; i < m; i++) pos[nw[i]] = i
    }
    $0 ~ ("int\\[\\] " S " = \\{") { print; inarr = 1
      line = "            "; for (i = 0; i < m; i++) line = line nw[i] (i < m - 1 ? ", " : ""); print line; next }
    inarr { if ($0 ~ /\};/) { inarr = 0; print; print "        public static final int " F " = " pos[id] ";" } next }
    match($0, "int " S "_[A-Za-z0-9_]+ = [0-9]+;") {
      k = $0; sub(/.*= /, "", k); sub(/;.*/, "", k)
      sub("= [0-9]+;", "= " pos[old[k + 0]] ";"); print; next }
    { print }
  ' "$1" "$1" > "$1.tmp" && mv "$1.tmp" "$1"
}
while IFS= read -r line; do   # "pkg: styleable Name_android_attr"
  pkg="${line%%:*}"; sym="${line##* }"; type="$(echo "$line" | awk '{print $2}')"
  [ "$type" = styleable ] && [[ "$sym" == *_android_* ]] || continue
  styleable="${sym%%_android_*}"
  lib="$(awk -F: -v p="$pkg" '$4 == p {print $1"/"$2; exit}' "$OUT/res-libs.txt")"
  rtxt="$OUT/aars/$lib/R.txt"
  idx="$(awk -v s="$sym" '$2 == "styleable" && $3 == s {print $4}' "$rtxt")"
  id="$(awk -v s="$styleable" -v i="$idx" '$1 == "int[]" && $3 == s { gsub(/[{},]/, " "); split($0, a, " "); print a[4 + i] }' "$rtxt")"
  [ -n "$id" ] || continue
  grep -rl --include=R.java "int\[\] $styleable = {" "$OUT/gen" | while IFS= read -r rj; do
    grep -q "int $sym = " "$rj" || patch_styleable "$rj" "$styleable" "$sym" "$id"
  done
  log "put back $pkg.R.styleable.$sym (attr id $id)"
  sed -i "\|^$pkg: styleable $sym\$|d" "$OUT/missing-r-symbols.txt"
done < <(cat "$OUT/missing-r-symbols.txt")

if [ -s "$OUT/missing-r-symbols.txt" ]; then
  log "WARNING: $(wc -l < "$OUT/missing-r-symbols.txt") library R symbols not generated (see $OUT/missing-r-symbols.txt):"
  head -5 "$OUT/missing-r-symbols.txt" | sed 's/^/[aar-prep]   /'
fi

# --- 6. what Robolectric reads (org.robolectric.internal.DefaultManifestFactory)
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

echo "$STAMP" > "$OUT/.stamp"
log "done"
