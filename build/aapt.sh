#!/usr/bin/env bash
# Makes R.java and the binary resources (target/resources.ap_) with Debian's aapt, and puts the
# classes of the androidx aars on the class paths (Maven leaves .aar files off them).
set -euo pipefail
target=$1; framework=$2
gen=$target/generated-sources/r; work=$target/aar-res
rm -rf "$gen" "$work"; mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes"
extra=(); pkgs=()
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$work/$scope/$name
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ $scope = main ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      # aapt1 reads neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31)
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      extra+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${extra[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" --custom-package fi.dallatra.ape \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
# ContextCompat reads ColorStateListItem_android_lStar, dropped above with the attribute
core=$gen/androidx/core/R.java
[ -f "$core" ] && sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' "$core"
exit 0
