#!/bin/sh
# Builds the native library folder given as $1 (put on java.library.path by the build and the run commands):
# the stand-in for Pathfinder_jni, and FreeImage under the name that System.loadLibrary("FreeImage") looks for.
set -e
mkdir -p "$1"
gcc -shared -fPIC -o "$1/libPathfinder_jni.so" "$(dirname "$0")/Pathfinder_jni.c"
ln -sf "/usr/lib/$(gcc -dumpmachine)/libfreeimage.so.3" "$1/libFreeImage.so"
