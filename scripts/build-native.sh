#!/bin/bash
# Builds each C stand-in stubs/native/<name>.c into <outdir>/lib<name>.so, a JNI library on the
# tests' java.library.path. Usage: build-native.sh <basedir> <outdir> <java.home>
set -euo pipefail
base="$1"; out="$2"; jhome="$3"
mkdir -p "$out"
for src in "$base"/stubs/native/*.c; do
    [ -e "$src" ] || continue
    lib="$out/lib$(basename "$src" .c).so"
    if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
        gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$lib" "$src"
    fi
done
