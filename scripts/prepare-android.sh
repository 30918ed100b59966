#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aar into what a plain Java build can use:
# their classes go to target/classes (androidx.test's to target/test-classes), and Debian's aapt
# compiles the app's resources with theirs into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads ids only as <item type="id">. androidx.core names android:lStar (API 31),
    # which API 29's framework-res lacks: its R field gets core's own lStar index below.
    [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' \
      -e '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
  fi
  case ${aar##*/} in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
core_r=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar "$core_r" ||
  sed -i 's/\(public static final int ColorStateListItem_lStar=\)\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\2;/' "$core_r"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.com.evvarix.handerstarbms
PROPS
