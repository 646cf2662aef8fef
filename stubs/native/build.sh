#!/usr/bin/env bash
# Builds the plain native stand-ins libmtime.so and libmdm.so (see mtime.c and mdm.c) with the
# machine's gcc, for the machine's own architecture, into the folder given as the argument.
# Usage: bash stubs/native/build.sh OUT_DIR   (JAVA_HOME is taken from javac on the PATH if unset)
set -euo pipefail
if [ $# -ne 1 ]; then
    echo "usage: $0 OUT_DIR" >&2
    exit 2
fi
src=$(cd "$(dirname "$0")" && pwd)
out=$1
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
inc=$JAVA_HOME/include
mkdir -p "$out"
for lib in mtime mdm; do
    gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" -o "$out/lib$lib.so" "$src/$lib.c"
done
