#!/usr/bin/env bash
# The start: builds, then boots the app under Robolectric (src/test/java/.../StartMain.java):
# the manifest's Application, then its MAIN/LAUNCHER activity; prints the screen and its texts and
# writes target/start-screenshot.png.
set -euo pipefail
cd "$(dirname "$0")/.."
for f in src/main/java/com/brarilia/passwordmanager/PManagerApplication.kt src/main/java/com/brarilia/passwordmanager/activities/SplashActivity.kt; do
  if grep -qx "$f" left-out.txt; then
    echo "start: $f does not compile yet (it is in left-out.txt), so the app cannot start" >&2; exit 1
  fi
done
mvn -B -q test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@" \
  | grep -E '^(application|launching|showing|text|screenshot): ' || { echo "start: failed; see target/surefire-reports/" >&2; exit 1; }
