#!/usr/bin/env bash
# Starts Debian's smbd for the SMB plugin's tests with the private smb.conf beside this script:
# share "share" = /tmp/mobileprint-smb/share on 127.0.0.1:4450, user mpsmb, password mpsmb-pass.
# Idempotent (the build runs it before the tests); needs root and the package samba.
set -euo pipefail
conf="$(cd "$(dirname "$0")" && pwd)/smb.conf"
dir=/tmp/mobileprint-smb
mkdir -p $dir/share $dir/private $dir/run $dir/lock $dir/state $dir/cache
up() { (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null; }
up && exit 0
# a Samba account needs a Unix account of the same name
id mpsmb >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin mpsmb
printf 'mpsmb-pass\nmpsmb-pass\n' | smbpasswd -c "$conf" -s -a mpsmb >/dev/null
smbd -D -s "$conf"
for i in $(seq 50); do up && exit 0; sleep 0.2; done
echo "smbd did not start; see $dir/smbd.log" >&2
exit 1
