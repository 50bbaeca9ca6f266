#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin after the aars are copied): each aar is unpacked,
# aapt makes R for the app and for every library package plus the binary resource table,
# each aar's classes go into the output folders, and Robolectric's test_config.properties is written.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf $t/aar $t/aar-res $t/generated-sources/r; mkdir -p $t/aar
for f in $t/aar-files/*.aar; do unzip -qo "$f" -d $t/aar/$(basename "$f" .aar); done
mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
args=(); pkgs=()
for d in $t/aar/*/; do
  name=$(basename "$d")
  out=$t/classes
  case "$name" in androidx.test.*) out=$t/test-classes ;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = $t/test-classes ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res $t/aar-res/$name
    # aapt v1 rejects three forms newer aars hold; mend the copy.
    find $t/aar-res/$name -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find $t/aar-res/$name -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    args+=(-S $t/aar-res/$name)
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.ralbetro.creator | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.ralbetro.creator
PROPS
