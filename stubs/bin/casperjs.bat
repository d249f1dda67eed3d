#!/usr/bin/env bash
# Stand-in for casperjs (casperjs.bat), which no package serves here: TestRun.temp_screencapture
# runs "casperjs.bat SCRIPT --filename=FILE --group=GROUPS --url=URL". This saves a screenshot of
# URL as FILE.png with Debian's Chromium (headless) and prints the file it wrote; the casperjs
# script SCRIPT and the groups are only echoed. Put it on the PATH: export PATH="$PWD/stubs/bin:$PATH"
set -eu
script="${1:-}"; [ $# -gt 0 ] && shift
filename=""; group=""; url=""
for a in "$@"; do
	case "$a" in
		--filename=*) filename="${a#--filename=}" ;;
		--group=*) group="${a#--group=}" ;;
		--url=*) url="${a#--url=}" ;;
	esac
done
if [ -z "$filename" ] || [ -z "$url" ]; then
	echo "usage: casperjs.bat SCRIPT --filename=FILE [--group=GROUPS] --url=URL" >&2
	exit 2
fi
mkdir -p "$(dirname "$filename")"
out="$(cd "$(dirname "$filename")" && pwd)/$(basename "$filename").png"
echo "script: $script group: $group url: $url"
chromium --headless --no-sandbox --disable-gpu --window-size=1280,1024 --screenshot="$out" "$url" >/dev/null 2>&1
[ -s "$out" ] || { echo "no screenshot saved" >&2; exit 1; }
echo "saved: $out"
