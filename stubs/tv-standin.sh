#!/bin/bash
# Stand-in of the TVs on the phone's Wi-Fi, written for this project: two Debian
# gmediarender DLNA renderers ("Living-DLNA" on port 49494, "Bedroom" on 49600)
# on the veth upnp0 holding 127.0.1.1 (libupnp refuses the loopback interface),
# as ../shared/GUIDE.md shows. Needs root (veth, sysctl).
#   bash stubs/tv-standin.sh start   # idempotent; returns when both answer
#   bash stubs/tv-standin.sh stop    # stops only what start started, removes the veth
set -u

# The daemons started here must not keep the descriptors this script inherited: run under
# "flock /tmp/mvn-test.lock", they would hold the lock for their whole life. (255 is bash's own.)
for fd in $(ls /proc/$$/fd); do
	if [ "$fd" -gt 2 ] && [ "$fd" -lt 255 ]; then
		eval "exec $fd>&-"
	fi
done

ADDR=127.0.1.1
RUN=/tmp/tv-standin
PIPE="fakesink sync=true"
mkdir -p "$RUN"

# running NAME: true while the process start recorded for NAME is alive
running() {
	local pid
	pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 1
	[ -n "$pid" ] && grep -q gmediarender "/proc/$pid/cmdline" 2>/dev/null
}

# renderer NAME PORT [gmediarender options...]
renderer() {
	local name=$1 port=$2
	shift 2
	if ! running "$name"; then
		setsid gmediarender -I upnp0 "$@" -f "$name" \
			--gstout-audiopipe="$PIPE" --gstout-videopipe="$PIPE" \
			>"$RUN/$name.log" 2>&1 </dev/null &
		echo $! >"$RUN/$name.pid"
	fi
	local i
	for i in $(seq 1 100); do
		curl -sf -o /dev/null "http://$ADDR:$port/description.xml" && return 0
		sleep 0.2
	done
	echo "tv-standin: $name does not answer on http://$ADDR:$port/description.xml (see $RUN/$name.log)" >&2
	return 1
}

# The mirroring receiver stand-in (ports 20098/20100 on $ADDR).
# The receiver keeps its frames in /tmp/mirror-receiver (frames, last-frame.jpg); see its header.
MIRROR=$(dirname "${BASH_SOURCE[0]}")/mirror-receiver.py
mirror_running() {
	local pid
	pid=$(cat "$RUN/mirror.pid" 2>/dev/null) || return 1
	[ -n "$pid" ] && grep -q mirror-receiver "/proc/$pid/cmdline" 2>/dev/null
}
mirror_start() {
	if ! mirror_running; then
		setsid python3 "$MIRROR" --host $ADDR >"$RUN/mirror.log" 2>&1 </dev/null &
		echo $! >"$RUN/mirror.pid"
	fi
	local i
	for i in $(seq 1 50); do
		(exec 3<>/dev/tcp/$ADDR/20098) 2>/dev/null && return 0
		sleep 0.1
	done
	echo "tv-standin: the mirroring receiver does not listen on $ADDR:20098 (see $RUN/mirror.log)" >&2
	return 1
}
mirror_stop() {
	mirror_running && kill "$(cat "$RUN/mirror.pid")"
	rm -f "$RUN/mirror.pid"
}

start() {
	if ! ip link show upnp0 >/dev/null 2>&1; then
		ip link add upnp0 type veth peer name upnp1 || return 1
	fi
	ip addr show dev upnp0 | grep -q "inet $ADDR/" || ip addr add $ADDR/32 dev upnp0
	ip link set upnp0 multicast on up
	ip link set upnp1 up
	sysctl -qw net.ipv4.conf.all.route_localnet=1 net.ipv4.conf.upnp0.route_localnet=1
	renderer Living-DLNA 49494 || return 1
	renderer Bedroom 49600 -p 49600 -u 11111111-2222-3333-4444-555555555555 || return 1
	mirror_start || return 1
	echo "tv-standin: Living-DLNA http://$ADDR:49494/description.xml, Bedroom http://$ADDR:49600/description.xml"
}

stop() {
	mirror_stop
	local name pid i
	for name in Living-DLNA Bedroom; do
		if running "$name"; then
			pid=$(cat "$RUN/$name.pid")
			kill "$pid"
			for i in $(seq 1 50); do
				kill -0 "$pid" 2>/dev/null || break
				sleep 0.1
			done
			kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
		fi
		rm -f "$RUN/$name.pid"
	done
	if ip link show upnp0 >/dev/null 2>&1; then
		ip link del upnp0
	fi
	return 0
}

case "${1:-}" in
start) start ;;
stop) stop ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
