#!/usr/bin/env python3
"""Stand-in for the IBEX-Pro battery impedance tester on its serial cable.

Replaces: the tester that `pmtool ibex <port> <visitId>` listens to (19200 8N1; the PC sends
nothing). When "Data Transfer" is chosen on the tester it pushes its memory: a 4100-byte dump
starting "pqmJ" (layout in 001_core/.../core/ibex/IbexDump.kt). This program builds such a dump
from the banks it is given and pushes it, paced at 19200 baud, into one end of a virtual serial
pair made with socat; pmtool opens the other end by its path.

  python3 stubs/ibex/ibex_tester.py [--bank NAME:JARS[:MILLIOHM[:VOLTS]]]... [--delay S | --enter]
        [--noise N] [--seed N] [--out dump.bin] [--dump existing.bin] [--link /tmp/ibex-pc]

It starts `socat -d -d pty,raw,echo=0,link=/tmp/ibex-pc pty,raw,echo=0,link=/tmp/ibex-tester`,
prints the port to give pmtool, then pushes the dump after --delay seconds (default 5), or each
time Enter is pressed with --enter, and keeps the pair open until Ctrl-C. Example, in two shells:
  python3 stubs/ibex/ibex_tester.py --bank UPS1-A:40:3.1:13.55 --bank UPS1-B:40 --delay 8
  pmtool ibex /tmp/ibex-pc <visitId> --ref 3.0
--out writes the same dump to a file too (for `pmtool ibex-file`); --no-serial only writes it.
Each jar's reading spreads around the bank's impedance and voltage (a fixed pattern from --seed);
--noise N sends N stray bytes before the dump, which the receiver must skip. The bank's date and
time are now. Needs socat (apt-get install socat); Python 3 standard library otherwise.
"""
import argparse
import os
import random
import shutil
import signal
import struct
import subprocess
import sys
import termios
import time
import tty
from datetime import datetime

SIGNATURE = b"pqmJ"
SIZE = 4100
ALARM_OFFSET, ALARM_STRIDE, ALARM_COUNT = 0x68, 30, 4
BANK_OFFSET, BANK_STRIDE, BANK_COUNT = 0xE0, 90, 10
FIELD = 10
RECORD_OFFSET, RECORD_SIZE, SLOTS = 0x464, 6, 48
TEMP_NONE = 0xC7


def text(s: str, n: int = FIELD) -> bytes:
    return s.encode("ascii", "replace")[:n].ljust(n, b" ")


def build(banks, seed: int, when: datetime) -> bytes:
    """The 4100-byte dump: header alarm profiles, 10 banks of text and time, 10 x 48 jar records."""
    rnd = random.Random(seed)
    img = bytearray(b"\xff" * SIZE)
    img[0:4] = SIGNATURE
    img[4:ALARM_OFFSET] = bytes(ALARM_OFFSET - 4)
    for i in range(ALARM_COUNT):
        at = ALARM_OFFSET + i * ALARM_STRIDE
        img[at:at + FIELD] = text("ALARM%d" % (i + 1))
        # reference (u16), impedance warn/fail %, voltage high/low %, temperature limit
        img[at + FIELD:at + FIELD + 7] = struct.pack("<HBBBBB", 30 + 5 * i, 20, 50, 10, 10, 45)
    for b in range(BANK_COUNT):
        at = BANK_OFFSET + b * BANK_STRIDE
        if b >= len(banks):
            img[at:at + 7 * FIELD] = b" " * (7 * FIELD)
            continue
        name, jars, mohm, volts = banks[b]
        fields = [name, when.strftime("%Y/%m/%d"), "SITE", "MAKER", "MODEL", "100AH", "STAND-IN"]
        img[at:at + 7 * FIELD] = b"".join(text(f) for f in fields)
        # the bank's alarm profile: a copy of the first header profile
        img[at + 70:at + 77] = struct.pack("<HBBBBB", 30, 20, 50, 10, 10, 45)
        img[at + 80:at + 86] = bytes([when.year - 2000, when.month, when.day, when.hour, when.minute, when.second])
        for s in range(min(jars, SLOTS)):
            r = RECORD_OFFSET + (b * SLOTS + s) * RECORD_SIZE
            z = max(0.0001, mohm * rnd.uniform(0.93, 1.09))
            v = max(0.0, volts * rnd.uniform(0.985, 1.012))
            raw = min(int(round(z * 10000)), 0xFFFFFE)
            img[r:r + 3] = raw.to_bytes(3, "little")
            img[r + 3:r + 5] = min(int(round(v * 1000)), 0xFFFF).to_bytes(2, "little")
            img[r + 5] = rnd.randint(22, 27)
    return bytes(img)


