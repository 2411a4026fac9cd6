#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their
# classes into target/classes, and compiles src/main/res with every AAR's res/ through Debian's aapt into
# target/resources.ap_ (read by Robolectric), writing the libraries' R classes to target/generated-sources/r.
# The committed R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf aar-unpacked generated-sources/r lstar
mkdir -p aar-unpacked classes generated-sources/r lstar/res/values
recursos=() pacotes=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d classes
  done
  pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt1 reads <item type="id" name="x"/> but not the <id name="x"/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$dir/res")
  fi
done

# Debian's framework-res (API 29) lacks android:lStar (API 31), which androidx.core names: a second include apk
# holds just that attribute at its real id.
cat > lstar/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > lstar/res/values/lstar.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk

aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${recursos[@]}" \
  -I "$framework" -I lstar/lstar.apk -F resources.ap_ -m -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" 2>&1 | { grep -v 'entryCount' || true; }
rm -rf generated-sources/r/br
