#!/bin/bash
# Starts/stops the local WebDAV server (Apache httpd + mod_dav, see httpd.conf), loopback only.
# Usage: server/webdav.sh start|stop   Run folder: $WEBDAV_RUN (default /tmp/webdav-plugin-server).
# Each start lays an empty share with a few files; makes the certificates and client.p12 anew.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=${WEBDAV_RUN:-/tmp/webdav-plugin-server}
stop() { [ -f "$run/httpd.pid" ] && kill "$(cat "$run/httpd.pid")" 2>/dev/null; rm -f "$run/httpd.pid"; sleep 1; }
case "$1" in
stop) stop; exit 0 ;;
start) ;;
*) echo "usage: $0 start|stop"; exit 2 ;;
esac
stop || true
rm -rf "$run"; mkdir -p "$run/share/folder one" "$run/share/empty"
user=$(id -un); group=$(id -gn)
[ "$user" = root ] && user=www-data && group=www-data
cd "$run"
printf 'Hello WebDAV\n' > share/hello.txt
printf 'inside\n' > "share/folder one/inner file.txt"
printf 'umlaut\n' > "share/gr$(printf '\xc3\xbc')n 100%.txt"
head -c 300000 /dev/urandom > share/big.bin
htpasswd -bcB htpasswd test secret 2>/dev/null
htpasswd -bcB htpasswd-proxy proxy proxysecret 2>/dev/null
echo "test:dav:$(printf 'test:dav:secret' | md5sum | cut -d' ' -f1)" > htdigest
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=TestCA -keyout ca.key -out ca.crt 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.1 -keyout server.key -out server.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=client -keyout client.key -out client.csr 2>/dev/null
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 30 -out client.crt 2>/dev/null
openssl pkcs12 -export -in client.crt -inkey client.key -passout pass:secret -out client.p12 -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1
openssl pkcs12 -export -in client.crt -inkey client.key -passout pass:other -out client-other.p12 -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1
sed -e "s|@RUN@|$run|g" -e "s|@USER@|$user|g" -e "s|@GROUP@|$group|g" "$here/httpd.conf" > httpd.conf
chown -R "$user:$group" share; chown "$user:$group" "$run"; chmod 644 client.p12 client-other.p12
apache2 -f "$run/httpd.conf" -k start
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.2; done
echo "WebDAV server on http://127.0.0.1:18080/basic/ (Digest: /digest/), https://127.0.0.1:18443/basic/, client-cert https://127.0.0.1:18444/basic/, proxy 127.0.0.1:18081; files in $run"
