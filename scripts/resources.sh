#!/bin/bash
# Called by pom.xml (generate-sources): puts the androidx AARs' classes on the class paths and
# packages the resources with Debian's aapt, which also writes the libraries' R classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # $1 the AAR, $2 the classes folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
}
for a in $T/aar-main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do
  if [ ! -f "$T/aar-main/$(basename "$a")" ]; then unpack "$a" $T/test-classes; fi
done

# aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar, which the API 29 framework lacks.
res=(); pkgs=()
for m in $T/aar-main/*.aar; do
  d=$T/aar/$(basename "$m" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's/\s*android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

# The app's R.java is kept as written: its ids must be the ones that aapt packaged.
ids() { awk '/static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
  /static (final )?int [A-Za-z_]+ ?= ?0x/ { gsub(/[;=]/, " "); print t "." $(NF - 1), $NF }' "$1" | sort; }
gen=$T/generated-sources/r/za/co/drarotec/rfshield/R.java
missing=$(comm -23 <(ids src/main/java/za/co/drarotec/rfshield/R.java) <(ids $gen))
if [ -n "$missing" ]; then echo "R.java ids differ from the packaged resources: $missing" >&2; exit 1; fi
rm $gen
