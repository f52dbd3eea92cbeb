#!/bin/sh
# Stand-in for the Gradle wrapper of the template app: runs the task named first (processDebugManifest
# or createDebugMainDexClassList) with Gradlew.java beside this file; the -x options are ignored.
exec java "$(dirname "$0")/Gradlew.java" "$@"
