#!/bin/sh
# Installs Capacitor, unpacks the AARs, builds target/app.apk and target/gen (sources, R).
set -e
npm ci
C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/gen
cp -r src/main/java/. $C/java/. target/gen
S="-S $C/res" P=
for a in target/dependency/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] && S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
sed -i 's/<id name=/<item type="id" name=/' target/dependency/*/res/values/values.xml
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml $S -A src/main/assets -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
