#!/bin/bash
# Run by Maven: puts the AndroidX libraries of android-libraries.txt on the class path
# (test ones in target/test-classes) and makes their R classes and target/resources.ap_ with aapt.
set -e
T=$PWD/target L=$PWD/target/libs
mkdir -p $L $T/classes $T/test-classes $T/r
X='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
D=$(sed -E "s#^([^:]+):([^:]+):([^:]+):([^:]+).*#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type>$X</dependency>#" android-libraries.txt)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$D</dependencies></project>" >$T/libs.xml
mvn -q -B -f $T/libs.xml dependency:copy-dependencies -DoutputDirectory=$L
S=() P=()
while IFS=: read -r g a v t s; do
  f=$L/$a-$v.$t o=$T/classes
  [ "$s" = test ] && o=$T/test-classes
  if [ $t = jar ]; then unzip -qo $f -d $o; continue; fi
  rm -rf $L/$a && unzip -qo $f -d $L/$a
  [ -f $L/$a/classes.jar ] && unzip -qo $L/$a/classes.jar -d $o
  P+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' $L/$a/AndroidManifest.xml))
  [ -d $L/$a/res ] || continue
  S+=(-S $L/$a/res)
  [ ! -f $L/$a/res/values/values.xml ] || sed -i -E 's/<id name=/<item type="id" name=/g; /"android:lStar"/d' $L/$a/res/values/values.xml
done <android-libraries.txt
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -F $T/resources.ap_ -J $T/r \
  --extra-packages $(IFS=:; echo "${P[*]}")
javac -nowarn -d $T/classes $(find $T/r -name R.java)
