#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AndroidX AARs to target/aar: puts each
# AAR's classes in target/classes, and packages the app's resources with the AARs' through
# Debian's aapt, making R for every package and target/resources.ap_ for Robolectric.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
res=(-S src/main/res)
pacchetti=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt with the API 29 framework knows no -v30+ folders, <id> tags or android:lStar.
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
    res+=(-S "$d/res")
  fi
  [ ! -s "$d/R.txt" ] || pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
