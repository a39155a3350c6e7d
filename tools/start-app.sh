#!/usr/bin/env bash
# Starts the app: the API stand-in, then MainActivity under Robolectric pointed at it (a new user
# signed in); prints the texts on screen and writes the screenshot target/app.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dshot.file="$PWD/target/app.png" 2>&1 |
  sed -n '/^== on screen/,/^== screenshot/p'
