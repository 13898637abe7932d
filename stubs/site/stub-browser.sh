#!/bin/sh
# STAND-IN web browser for trying the desktop sign-in where no browser is installed (registered by
# with-stub-browser.sh). Given the URL Desktop.browse opens, it fetches it with curl; on the site
# stand-in's auth.html it fills the one-field login form with $VJ_STUB_USER (default "tester") and
# follows the redirect to the program's callback. Loopback URLs only; what it did goes to stderr.
url="$1"
loopback() {
  case "$1" in http://127.0.0.1:*|http://localhost:*) return 0 ;; esac
  echo "stub-browser: not a loopback URL: $1" >&2
  return 1
}
loopback "$url" || exit 1
case "$url" in
  */auth.html*)
    page=$(curl -fsS --max-time 10 "$url") || exit 1
    cb=$(printf '%s' "$page" | sed -n 's/.*name="callback" value="\([^"]*\)".*/\1/p' | sed 's/&amp;/\&/g')
    loopback "$cb" || exit 1
    curl -fsS --max-time 10 -L --max-redirs 1 -o /dev/null --data-urlencode "username=${VJ_STUB_USER:-tester}" \
      --data-urlencode "callback=$cb" "${url%%\?*}" || exit 1
    echo "stub-browser: signed in as ${VJ_STUB_USER:-tester} at $url" >&2 ;;
  *) curl -fsS --max-time 10 "$url" >&2 ;;
esac
