#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes where javac and surefire see them, links all
# resources with Debian's aapt (the libraries' R classes, target/app.ap_), tells Robolectric where they
# are, and makes the company server stand-in's self-signed certificate.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d classes
  done
  [ -d $dir/res ] || continue
  grep -rl '<id name=' $dir/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S $dir/res) packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $packages -J r -F app.ap_
rm r/com/norranix/mobile/R.java
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norranix.mobile\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
[ -f company.p12 ] || keytool -genkeypair -alias company -keyalg RSA -validity 3650 -storetype PKCS12 \
  -keystore company.p12 -storepass norranix -dname CN=norranix-office.example -ext san=dns:norranix-office.example
