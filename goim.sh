#!/bin/bash
# Starts the application that `mvn install` materialized (net.eltero.goim.product), under Xvfb when
# there is no display. Settings, accounts and the window layout live in $GOIM_DATA (default ~/.goim).
here=$(cd "$(dirname "$0")" && pwd)
arch=$(uname -m); [ "$arch" = aarch64 ] || arch=x86_64
app=$here/net.eltero.goim.product/target/products/net.eltero.goim.product/linux/gtk/$arch/goim
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
  export DISPLAY=:99
  sleep 1
fi
exec java -jar "$app"/plugins/org.eclipse.equinox.launcher_*.jar -consoleLog -data "${GOIM_DATA:-$HOME/.goim}" "$@"
