#!/usr/bin/env bash
# Does the Android build's part that Maven cannot: unpacks the AARs onto the class paths, compiles the
# resources with aapt (making R), builds the stand-in native libraries, and makes what the stub server
# and Robolectric read (key stores, hosts file, test_config.properties). Run by Maven (generate-sources).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

# AARs: classes into target/classes (test-scope ones into target/test-classes), resources to aapt.
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/x"
res_args=()
packages=()
for scope in main test; do
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
        fi
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            # The first commit carries androidx.cardview.R itself; public.xml keeps its ids.
            [ "$package" != androidx.cardview ] && packages+=("$package")
        fi
    done
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Stand-in native libraries.
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for src in "$base"/stubs/native/*.c; do
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$(basename "$src" .c).so" "$src"
done

# The stub server's certificate, and a trust store holding it for the app's https calls.
if [ ! -f "$target/stub-trust.jks" ]; then
    rm -f "$target/stub-server.p12"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$target/stub-server.p12" -storepass changeit -dname CN=assets.example \
        -ext SAN=dns:assets.example,dns:mesh-config.example,dns:contact.example,dns:i.ya-webdesign.com >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore "$target/stub-server.p12" -storepass changeit \
        -file "$target/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -keystore "$target/stub-trust.jks" \
        -storetype JKS -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 assets.example mesh-config.example contact.example i.ya-webdesign.com" > "$target/hosts"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.raldevel.ficto
EOF
