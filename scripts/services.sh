#!/usr/bin/env bash
# Installs (apt-get) what is missing and starts, on 127.0.0.1, the outside servers the jobs use.
# Safe to run again: what is installed or running already is left as it is.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
CONFIG_PROPS="$ROOT/src/main/resources/config.properties"
RUN="$ROOT/target/services"
mkdir -p "$RUN"

# Value of a key in config.properties.
prop() { sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$CONFIG_PROPS" | tail -n 1 | tr -d '\r'; }

APT_UPDATED=
need() { # need COMMAND PACKAGE...
	command -v "$1" >/dev/null 2>&1 && return 0
	[ -n "$APT_UPDATED" ] || { apt-get update -q; APT_UPDATED=1; }
	shift
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@"
}

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# --- MariaDB: every database of config.properties, schema from src/main/sql/mariadb ---
need mariadbd mariadb-server mariadb-client
DB_PORT="$(prop mariadb_port)"
if ! listening "$DB_PORT"; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port="$DB_PORT" >"$RUN/mariadb.log" 2>&1 &
	for _ in $(seq 1 60); do listening "$DB_PORT" && break; sleep 1; done
fi
mariadb-admin --protocol=socket -uroot ping >/dev/null
DB_USER="$(prop mariadb_user)"
DB_PWD="$(prop mariadb_password)"
{
	echo "CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PWD';"
	echo "CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PWD';"
	echo "GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'127.0.0.1';"
	echo "GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'localhost';"
	# database names: the db_* names and the databases of the <db>.db_url keys
	{ sed -n 's/^db_[a-z_]*[[:space:]]*=[[:space:]]*//p' "$CONFIG_PROPS" | grep -v '^mariadb$\|^mssql$\|^127\.'; \
	  sed -n 's/^\([A-Za-z0-9_]*\)\.db_url=.*/\1/p' "$CONFIG_PROPS"; } | tr -d '\r' | sort -u |
		while read -r db; do echo "CREATE DATABASE IF NOT EXISTS \`$db\`;"; done
} | mariadb --protocol=socket -uroot
for f in "$ROOT"/src/main/sql/mariadb/*.sql; do
	[ -e "$f" ] && mariadb --protocol=socket -uroot < "$f"
done
echo "MariaDB ready on 127.0.0.1:$DB_PORT"

# --- Subversion: repository of the scheduler scripts (com.fe.svn.SVNSync), svn://127.0.0.1/repo ---
need svnserve subversion
SVN_PARENT="$ROOT/target/svn"
SVN_REPO="$SVN_PARENT/repo"
mkdir -p "$SVN_PARENT"
[ -f "$SVN_REPO/format" ] || svnadmin create "$SVN_REPO"
printf '[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = bldb\n' > "$SVN_REPO/conf/svnserve.conf"
printf '[users]\n%s = %s\n' "$(prop svn_user)" "$(prop svn_pwd)" > "$SVN_REPO/conf/passwd"
listening 3690 || svnserve -d --listen-host 127.0.0.1 --listen-port 3690 -r "$SVN_PARENT" --pid-file "$SVN_PARENT/svnserve.pid"
echo "svnserve ready on 127.0.0.1:3690"

# --- X display :99 with a system tray (Xvfb, trayer): the tray icon of com.fe.p2p.PeerNotificationTray ---
need Xvfb xvfb
need trayer trayer
if ! pgrep -f "^Xvfb :99" >/dev/null; then
	nohup Xvfb :99 -screen 0 400x200x24 -nolisten tcp >"$RUN/xvfb.log" 2>&1 &
	for _ in $(seq 1 30); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.5; done
fi
pgrep -x trayer >/dev/null || { DISPLAY=:99 nohup trayer --edge top --align left --widthtype pixel --width 200 \
	--height 32 >"$RUN/trayer.log" 2>&1 & }
echo "X display :99 with a system tray ready"

# --- Chromium (headless): the casperjs stand-in stubs/bin/casperjs.bat takes screenshots with it ---
need chromium chromium
# --- R: the scheduler's R tasks (JRI in process, Rserve, the Rscript command) ---
need Rscript r-base-core
# JRI (jar and libjri.so, path jri.library.path of pom.xml) and Rserve are no commands: the
# made-up command names make need() install the package when the file is missing
[ -f /usr/lib/R/site-library/rJava/jri/libjri.so ] || need no-such-command r-cran-rjava
[ -f /usr/lib/R/site-library/Rserve/libs/Rserve ] || need no-such-command r-cran-rserve
mkdir -p "$ROOT/$(prop r_script_console_logs)"
RSERVE_PORT="$(prop rserve_port)"
RSERVE_PID="$RUN/Rserve.pid"
if ! listening "$RSERVE_PORT"; then
	# a stale pid file of an Rserve that no longer listens is dropped
	[ -f "$RSERVE_PID" ] && kill -0 "$(cat "$RSERVE_PID")" 2>/dev/null && kill "$(cat "$RSERVE_PID")" 2>/dev/null || true
	rm -f "$RSERVE_PID"
	# "remote disable": Rserve listens on 127.0.0.1 only
	printf 'port %s\nremote disable\npid.file %s\n' "$RSERVE_PORT" "$RSERVE_PID" > "$RUN/Rserve.conf"
	Rscript -e "Rserve::Rserve(args = '--no-save --RS-conf $RUN/Rserve.conf')" >"$RUN/Rserve.log" 2>&1
	for _ in $(seq 1 30); do listening "$RSERVE_PORT" && break; sleep 1; done
fi
listening "$RSERVE_PORT"
echo "Rserve ready on 127.0.0.1:$RSERVE_PORT"

# need_file FILE PACKAGE...: installs the packages when FILE is missing
need_file() { [ -e "$1" ] || need "$@"; }

# --- Mail: SMTPS server on 127.0.0.1:465 for com.fe.email.SendMail (scripts/smtpd.py, aiosmtpd) ---
# Mails are kept under target/services/mail/new. Its certificate is trusted by Java (the system's
# CA store, which Debian's ca-certificates-java copies into Java's cacerts).
need_file /usr/lib/python3/dist-packages/aiosmtpd python3-aiosmtpd
SMTP_DIR="$RUN/smtp"
mkdir -p "$SMTP_DIR" "$RUN/mail/new" "$RUN/mail/cur" "$RUN/mail/tmp"
if ! listening 465; then
	[ -f "$SMTP_DIR/cert.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
		-addext "subjectAltName=IP:127.0.0.1" -keyout "$SMTP_DIR/key.pem" -out "$SMTP_DIR/cert.pem" 2>/dev/null
	nohup /usr/bin/python3 "$ROOT/scripts/smtpd.py" 465 "$SMTP_DIR/cert.pem" "$SMTP_DIR/key.pem" "$RUN/mail" \
		"$(prop smtp.server.user)" "$(prop smtp.server.password)" >"$RUN/smtpd.log" 2>&1 &
	for _ in $(seq 1 30); do listening 465 && break; sleep 0.5; done
fi
# trust the certificate the running server shows
openssl s_client -connect 127.0.0.1:465 </dev/null 2>/dev/null | openssl x509 > "$SMTP_DIR/served.pem"
if ! cmp -s "$SMTP_DIR/served.pem" /usr/local/share/ca-certificates/bldb-smtp.crt; then
	cp "$SMTP_DIR/served.pem" /usr/local/share/ca-certificates/bldb-smtp.crt
	# --fresh: a certificate replaced under the same name reaches Java's cacerts too
	update-ca-certificates --fresh >/dev/null 2>&1
fi
echo "SMTPS ready on 127.0.0.1:465"

# --- Wiki: MediaWiki from Debian under php -S on 127.0.0.1:wiki_port (wiki_url), tables in MariaDB
# (db_wiki); user wiki_user with a type-B password hash (com.fe.auth.ValidateWikiPass) and the
# pages of scripts/wiki/*.wiki ---
MW=/usr/share/mediawiki
need_file "$MW/maintenance/install.php" mediawiki php-cli php-mysql
WIKI_DB="$(prop db_wiki)"
WIKI_PORT="$(prop wiki_port)"
WIKI_DIR="$RUN/wiki"
mkdir -p "$WIKI_DIR/doc"
if [ ! -f /etc/mediawiki/LocalSettings.php ] || \
	! mariadb --protocol=socket -uroot -N -e "SHOW TABLES FROM \`$WIKI_DB\` LIKE 'user'" | grep -q .; then
	# install.php wants the database without the wiki's tables
	mariadb --protocol=socket -uroot -e "DROP DATABASE IF EXISTS \`$WIKI_DB\`; CREATE DATABASE \`$WIKI_DB\`;"
	# nor the LocalSettings.php of an earlier install (its database may have been dropped)
	rm -f "$WIKI_DIR/LocalSettings.php" /etc/mediawiki/LocalSettings.php
	php "$MW/maintenance/install.php" --dbtype=mysql --dbserver="127.0.0.1:$DB_PORT" --dbname="$WIKI_DB" \
		--dbuser="$DB_USER" --dbpass="$DB_PWD" --server="http://127.0.0.1:$WIKI_PORT" --scriptpath=/wiki \
		--lang=en --pass="$(prop wiki_password)" --confpath="$WIKI_DIR" "bldb wiki" "$(prop wiki_user)" >"$WIKI_DIR/install.log"
	printf '%s\n' '$wgPasswordDefault = "B";' '$wgArticlePath = "/wiki/$1";' >> "$WIKI_DIR/LocalSettings.php"
	cp "$WIKI_DIR/LocalSettings.php" /etc/mediawiki/LocalSettings.php
fi
php "$MW/maintenance/changePassword.php" --user="$(prop wiki_user)" --password="$(prop wiki_password)" >/dev/null
for page in "$ROOT"/scripts/wiki/*.wiki; do
	php "$MW/maintenance/edit.php" --user="$(prop wiki_user)" --summary="scripts/services.sh" \
		"$(basename "$page" .wiki)" < "$page" >/dev/null
done
ln -sfn /var/lib/mediawiki "$WIKI_DIR/doc/wiki"
listening "$WIKI_PORT" || { nohup php -S "127.0.0.1:$WIKI_PORT" -t "$WIKI_DIR/doc" >"$WIKI_DIR/php.log" 2>&1 &
	for _ in $(seq 1 30); do listening "$WIKI_PORT" && break; sleep 0.5; done; }
echo "Wiki ready at $(prop wiki_url)"
# --- Samba: the share of the Reuters download files (com.fe.rhino.RtrsDownload), smb://127.0.0.1/rtrs ---
# smbd with its own configuration and state under target/services/smb; SMB1 (NT1) is enabled,
# since jcifs 1.3 speaks only SMB1. Guests may write; files are written as the user of this script.
need smbd samba
RTRS="$ROOT/target/rtrs"
SMB="$RUN/smb"
mkdir -p "$RTRS/request" "$RTRS/response" "$RTRS/status" "$SMB"
cat > "$SMB/smb.conf" <<SMBCONF
[global]
	server role = standalone server
	interfaces = 127.0.0.1
	bind interfaces only = yes
	smb ports = 445
	disable netbios = yes
	server min protocol = NT1
	ntlm auth = yes
	map to guest = Bad User
	load printers = no
	printcap name = /dev/null
	pid directory = $SMB
	lock directory = $SMB
	state directory = $SMB
	cache directory = $SMB
	private dir = $SMB
	ncalrpc dir = $SMB/ncalrpc
	log file = $SMB/smbd.log
[rtrs]
	path = $RTRS
	guest ok = yes
	read only = no
	force user = $(id -un)
SMBCONF
listening 445 || smbd -D -s "$SMB/smb.conf"
for _ in $(seq 1 30); do listening 445 && break; sleep 1; done
listening 445
echo "Samba ready on 127.0.0.1:445 (share rtrs)"

# --- Reuters add-in stand-in (stubs/reuters/XLAddin.java): answers the request files of the share ---
ADDIN_PID="$RUN/rtrs-addin.pid"
if ! { [ -f "$ADDIN_PID" ] && kill -0 "$(cat "$ADDIN_PID")" 2>/dev/null; }; then
	nohup java "$ROOT/stubs/reuters/XLAddin.java" "$RTRS/request" "$RTRS/response" "$RTRS/status" \
		"$ROOT/data/rtrs-sample.csv" </dev/null >"$RUN/rtrs-addin.log" 2>&1 &
	echo $! > "$ADDIN_PID"
fi
echo "Reuters add-in stand-in running (pid $(cat "$ADDIN_PID"))"
