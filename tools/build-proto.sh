#!/usr/bin/env bash
# Compiles src/main/proto/*.proto into target/generated-sources/proto with protoc 3.10.0 (the
# version of protobuf-java in the pom), taken from Maven Central through the local repository.
set -euo pipefail
cd "$(dirname "$0")/.."
case "$(uname -m)" in
  aarch64|arm64) classifier=linux-aarch_64 ;;
  x86_64|amd64) classifier=linux-x86_64 ;;
  *) echo "build-proto.sh: no protoc for $(uname -m)" >&2; exit 1 ;;
esac
repo=${MAVEN_REPO:-$HOME/.m2/repository}
exe=$repo/com/google/protobuf/protoc/3.10.0/protoc-3.10.0-$classifier.exe
if [ ! -f "$exe" ]; then
  mvn -q dependency:get -Dartifact=com.google.protobuf:protoc:3.10.0:exe:$classifier
fi
protoc=target/protoc/protoc
mkdir -p target/protoc target/generated-sources/proto
cp "$exe" "$protoc" && chmod +x "$protoc"
"$protoc" --proto_path=src/main/proto --java_out=target/generated-sources/proto src/main/proto/*.proto
