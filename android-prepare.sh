#!/bin/sh
# Run by Maven (maven-antrun-plugin) in generate-sources. Unpacks every resolved AAR,
# puts its classes on the class path (target/classes; androidx.test's on the test class
# path), and has aapt make the R classes and the resource package that Robolectric loads.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
set -- -S src/main/res -S $CAP/res
packages=com.getcapacitor.android
for entry in $(sed -n 's/\\//g; /:aar=/p' $T/artifacts.properties); do
  name=${entry%%=*}; dir=$T/aar/$name
  mkdir -p "$dir"; (cd "$dir" && jar xf "${entry#*=}")
  case $name in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd $out && jar xf "$OLDPWD/$jar" && rm -rf META-INF)
  done
  if [ -s "$dir/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=...> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/android:lStar/android_lStar/g' {} +
    sed -i 's/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$dir"/res/values/values.xml 2>/dev/null || true
    set -- "$@" -S "$dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "$@" \
  -A src/main/assets -A $CAP/assets --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/app.ap_
