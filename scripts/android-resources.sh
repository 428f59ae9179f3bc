#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars,
# makes R with Debian's aapt from src/main/res and the AARs' res, and puts OpenCV's Linux native
# library for this machine on the test JVM's library path as libopencv_java4.so.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        androidx.test.*) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    unzip -qqo "$aar" classes.jar -d "$t/aar-res/$name"
    # unzip exits 11, with a caution on stderr, when nothing matches: some classes.jar hold only
    # META-INF, most AARs have no res/.
    unzip -qqo "$t/aar-res/$name/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    unzip -qqo "$aar" 'res/*' AndroidManifest.xml -d "$t/aar-res/$name" 2>/dev/null || [ $? -eq 11 ]
    if [ -d "$t/aar-res/$name/res" ]; then
        res_args+=(-S "$t/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app has its own com.priratec.app.Manifest; aapt's copies of Manifest.java would clash.
find "$t/generated-sources/r" -name Manifest.java -delete

case "$(uname -m)" in
    aarch64|arm64) arch=ARMv8 ;;
    *) arch=x86_64 ;;
esac
unzip -qqo -p "$t/natives/openpnp-opencv.jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" > "$t/natives/libopencv_java4.so"
