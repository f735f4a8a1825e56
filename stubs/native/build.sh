#!/usr/bin/env bash
# Build step (generate-sources): compiles each stand-in stubs/native/<name>.c into
# target/native/lib<name>.so for this machine (x86_64 or aarch64) with gcc and the JDK's JNI
# headers. Tests and the start load them through -Djava.library.path=target/native.
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
out=$top/target/native
mkdir -p "$out"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$top"/stubs/native/*.c; do
  so=$out/lib$(basename "$c" .c).so
  if [ ! -f "$so" ] || [ "$c" -nt "$so" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
  fi
done
