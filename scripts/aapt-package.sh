#!/bin/sh
# Compile src/main/res + src/main/AndroidManifest.xml with Debian's aapt into <build dir>/app.ap_,
# the binary resources Robolectric loads (see src/test/config/com/android/tools/test_config.properties).
# aapt's own R.java goes to <build dir>/aapt-gen and is NOT compiled: it is only
# compared with the committed R.java, so a public.xml / R.java mismatch fails the build.
# Usage: scripts/aapt-package.sh <project dir> <build dir> <committed R.java>
set -e
BASEDIR="${1:-.}"
OUT="${2:-$BASEDIR/target}"
RJAVA="$3"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
    echo "aapt or $FRAMEWORK missing: installing Debian packages aapt android-framework-res"
    SUDO=""
    [ "$(id -u)" -ne 0 ] && SUDO=sudo
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res
fi

rm -rf "$OUT/aapt-gen"
mkdir -p "$OUT/aapt-gen"
aapt package -f \
    -M "$BASEDIR/src/main/AndroidManifest.xml" \
    -S "$BASEDIR/src/main/res" \
    -I "$FRAMEWORK" \
    -J "$OUT/aapt-gen" \
    -F "$OUT/app.ap_"
echo "aapt: wrote $OUT/app.ap_"

# "type.name 0xid" lines of an R.java, sorted
ids() {
    tr -d ' \t\r' < "$1" | awk -F'[=;]' '
        /^publicstaticfinalclass/ { c = $0; sub(/^publicstaticfinalclass/, "", c); sub(/\{.*/, "", c); next }
        /^publicstaticfinalint[^\[]/ { n = $1; sub(/^publicstaticfinalint/, "", n); print c "." n " " tolower($2) }' | sort
}
if [ -n "$RJAVA" ]; then
    GEN=$(find "$OUT/aapt-gen" -name R.java | head -n 1)
    ids "$GEN" > "$OUT/aapt-gen/ids.generated"
    ids "$RJAVA" > "$OUT/aapt-gen/ids.committed"
    join "$OUT/aapt-gen/ids.generated" "$OUT/aapt-gen/ids.committed" | awk '$2 != $3' > "$OUT/aapt-gen/ids.conflicts"
    join -v 1 "$OUT/aapt-gen/ids.generated" "$OUT/aapt-gen/ids.committed" > "$OUT/aapt-gen/ids.missing"
    if [ -s "$OUT/aapt-gen/ids.missing" ]; then
        echo "aapt: WARNING resources not in $RJAVA (add them to public.xml and R.java):"
        sed 's/^/  /' "$OUT/aapt-gen/ids.missing"
    fi
    if [ -s "$OUT/aapt-gen/ids.conflicts" ]; then
        echo "aapt: ERROR ids differ (name aapt committed); pin them in res/values/public.xml:"
        sed 's/^/  /' "$OUT/aapt-gen/ids.conflicts"
        exit 1
    fi
    echo "aapt: $(wc -l < "$OUT/aapt-gen/ids.generated") resource ids match $RJAVA"
fi
