#!/usr/bin/env bash
# Builds target/native/libvault.so, the JNI library com.lanretro.vault.data.Vault loads, from
# src/main/c/vault.c with gcc against the JDK's jni.h and libcrypto (Debian: gcc, libssl-dev).
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libvault.so src/main/c/vault.c -lcrypto
