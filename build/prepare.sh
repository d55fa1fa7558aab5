#!/usr/bin/env bash
# Run by Maven at generate-sources from the project folder, with the JDK's home as $1.
# Unpacks the AARs that Maven copied into target/, links the manifest, resources and assets with
# aapt into target/resources.ap_ and the R classes, and builds the libbheemasynth stand-in.
set -euo pipefail
jdk=$1
t=target
res=(-S src/main/res)
pkgs=()
for dir in aar test-aar; do
    classes=$t/classes
    [ "$dir" = test-aar ] && classes=$t/test-classes
    mkdir -p "$classes"
    for aar in "$t/$dir"/*.aar; do
        [ -e "$aar" ] || continue
        out=${aar%.aar}
        rm -rf "$out"
        unzip -qo "$aar" -d "$out"
        [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes" -x 'META-INF/*'
        [ "$dir" = aar ] || continue
        [ -d "$out/res" ] && res+=(-S "$out/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    done
done

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p $t/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o $t/native/libbheemasynth.so stubs/bheemasynth.c
