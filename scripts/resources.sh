#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven resolved, runs Debian's aapt over
# src/main/res and the AARs' res, and writes R classes plus Robolectric's test config.
#   $1: framework-res.apk to compile against
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
fw=$1
t=$top/target
gen=$t/generated-sources/aapt
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen"

res_dirs=()
packages=()
IFS=: read -r -a aars < "$t/aars.txt" || true
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  out=$t/aar/$name
  dest=$t/classes
  case "$aar" in */androidx/test/*) dest=$t/test-classes;; esac
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ -d "$out/res" ]; then
      # aapt 1 reads no aapt2-only syntax and no framework attrs past API 29
      rm -rf "$out"/res/*-v3[0-9]* "$out"/res/*-v[4-9][0-9]*
      find "$out/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{(<declare-styleable\b.*?</declare-styleable>)}{ (my $b=$1) =~ s/<attr format="[^"]*" (name="android:)/<attr $1/g; $b =~ s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; $b }gse;
        s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;'
      find "$out/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
    fi
    touch "$out/.done"
  fi
  case "$aar" in */androidx/test/*) continue;; esac
  [ -d "$out/res" ] && res_dirs+=(-S "$out/res")
  pkg=$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -I "$fw" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_dirs[@]}" "${assets[@]}" -J "$gen" -F "$t/resources.ap_" 2>&1 \
  | grep -v 'entryCount' >&2 || true
[ -f "$t/resources.ap_" ]

# The app's R holds every id; each library package gets an R whose inner classes extend it.
app=$gen/com/fenvevia/ckzs/R.java
sed -i 's/public static final class/public static class/' "$app"
inner=$(grep -o 'public static class [a-z_]*' "$app" | awk '{print $4}')
for pkg in com.fenvevia.widget com.fenvevia.viewsup "${packages[@]}"; do
  dir=$gen/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends com.fenvevia.ckzs.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.fenvevia.ckzs
PROPS
