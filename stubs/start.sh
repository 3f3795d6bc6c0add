#!/bin/bash
# Makes the stand-ins in target/stand-ins (launcher jar, its pack and hash for both hosts, certificate, truststore)
# and starts the stand-in download servers: stubs/start.sh [PORT [USER PASSWORD]], port 3128 by default.
set -e
cd "$(dirname "$0")/.."
dir=target/stand-ins
mkdir -p $dir/classes
javac -d $dir/classes stubs/StandInLauncher.java
jar --create --file $dir/launcher.jar --main-class StandInLauncher -C $dir/classes .
xz --format=lzma -c $dir/launcher.jar > $dir/pack.lzma
for folder in www.dropbox.com/s/example files.mirror.example/v6; do
    mkdir -p $dir/$folder
    cp $dir/pack.lzma $dir/$folder/pack.lzma
    md5sum < $dir/pack.lzma | cut -c1-32 > $dir/$folder/hash
done
if [ ! -f $dir/truststore.jks ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stand-in -keyout $dir/key.pem -out $dir/cert.pem \
        -addext subjectAltName=DNS:www.dropbox.com,DNS:files.mirror.example
    keytool -importcert -noprompt -alias stand-in -file $dir/cert.pem -storetype JKS -keystore $dir/truststore.jks -storepass stand-in
fi
exec python3 stubs/servers.py $dir "${1:-3128}" "${@:2}"
