#!/bin/bash
# Rewrites the compiler excludes in pom.xml: every source file that does not compile
# together with the others and the libraries stays out. Run from the repo root.
set -e
W=$(mktemp -d)
mvn -B -q dependency:build-classpath -Dmdep.outputFile=$W/cp.txt >/dev/null
find src/main/java stubs/src/main/java -name '*.java' | sort > $W/all.txt
cp $W/all.txt $W/cur.txt
while :; do
  rm -rf $W/out; mkdir $W/out
  javac -encoding UTF-8 --release 17 -nowarn -proc:none -Xmaxerrs 100000 -implicit:none -sourcepath $W/none \
    -cp "$(cat $W/cp.txt)" -d $W/out @$W/cur.txt > $W/err.txt 2>&1 || true
  grep -oE '^[^ :]+\.java:[0-9]+: error' $W/err.txt | sed -E 's/:[0-9]+: error//' | sort -u > $W/bad.txt
  [ -s $W/bad.txt ] || break
  grep -vxF -f $W/bad.txt $W/cur.txt > $W/next.txt; mv $W/next.txt $W/cur.txt
done
grep -vxF -f $W/cur.txt $W/all.txt | sed -E 's#^(stubs/)?src/main/java/#x #' \
  | awk '{print "                        <exclude>" $2 "</exclude>"}' | sort -u > $W/ex.txt
awk -v f=$W/ex.txt '/<!-- EXCLUDES -->/{print; while((getline l < f)>0) print l; skip=1; next} /<!-- END EXCLUDES -->/{skip=0} !skip' pom.xml > $W/pom.xml
mv $W/pom.xml pom.xml
echo "compiled: $(wc -l < $W/cur.txt) of $(wc -l < $W/all.txt); excluded: $(wc -l < $W/ex.txt)"
rm -rf $W
