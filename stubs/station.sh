#!/usr/bin/env bash
# Stand-in for the station's stream server: Icecast (Debian's icecast2) on 127.0.0.1:8000, mount
# /radyo.mp3, fed by ezstream looping short tone MP3s whose ID3 tags carry the titles given as
# arguments, so that listeners asking with Icy-MetaData read StreamTitle='Artist - Title'.
# Usage: bash stubs/station.sh ["Artist - Title" ...]; it runs until stopped.
set -e
[ $# -gt 0 ] || set -- "Blue Harbour - Morning Tide" "Night Signal - Second Wave"
dir=$(mktemp -d)
chmod 755 "$dir"
mkdir "$dir/log"
chown icecast2 "$dir/log"
cd "$dir"
i=0
for title in "$@"; do
  i=$((i + 1))
  sox -V1 -n -r 44100 -c 2 -t wav - synth 15 sine $((300 + 100 * i)) |
    lame --quiet -b 128 --ta "${title%% - *}" --tt "${title#* - }" - "$i.mp3"
  echo "$dir/$i.mp3" >> playlist.m3u
done
cat > icecast.xml <<XML
<icecast>
  <authentication><source-password>radyo</source-password><admin-password>radyo</admin-password></authentication>
  <listen-socket><port>8000</port><bind-address>127.0.0.1</bind-address></listen-socket>
  <paths><logdir>$dir/log</logdir><webroot>/usr/share/icecast2/web</webroot><adminroot>/usr/share/icecast2/admin</adminroot></paths>
  <security><chroot>0</chroot><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>
</icecast>
XML
cat > ezstream.xml <<XML
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>8000</port><password>radyo</password></server></servers>
  <streams><stream><mountpoint>/radyo.mp3</mountpoint><format>MP3</format></stream></streams>
  <intakes><intake><type>playlist</type><filename>$dir/playlist.m3u</filename></intake></intakes>
</ezstream>
XML
chmod 600 ezstream.xml
icecast2 -b -c icecast.xml
trap 'pkill -f "icecast2 -b -c $dir/icecast.xml"' EXIT
sleep 1
ezstream -c ezstream.xml
