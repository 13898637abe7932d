#!/bin/sh
# Runs a command with stubs/site/stub-browser.sh as the desktop's web browser: Java's
# Desktop.browse goes through GTK/GIO, which opens the default handler of x-scheme-handler/http
# registered here in a temporary XDG data/config directory. Usage: with-stub-browser.sh CMD ARGS...
here=$(cd "$(dirname "$0")" && pwd)
d=$(mktemp -d)
mkdir -p "$d/data/applications" "$d/config"
cat > "$d/data/applications/vj-stub-browser.desktop" <<DESKTOP
[Desktop Entry]
Type=Application
Name=Stub browser
Exec=$here/stub-browser.sh %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;
NoDisplay=true
DESKTOP
printf '[Default Applications]\nx-scheme-handler/http=vj-stub-browser.desktop\nx-scheme-handler/https=vj-stub-browser.desktop\n' \
  > "$d/config/mimeapps.list"
XDG_DATA_HOME="$d/data" XDG_CONFIG_HOME="$d/config" "$@"
rc=$?
rm -rf "$d"
exit $rc
