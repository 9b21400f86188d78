#!/usr/bin/env bash
# Makes R.java and target/resources.ap_ with Debian's aapt from src/main/res and the AARs'
# resources, and puts the AARs' classes into target/classes. Run by Maven in generate-sources.
set -euo pipefail
target=target
out=$target/generated-sources/r
rm -rf "$target/aar" "$out"
mkdir -p "$target/aar" "$out" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt 1 and the API 29 framework know nothing of API 31 and up.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#<dimen name=("[^"]*")>([-0-9.]+%)</dimen>#<item type="dimen" format="fraction" name=\1>\2</item>#g' {} +
    res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -J "$out" -F "$target/resources.ap_"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
appR=$out/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$appR"
classes=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$appR")
# Each library's R is a shell whose nested classes inherit the app's ids.
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$package" = "$app" ] && continue
    mkdir -p "$out/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for c in $classes; do echo "    public static final class $c extends $app.R.$c {}"; done
        echo "}"
    } > "$out/${package//.//}/R.java"
done
