#!/bin/sh
# Runs a command with stub-browser.sh as the desktop's web browser, to try the browser sign-in on a
# machine without one. Usage (needs an X display): xvfb-run -a stubs/site/with-stub-browser.sh CMD ARGS...
#
# Java's Desktop.browse (the GTK desktop peer) offers BROWSE only when GIO's VFS knows the "http"
# scheme, i.e. with gvfs. So, once, the gvfs packages are fetched with `apt-get download` and
# unpacked into $VJ_STUB_BROWSER_DIR (default /tmp/vj-stub-browser; nothing is installed system-wide);
# then gvfsd runs on a private D-Bus session (dbus-run-session) with an http mount type, and
# stub-browser.sh is the x-scheme-handler/http in private XDG data/config directories.
here=$(cd "$(dirname "$0")" && pwd)
d=${VJ_STUB_BROWSER_DIR:-/tmp/vj-stub-browser}
R=$d/root
if [ "$1" != --inner ]; then
  if [ ! -x "$R/usr/libexec/gvfsd" ]; then
    mkdir -p "$d/debs" || exit 1
    (cd "$d/debs" && apt-get download gvfs gvfs-daemons gvfs-libs gvfs-common \
        libgcr-base-3-1 libsecret-1-0 libgck-1-0) || { echo "apt-get download failed (run apt-get update first)" >&2; exit 1; }
    for f in "$d"/debs/*.deb; do dpkg -x "$f" "$R" || exit 1; done
  fi
  mkdir -p "$d/mounts" "$d/data/applications" "$d/config"
  printf '[Mount]\nType=http\nExec=/bin/false\nAutoMount=false\nScheme=http\nSchemeAliases=https\n' > "$d/mounts/http.mount"
  printf '[Desktop Entry]\nType=Application\nName=Stub browser\nExec=%s %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\nNoDisplay=true\n' \
    "$here/stub-browser.sh" > "$d/data/applications/vj-stub-browser.desktop"
  printf '[Default Applications]\nx-scheme-handler/http=vj-stub-browser.desktop\nx-scheme-handler/https=vj-stub-browser.desktop\n' \
    > "$d/config/mimeapps.list"
  exec dbus-run-session -- "$0" --inner "$@"
fi
shift
export LD_LIBRARY_PATH="$R/usr/lib/x86_64-linux-gnu/gvfs:$R/usr/lib/x86_64-linux-gnu${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
export GIO_EXTRA_MODULES="$R/usr/lib/x86_64-linux-gnu/gio/modules"
export XDG_DATA_HOME="$d/data" XDG_CONFIG_HOME="$d/config"
GVFS_MOUNTABLE_DIR="$d/mounts" "$R/usr/libexec/gvfsd" --no-fuse &
gvfsd=$!
sleep 1
"$@"
rc=$?
kill $gvfsd 2>/dev/null
exit $rc
