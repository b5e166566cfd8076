#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res to
# aapt, which makes the R classes (target/r) and the resource table target/res.ap_ that Robolectric reads.
set -e
cap=$1
mkdir -p target/classes target/r target/assets
cp -r src/main/assets/. $cap/assets/. target/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d target/classes; done
  [ -f $d/res/values/values.xml ] && sed -i -E \
    's/<id name=/<item type="id" name=/g; s/name="android:lStar"/format="float" name="android_lStar"/g' $d/res/values/values.xml
  [ -d $d/res ] && res+=(-S $d/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets -J target/r -F target/res.ap_ \
  --extra-packages $packages
