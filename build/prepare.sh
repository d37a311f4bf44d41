#!/bin/bash
# Runs in Maven's generate-sources phase:
# 1. unpacks each AAR that dependency:copy-dependencies put in target/aar (target/aar-test: those only tests use)
#    and adds its classes to target/classes (target/test-classes);
# 2. makes R for the app (fi.selbenix.maggio.library and fi.selbenix.maggio) and every AAR with Debian's aapt,
#    and the resource table that Robolectric reads;
# 3. copies src/main/java, less the files named in build/excluded-sources.txt, into target/app-sources.
set -e
cd "$(dirname "$0")/.."
aar=target/aar; out=target/classes; gen=target/generated-sources/r; src=target/app-sources
rm -rf $out; mkdir -p $out $gen target/test-classes/com/android/tools # each build compiles everything anew
unpack() { # AAR folder, classes folder
  for f in $1/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d $2 -x 'META-INF/*' 2>/dev/null || [ $? = 11 ] # 11: the jar holds nothing but META-INF
    done
  done
}
# Robolectric's own AARs (androidx.test) reach only the test class path, and their resources are not the app's.
for f in $aar/*.aar; do rm -f "$aar-test/${f##*/}"; done
unpack $aar $out; unpack $aar-test target/test-classes

S=(-S src/main/res); X=(fi.selbenix.maggio)
for d in $aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && X+=("$pkg")
done
rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen \
  --custom-package fi.selbenix.maggio.library --extra-packages "$(IFS=:; echo "${X[*]}")" \
  -F target/resources.ap_ --non-constant-id
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=fi.selbenix.maggio.library
P

rm -rf $src; mkdir -p $src
(cd src/main/java && find . -type f | sed 's|^\./||' | sort) \
  | grep -vxF -f <(grep -v '^#' build/excluded-sources.txt | sed '/^$/d'; echo '#') \
  | (cd src/main/java && xargs cp --parents -t "../../../$src")
