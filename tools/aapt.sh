#!/usr/bin/env bash
# 1. unzips each AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar) into a folder of its own;
# 2. compiles app + library resources with Debian's aapt (v1) into target/resources.ap_ (read by Robolectric);
# 3. writes R.java for every library package into target/generated-sources/aapt
#    (the app's own R.java is committed, ids pinned by res/values/public.xml: checked here, then the generated one dropped).
# usage: aapt.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1 build=$2 fw=$3
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$build"/aar/main/*.aar "$build"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
    # aapt v1 does not know AAPT2's <id name="x"/> shorthand
    # and Debian's framework-res.apk is API 29: drop the API 31 attribute android:lStar (androidx.core's ColorStateListItem)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
gen=$build/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$extra" -F "$build/resources.ap_"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n1)
app_r="$gen/${app_pkg//.//}/R.java"
committed="$base/src/main/java/${app_pkg//.//}/R.java"
if [ -f "$committed" ]; then
  # the committed R.java writes its ids in decimal; aapt's R.java writes them in hex
  sed -n 's/.*int \([A-Za-z_0-9]*\) *= *\([0-9][0-9]*\);.*/\1 \2/p' "$committed" |
  while read -r name val; do
    hex=$(printf '0x%08x' "$val")
    grep -q "int $name=$hex;" "$app_r" || { echo "committed R.java: $name=$hex but aapt assigned $(grep -o "int $name=0x[0-9a-f]*" "$app_r")" >&2; exit 1; }
  done
  rm -f "$app_r"
fi
echo "aapt: ${#pkgs[@]} AARs, $(( ${#res[@]} / 2 )) res dirs -> $build/resources.ap_"
