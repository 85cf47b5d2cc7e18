# $1: ':'-joined .aar files (dependency:build-classpath). Unzips their classes, makes R + resources.ap_ with aapt.
set -e
mkdir -p target/aar target/classes target/r
S= P=
for a in ${1//:/ }; do
  d=target/aar/$((++n))
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d target/classes; done
  [ -d $d/res ] || continue
  p=$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-); P=$P:$p
  [[ $p == androidx.* ]] || S="$S -S $d/res" # androidx res duplicate android.support res with clashing attr formats
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J target/r -F target/res.ap_
javac -d target/classes $(find target/r -name R.java)
