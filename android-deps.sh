#!/bin/sh
# Fetches android-deps.txt (group, version, artifacts; .jar: a plain jar), packages the AARs'
# resources with the app's into target/app.apk and unpacks the classes ("test" ones for the tests).
set -e
repo=$1; a=target/aar; mkdir -p $a target/classes target/test-classes target/gen
if [ ! -f $a/done ]; then
  awk 'BEGIN { print "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>" }
    { for (i = 3; i <= NF; i++) { n = $i; t = sub(/\.jar$/, "", n) ? "jar" : "aar"
      printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, n, $2, t } }
    END { print "</dependencies></project>" }' android-deps.txt > $a/pom.xml
  (cd $a && mvn -q -Dmaven.repo.local=$repo org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.prependGroupId -DoutputDirectory=.)
  for f in $a/*.aar $a/*.jar; do
    case $f in *test*) out=target/test-classes ;; *) out=target/classes ;; esac
    case $f in *.jar) unzip -qo $f -d $out; continue ;; esac
    d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $out
    for j in $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
  done
  sed -i 's/<id name=/<item type="id" name=/g;s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $a/*/res/values/values.xml
  touch $a/done
fi
res=""; pkgs=""
for d in $a/*/; do
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/gen \
  --custom-package androidx.core --extra-packages ${pkgs#:}
javac -nowarn -d target/classes $(find target/gen -name R.java)
