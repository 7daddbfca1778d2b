#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies has put the AARs in target/aar.
# Maven puts no AAR on a class path, so each AAR's classes.jar is unpacked into target/classes.
# Debian's aapt then makes R (the app's, and those that Play services' code reads) and the resource
# package, and Robolectric is told where they are through test_config.properties.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
    unzip -q -o -p "$aar" classes.jar > $t/aar/classes.jar
    unzip -q -o $t/aar/classes.jar -d $t/classes
done
for lib in basement base; do
    unzip -q -o $t/aar/com.google.android.gms.play-services-$lib-*.aar 'res/*' -d $t/aar/$lib
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar/basement/res -S $t/aar/base/res \
    --extra-packages com.google.android.gms.common:com.google.android.gms.base \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=candy.plugin
PROPS
