#!/bin/bash
# Screenshots of the game in MicroEmulator's window (240x320) under a virtual X display.
# Usage, after `mvn -B package`: tools/shots.sh [KEY...]   e.g. tools/shots.sh F1 Down Down Return
# Writes target/shots/0.png after boot (15 s), then N.png 1.5 s after the N-th key (xdotool key names).
# Needs: apt-get install xvfb xauth imagemagick xdotool
set -e
cd "$(dirname "$0")/.."
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 800x600x24" "$0" "$@"; fi
mkdir -p target/shots
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --resizableDevice 240 320 \
  --appclasspath target/game.jar GloftASGM --propertiesjad target/game.jad &
pid=$!
trap 'kill $pid' EXIT
sleep 15
win=$(xdotool search --name MicroEmulator | head -1)
xdotool mousemove 120 150 click 1   # focus the canvas: Java ignores keys sent to a window id
shot() { import -window "$win" target/shots/win.png; convert target/shots/win.png -crop 240x320+0+21 +repage "target/shots/$1.png"; }
shot 0
n=0
for key in "$@"; do
  n=$((n + 1)); xdotool key "$key"; sleep 1.5; shot $n
done
rm -f target/shots/win.png
