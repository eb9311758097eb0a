#!/usr/bin/env bash
# Builds the resources with Debian's aapt, as the Android SDK would: unpacks each AAR over the
# placeholder that android-maven-plugin puts on the class path, then makes target/resources.apk and
# the libraries' R classes. The app's own R.java is kept by hand (res/values/public.xml pins its ids).
# $1: the AARs' paths, ':'-separated.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=target/unpacked-libs gen=target/generated-sources/r
IFS=: read -ra aars <<< "$1"
res=() pkgs=()
for dir in "$libs"/*/; do
  name=$(basename "$dir"); name=${name#*_}
  unzip -qo "$(printf '%s\n' "${aars[@]}" | grep "/${name%_*}-${name##*_}.aar$")" -d "$dir"
  if [ -d "$dir/res" ]; then
    # aapt 1 is older than the AARs: it wants aapt2's <id> as an item, and lacks API 31's lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F target/resources.apk
rm "$gen/com/dalvatro/sscappstore/R.java"
