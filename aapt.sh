# Makes R (the app's, com.cocos.lib's and each AAR's) and target/app.ap_ with Debian's aapt;
# puts the AARs' classes into target/classes. Run by the pom in generate-sources.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && command -v aapt unzip >/dev/null ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
cd target
S= P=com.cocos.lib
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    # aapt 1 knows no <id> tag
    find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id /<item type="id" /' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -A ../src/main/assets -I $FW --extra-packages $P -J generated-sources/r -F app.ap_
