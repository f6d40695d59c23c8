#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the Android libraries of deps.txt, unzips their classes
# into target/classes (test ones into target/test-classes), and compiles src/main/res with the AARs'
# resources by Debian's aapt into target/android/resources.ap_ and the libraries' R classes.
# Arguments: the local repository and whether Maven runs offline.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$1 offline=${2#offline=}
T=target/android
mkdir -p $T target/classes target/test-classes target/generated-sources/r

if [ ! -f $T/fetched ] || [ android/deps.txt -nt $T/fetched ]; then
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' android/deps.txt | while IFS=: read -r g a v type scope; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>"
      echo "<type>${type:-aar}</type><scope>${scope:-compile}</scope>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > $T/pom.xml
  rm -rf $T/libs
  mvn -q -B -f $T/pom.xml -Dmaven.repo.local="$repo" $([ "$offline" = true ] && echo -o) \
    dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory=libs
  touch $T/fetched
fi

# Classes: each jar, and each AAR's classes.jar and libs/*.jar.
unjar() { unzip -qo "$1" -x 'module-info.class' 'META-INF/versions/*' -d "$2" 2>&1 | { grep -v '^caution' || true; }; }
res=() pkgs=()
for scope in compile test; do
  out=target/classes; [ $scope = test ] && out=target/test-classes
  for f in $T/libs/$scope/*; do
    case $f in
      *.jar) unjar "$f" $out ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" $out; done
        if [ $scope = compile ]; then
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
          if [ -d "$d/res" ]; then
            # aapt v1 takes neither <id name=".."/> nor android:lStar (framework-res is API 29).
            find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
              -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$d/res")
          fi
        fi ;;
    esac
  done
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $T/resources.ap_ -m -J target/generated-sources/r --output-text-symbols $T \
  --non-constant-id --extra-packages "$extra"
# The app's R and material3's are checked in, with their ids pinned by res/values/public.xml.
rm -f target/generated-sources/r/ph/prinetix/shipmanpro/R.java target/generated-sources/r/androidx/compose/material3/R.java

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ph.prinetix.shipmanpro
PROPS
