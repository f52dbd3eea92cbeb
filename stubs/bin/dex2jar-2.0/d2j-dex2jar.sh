#!/bin/sh
# Stand-in launcher for d2j-dex2jar: hands on to the real dex2jar (de.femtopedia.dex2jar:dex-tools),
# whose jars the build copies into lib/ beside this file.
exec java -cp "$(dirname "$0")/lib/*" com.googlecode.dex2jar.tools.Dex2jarCmd "$@"
