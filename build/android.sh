#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars
# (classes of main ones into target/classes, test-only ones into target/test-classes), then runs
# Debian's aapt once over the app's res and every AAR's res: R.java for the app, for package
# network and for each library, and the resource apk that Robolectric reads.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar" "$t/res-lib" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-lib" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
pkgs=network
res=()
for f in "$t"/aars/all/*.aar; do
  n=$(basename "$f" .aar)
  x=$t/aar/$n
  unzip -qo "$f" -d "$x"
  dest=$t/test-classes
  [ -f "$t/aars/main/$n.aar" ] && dest=$t/classes
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    for r in "$x"/res/*; do
      case $(basename "$r") in *-v3[0-9]*|*-v[4-9][0-9]*) continue ;; esac
      mkdir -p "$t/res-lib/$n" && cp -r "$r" "$t/res-lib/$n/"
    done
    if [ -d "$t/res-lib/$n" ]; then
      find "$t/res-lib/$n" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      res+=(-S "$t/res-lib/$n")
    fi
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.apk"
# API 31's android:lStar is unknown to the API-29 framework: give its index the library's own one.
grep -rl 'ColorStateListItem_lStar' "$t/generated-sources/r" | xargs -r sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar *= *([^;]+);)#\1 public static \2int ColorStateListItem_android_lStar=\3;#'
