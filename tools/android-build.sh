#!/bin/bash
# Called by Maven (exec-maven-plugin). Usage:
#   android-build.sh res <target-dir> <framework-res.apk>   (generate-sources)
#   android-build.sh tls <target-dir>                       (generate-test-resources)
set -euo pipefail
cmd=$1 T=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)

unjar() {  # extract jar $1 into dir $2, minus META-INF
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then unzip -qo "$1" -x 'META-INF/*' -d "$2"
  else unzip -qo "$1" -d "$2"; fi
}

case $cmd in
res)
  FW=$3
  mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
  S=() PKGS=()
  # main AARs: classes -> target/classes, res -> aapt
  for a in "$T"/aar/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$T/classes"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$T/classes"; fi; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  # test-only AARs (androidx.test:monitor, espresso-idling-resource): classes -> target/test-classes
  for a in "$T"/aar-test/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$T/test-classes"; fi
  done
  extra=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" \
    -I "$FW" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
    -F "$T/resources.ap_"
  ;;
tls)
  D=$T/tls; rm -rf "$D"; mkdir -p "$D"
  keytool -genkeypair -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.payapp.example \
    -ext SAN=dns:www.payapp.example,dns:www.billpay.example 2>/dev/null
  keytool -exportcert -keystore "$D/server.p12" -storepass changeit -alias server \
    -file "$D/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$D/truststore.p12" -storetype PKCS12 \
    -storepass changeit -alias payapp -file "$D/server.crt" 2>/dev/null
  ;;
esac
