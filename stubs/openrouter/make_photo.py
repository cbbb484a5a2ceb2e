#!/usr/bin/env python3
"""Makes a test "display photo" for the OpenRouter stand-in (openrouter_stub.py).

The picture carries its text twice: as the PNG's Comment and as a grid code drawn in its pixels
(picture.py), so it still reads after pmtool read-photo re-encodes it as a JPEG.

  python3 stubs/openrouter/make_photo.py out.png input_volts=486V output_freq="60.0 Hz" kind=display
  python3 stubs/openrouter/make_photo.py out.png --from values.txt

Text lines are  id=value ; the stand-in also reads  kind=, notes=, event=<summary>,
events=<when>|<text>, jar.<string>.<n>=<milliohm>/<volts>, test.<field>=<value>  and
json=<a whole reply>  (see openrouter_stub.py).
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import picture  # noqa: E402


def main(argv):
    if len(argv) < 2:
        sys.exit(__doc__)
    out = argv[0]
    if argv[1] == "--from":
        with open(argv[2], encoding="utf-8") as f:
            text = f.read().strip()
    else:
        text = "\n".join(argv[1:])
    bits = picture.encode_grid(text)
    cell = picture.CELL
    rows = []
    for row in bits:
        line = []
        for b in row:
            line += [0 if b else 255] * cell
        rows += [list(line) for _ in range(cell)]
    # A white band under the code, so the picture is never only a few cells high.
    rows += [[255] * len(rows[0]) for _ in range(cell * 4)]
    picture.png_write(out, rows, text)
    print(f"{out}: {len(rows[0])}x{len(rows)}, {len(text.splitlines())} line(s)")


if __name__ == "__main__":
    main(sys.argv[1:])