def parse_bank(s: str):
    p = s.split(":")
    name = p[0] or "BANK"
    jars = int(p[1]) if len(p) > 1 and p[1] else 40
    mohm = float(p[2]) if len(p) > 2 and p[2] else 3.2
    volts = float(p[3]) if len(p) > 3 and p[3] else 13.5
    if not 1 <= jars <= SLOTS:
        sys.exit("a bank holds 1 to %d jars" % SLOTS)
    return name, jars, mohm, volts


def push(path: str, data: bytes, noise: int, seed: int):
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    try:
        tty.setraw(fd)
        attrs = termios.tcgetattr(fd)
        attrs[4] = attrs[5] = termios.B19200
        termios.tcsetattr(fd, termios.TCSANOW, attrs)
        stray = bytes(random.Random(seed + 1).randrange(256) for _ in range(noise)).replace(b"p", b"q")
        payload = stray + data
        # 19200 baud at 10 bits a byte: 1920 bytes a second, sent in 64-byte bursts.
        for i in range(0, len(payload), 64):
            os.write(fd, payload[i:i + 64])
            time.sleep(64 / 1920)
        print("  pushed %d bytes" % len(payload), flush=True)
        termios.tcdrain(fd)
    finally:
        os.close(fd)


def main():
    ap = argparse.ArgumentParser(description="IBEX-Pro stand-in on a socat serial pair")
    ap.add_argument("--bank", action="append", default=[], help="NAME:JARS[:MILLIOHM[:VOLTS]], up to 10")
    ap.add_argument("--dump", help="push this dump file instead of building one")
    ap.add_argument("--out", help="also write the dump to this file")
    ap.add_argument("--no-serial", action="store_true", help="only write --out, no serial pair")
    ap.add_argument("--link", default="/tmp/ibex-pc", help="path pmtool opens")
    ap.add_argument("--tester-link", default="/tmp/ibex-tester", help="path this program writes to")
    ap.add_argument("--delay", type=float, default=5.0)
    ap.add_argument("--enter", action="store_true", help="push on each Enter instead of after --delay")
    ap.add_argument("--noise", type=int, default=0)
    ap.add_argument("--seed", type=int, default=1)
    a = ap.parse_args()

    if a.dump:
        with open(a.dump, "rb") as f:
            data = f.read()
    else:
        banks = [parse_bank(s) for s in (a.bank or ["A:40"])]
        if len(banks) > BANK_COUNT:
            sys.exit("the tester holds %d banks" % BANK_COUNT)
        data = build(banks, a.seed, datetime.now().replace(microsecond=0))
    if a.out:
        with open(a.out, "wb") as f:
            f.write(data)
        print("dump written to %s (%d bytes)" % (a.out, len(data)))
    if a.no_serial:
        return

    if not shutil.which("socat"):
        sys.exit("socat is not installed (apt-get install socat)")
    # A plain kill stops the pair too, as Ctrl-C does.
    signal.signal(signal.SIGTERM, lambda *_: (_ for _ in ()).throw(KeyboardInterrupt()))
    socat = subprocess.Popen(["socat", "-d", "-d",
                              "pty,raw,echo=0,link=%s" % a.link,
                              "pty,raw,echo=0,link=%s" % a.tester_link],
                             stderr=subprocess.DEVNULL)
    try:
        for _ in range(50):
            if os.path.exists(a.link) and os.path.exists(a.tester_link):
                break
            time.sleep(0.1)
        else:
            sys.exit("socat did not make the pair")
        print("Serial pair ready. Give pmtool the port:  %s  (%s)" % (a.link, os.path.realpath(a.link)), flush=True)
        while True:
            if a.enter:
                print("Press Enter to push (Data Transfer), Ctrl-C to stop.", flush=True)
                if sys.stdin.readline() == "":
                    break
            else:
                time.sleep(a.delay)
            print("Data Transfer: pushing %d bytes at 19200 baud..." % len(data), flush=True)
            push(a.tester_link, data, a.noise, a.seed)
            if not a.enter:
                print("Done. The pair stays open until Ctrl-C.", flush=True)
                signal.pause()
    except KeyboardInterrupt:
        pass
    finally:
        socat.terminate()
        socat.wait()


if __name__ == "__main__":
    main()
