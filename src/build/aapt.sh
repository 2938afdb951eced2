#!/usr/bin/env bash
# Run by the build in target/: puts each library's classes on the class path (classes/) and
# compiles the app's and the libraries' resources with Debian's aapt into res.apk and r/**/R.java.
set -e
rm -rf aar r && mkdir -p aar r classes
pkgs=() res=()
for f in libs/*; do
  n=$(basename "$f")
  case $n in
    *.jar) unzip -qo "$f" -d classes -x 'META-INF/versions/*' module-info.class ;;
    *.aar)
      d=aar/${n%.aar}
      unzip -qo "$f" -d "$d"
      [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/versions/*' module-info.class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
      if [ -d "$d/res" ]; then
        # aapt knows API 29: drop newer qualified folders but layouts (Glance's use no newer
        # attributes and its classes name them), aapt2-only syntax and newer attributes
        find "$d/res" -maxdepth 1 -type d ! -name 'layout-*' -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
      fi ;;
  esac
done
aapt package -f -m -J r --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk
# The app's own R.java lives in src/main/java with its pinned ids.
rm r/com/example/gowidget/R.java
