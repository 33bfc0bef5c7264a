#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} (see pom.xml).
#   main: classes.jar + libs/*.jar -> target/classes; one aapt (v1) run links src/main/res with every
#         AAR's res into target/resources.ap_; the libraries' R classes are compiled into target/classes
#         (the app keeps its hand-written R.java, so aapt's app R is deleted).
#   test: test-only AARs -> target/test-classes, plus Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
mode=$1
t=$PWD/target
unpack() { # aar, class dir
  local d=$t/aars/x/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}
if [ "$mode" = main ]; then
  mkdir -p "$t/classes"
  res=() pkgs=()
  for a in "$t"/aars/main/*.aar; do
    unpack "$a" "$t/classes"
    d=$t/aars/x/$(basename "$a" .aar)
    [ -d "$d/res" ] || continue
    # aapt v1 patches: <id name=".."/> -> <item type="id" .../>; no android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  gen=$t/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -F "$t/resources.ap_" -m -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  rm -f "$gen"/cn/daltelix/hengjian/android/R.java
  # androidx.core still reads the dropped android:lStar index: alias it to its own lStar.
  find "$gen" -name R.java -exec sed -i -E \
    's#^([[:space:]]*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' {} +
  javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$gen" -name R.java)
else
  mkdir -p "$t/test-classes/com/android/tools"
  for a in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
  done
  printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    "android_resource_apk=$t/resources.ap_" "android_custom_package=cn.daltelix.hengjian.android" \
    > "$t/test-classes/com/android/tools/test_config.properties"
fi
