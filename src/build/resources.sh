#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the support library AARs that Maven
# copied to target/aars, puts their classes on the compile (or test) classpath, and compiles the
# app's resources with theirs into R (target/generated-sources/r) and target/resources.ap_, which
# Robolectric reads through com/android/tools/test_config.properties.
# $1: the framework-res.apk that aapt compiles against.
set -e
cd "$(dirname "$0")/../.."
root=$(pwd)
res="-S src/main/res"
for aar in target/aars/*/*.aar; do
    dir=$aar.d
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$aar")
    classes=target/classes
    case "$aar" in target/aars/test/*) classes=target/test-classes ;; esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$root/$jar" && rm -rf META-INF); fi
    done
    case "$aar" in target/aars/test/*) ;; *) if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi ;; esac
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$1" $res \
    --custom-package com.cybeto.blog \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition \
    -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.cybeto.blog
PROPS
