"""What a stand-in can read from a picture without a model: the text the picture carries.

Two carriers, tried in order:
  1. the file's comment: a JPEG COM segment, or a PNG tEXt/iTXt/zTXt chunk (any keyword);
  2. a grid code drawn into the pixels (see make_photo.py): 16x16-pixel black or white cells,
     64 to a row from the top-left corner, one bit each (black = 1, most significant bit first),
     spelling  b"PMT1" + 2-byte big-endian length + UTF-8 text + 1-byte XOR of the text.
The grid survives a re-encode (pmtool read-photo decodes the photo and sends it again as a
JPEG), which drops the comment. Only baseline JPEG and 8-bit PNG are decoded; anything else
reads as no grid.

Python 3 standard library only.
"""

import struct
import zlib

CELL = 16
COLUMNS = 64
MAGIC = b"PMT1"


# --------------------------------------------------------------------------- comments

def comment(data: bytes) -> str:
    """The file's comment text, or "" when it has none."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return "\n".join(t for _, t in png_texts(data))
    if data[:2] == b"\xff\xd8":
        return jpeg_comment(data)
    return ""


def png_chunks(data: bytes):
    at = 8
    while at + 8 <= len(data):
        n, kind = struct.unpack(">I4s", data[at:at + 8])
        yield kind, data[at + 8:at + 8 + n]
        at += 12 + n
        if kind == b"IEND":
            break


def png_texts(data: bytes):
    for kind, body in png_chunks(data):
        try:
            if kind == b"tEXt":
                key, _, text = body.partition(b"\0")
                yield key.decode("latin-1"), text.decode("latin-1")
            elif kind == b"zTXt":
                key, _, rest = body.partition(b"\0")
                yield key.decode("latin-1"), zlib.decompress(rest[1:]).decode("latin-1")
            elif kind == b"iTXt":
                key, _, rest = body.partition(b"\0")
                compressed = rest[0]
                rest = rest[2:]
                _lang, _, rest = rest.partition(b"\0")
                _tkey, _, text = rest.partition(b"\0")
                yield key.decode("latin-1"), (zlib.decompress(text) if compressed else text).decode("utf-8")
        except Exception:
            continue


def jpeg_segments(data: bytes):
    """(marker, payload) for each header segment up to and including SOS."""
    at = 2
    while at + 4 <= len(data):
        if data[at] != 0xFF:
            return
        marker = data[at + 1]
        if marker == 0xFF:          # fill byte
            at += 1
            continue
        if marker in (0xD8, 0x01) or 0xD0 <= marker <= 0xD7:
            at += 2
            continue
        n = struct.unpack(">H", data[at + 2:at + 4])[0]
        yield marker, data[at + 4:at + 2 + n], at + 2 + n
        if marker == 0xDA:
            return
        at += 2 + n


def jpeg_comment(data: bytes) -> str:
    out = []
    for marker, body, _ in jpeg_segments(data):
        if marker == 0xFE:
            try:
                out.append(body.decode("utf-8"))
            except UnicodeDecodeError:
                out.append(body.decode("latin-1"))
    return "\n".join(out)


# --------------------------------------------------------------------------- grid code

def encode_grid(text: str):
    """The grid's bits for a text: a list of rows of 0/1 cells."""
    body = text.encode("utf-8")
    check = 0
    for b in body:
        check ^= b
    payload = MAGIC + struct.pack(">H", len(body)) + body + bytes([check])
    bits = [(byte >> (7 - i)) & 1 for byte in payload for i in range(8)]
    rows = [bits[i:i + COLUMNS] for i in range(0, len(bits), COLUMNS)]
    rows[-1] += [0] * (COLUMNS - len(rows[-1]))
    return rows


def decode_grid(cell_dark) -> str:
    """Reads the grid through cell_dark(row, col) -> True/False/None (None = off the picture)."""
    def byte_at(index):
        v = 0
        for i in range(8):
            bit = index * 8 + i
            d = cell_dark(bit // COLUMNS, bit % COLUMNS)
            if d is None:
                raise ValueError("off the picture")
            v = (v << 1) | (1 if d else 0)
        return v
    try:
        if bytes(byte_at(i) for i in range(4)) != MAGIC:
            return ""
        n = (byte_at(4) << 8) | byte_at(5)
        body = bytes(byte_at(6 + i) for i in range(n))
        check = 0
        for b in body:
            check ^= b
        if byte_at(6 + n) != check:
            return ""
        return body.decode("utf-8")
    except (ValueError, UnicodeDecodeError):
        return ""


def grid_text(data: bytes) -> str:
    """The text of a grid code drawn into the picture, or ""."""
    try:
        if data[:8] == b"\x89PNG\r\n\x1a\n":
            w, h, lum = png_luma(data)
            def dark(r, c):
                y, x = r * CELL + CELL // 2, c * CELL + CELL // 2
                if y >= h or x >= w:
                    return None
                return lum[y][x] < 128
            return decode_grid(dark)
        if data[:2] == b"\xff\xd8":
            bw, bh, means = jpeg_block_means(data)
            def dark(r, c):
                # A 16-pixel cell covers 2x2 luminance blocks; their means are averaged.
                y, x = r * 2, c * 2
                if y + 1 >= bh or x + 1 >= bw:
                    return None
                m = (means[y][x] + means[y][x + 1] + means[y + 1][x] + means[y + 1][x + 1]) / 4
                return m < 128
            return decode_grid(dark)
    except Exception:
        return ""
    return ""


# --------------------------------------------------------------------------- PNG pixels

def png_luma(data: bytes):
    """(width, height, rows of 0..255 luminance) of an 8-bit PNG."""
    ihdr = None
    idat = b""
    palette = None
    for kind, body in png_chunks(data):
        if kind == b"IHDR":
            ihdr = struct.unpack(">IIBBBBB", body)
        elif kind == b"IDAT":
            idat += body
        elif kind == b"PLTE":
            palette = [tuple(body[i:i + 3]) for i in range(0, len(body), 3)]
    w, h, depth, ctype, _, _, interlace = ihdr
    if depth != 8 or interlace != 0:
        raise ValueError("only 8-bit, non-interlaced PNG")
    channels = {0: 1, 2: 3, 3: 1, 4: 2, 6: 4}[ctype]
    raw = zlib.decompress(idat)
    stride = w * channels
    rows = []
    prev = bytearray(stride)
    at = 0
    for _ in range(h):
        f = raw[at]
        line = bytearray(raw[at + 1:at + 1 + stride])
        at += 1 + stride
        for i in range(stride):
            a = line[i - channels] if i >= channels else 0
            b = prev[i]
            c = prev[i - channels] if i >= channels else 0
            if f == 1:
                line[i] = (line[i] + a) & 0xFF
            elif f == 2:
                line[i] = (line[i] + b) & 0xFF
            elif f == 3:
                line[i] = (line[i] + (a + b) // 2) & 0xFF
            elif f == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                pred = a if pa <= pb and pa <= pc else (b if pb <= pc else c)
                line[i] = (line[i] + pred) & 0xFF
        prev = line
        if ctype in (0, 4):
            rows.append([line[x * channels] for x in range(w)])
        elif ctype == 3:
            rows.append([sum(palette[line[x]]) // 3 for x in range(w)])
        else:
            rows.append([(line[x * channels] * 299 + line[x * channels + 1] * 587 + line[x * channels + 2] * 114) // 1000
                         for x in range(w)])
    return w, h, rows


def png_write(path: str, rows, text: str = ""):
    """Writes a grey 8-bit PNG from rows of 0..255 values, with an optional Comment chunk."""
    h = len(rows)
    w = len(rows[0])
    raw = b"".join(b"\0" + bytes(r) for r in rows)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
    if text:
        out += chunk(b"iTXt", b"Comment\0\0\0\0\0" + text.encode("utf-8"))
    out += chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(out)


# --------------------------------------------------------------------------- JPEG luminance

def jpeg_block_means(data: bytes):
    """(blocks across, blocks down, mean 0..255 luminance of each 8x8 block) of a baseline JPEG.

    Only the DC coefficient of the first component is kept; the AC codes are decoded to move
    through the stream. Restart markers are handled.
    """
    qt = {}
    huff = {}
    comps = []
    restart = 0
    width = height = 0
    scan = None
    for marker, body, end in jpeg_segments(data):
        if marker == 0xDB:
            at = 0
            while at < len(body):
                pq, tq = body[at] >> 4, body[at] & 15
                size = 128 if pq else 64
                q = body[at + 1:at + 1 + size]
                qt[tq] = struct.unpack(">64H", q) if pq else tuple(q)
                at += 1 + size
        elif marker == 0xC4:
            at = 0
            while at < len(body):
                tc, th = body[at] >> 4, body[at] & 15
                counts = body[at + 1:at + 17]
                total = sum(counts)
                symbols = body[at + 17:at + 17 + total]
                table = {}
                code = 0
                k = 0
                for length in range(1, 17):
                    for _ in range(counts[length - 1]):
                        table[(length, code)] = symbols[k]
                        k += 1
                        code += 1
                    code <<= 1
                huff[(tc, th)] = table
                at += 17 + total
        elif marker in (0xC0, 0xC1):
            height, width = struct.unpack(">HH", body[1:5])
            n = body[5]
            for i in range(n):
                cid, hv, tq = body[6 + i * 3], body[7 + i * 3], body[8 + i * 3]
                comps.append({"id": cid, "h": hv >> 4, "v": hv & 15, "tq": tq})
        elif marker == 0xC2 or marker == 0xC3 or 0xC5 <= marker <= 0xCF and marker != 0xC8 and marker != 0xCC:
            raise ValueError("not a baseline JPEG")
        elif marker == 0xDD:
            restart = struct.unpack(">H", body[:2])[0]
        elif marker == 0xDA:
            n = body[0]
            sel = {}
            for i in range(n):
                cid, t = body[1 + i * 2], body[2 + i * 2]
                sel[cid] = (t >> 4, t & 15)
            scan = (sel, end)
    sel, start = scan
    hmax = max(c["h"] for c in comps)
    vmax = max(c["v"] for c in comps)
    mcux = (width + 8 * hmax - 1) // (8 * hmax)
    mcuy = (height + 8 * vmax - 1) // (8 * vmax)
    y = comps[0]
    if len(comps) == 1:
        # A single-component scan is not interleaved: one block per MCU.
        mcux, mcuy = (width + 7) // 8, (height + 7) // 8
        y = dict(y, h=1, v=1)
        comps = [y]
    bw, bh = mcux * y["h"], mcuy * y["v"]
    means = [[0.0] * bw for _ in range(bh)]
    q0 = qt[y["tq"]][0]

    reader = BitReader(data, start)
    pred = {c["id"]: 0 for c in comps}
    mcus = 0
    for my in range(mcuy):
        for mx in range(mcux):
            if restart and mcus and mcus % restart == 0:
                reader.restart()
                pred = {c["id"]: 0 for c in comps}
            mcus += 1
            for ci, c in enumerate(comps):
                dc_t, ac_t = sel[c["id"]]
                dct, act = huff[(0, dc_t)], huff[(1, ac_t)]
                for by in range(c["v"]):
                    for bx in range(c["h"]):
                        s = reader.symbol(dct)
                        diff = reader.extend(s)
                        pred[c["id"]] += diff
                        k = 1
                        while k < 64:
                            rs = reader.symbol(act)
                            r, size = rs >> 4, rs & 15
                            if size == 0:
                                if r == 15:
                                    k += 16
                                    continue
                                break
                            k += r
                            reader.bits(size)
                            k += 1
                        if ci == 0:
                            # DC * q / 8 is the block's mean, level-shifted by 128.
                            means[my * c["v"] + by][mx * c["h"] + bx] = pred[c["id"]] * q0 / 8 + 128
    return bw, bh, means


class BitReader:
    def __init__(self, data, at):
        self.data = data
        self.at = at
        self.acc = 0
        self.n = 0

    def _byte(self):
        d = self.data
        if self.at >= len(d):
            return 0
        b = d[self.at]
        if b == 0xFF:
            nxt = d[self.at + 1] if self.at + 1 < len(d) else 0
            if nxt == 0:
                self.at += 2
                return 0xFF
            # A marker: feed zeros without moving past it.
            return 0
        self.at += 1
        return b

    def bit(self):
        if self.n == 0:
            self.acc = self._byte()
            self.n = 8
        self.n -= 1
        return (self.acc >> self.n) & 1

    def bits(self, k):
        v = 0
        for _ in range(k):
            v = (v << 1) | self.bit()
        return v

    def symbol(self, table):
        code = 0
        for length in range(1, 17):
            code = (code << 1) | self.bit()
            s = table.get((length, code))
            if s is not None:
                return s
        raise ValueError("bad Huffman code")

    def extend(self, size):
        if size == 0:
            return 0
        v = self.bits(size)
        return v if v >= (1 << (size - 1)) else v - (1 << size) + 1

    def restart(self):
        self.n = 0
        d = self.data
        while self.at + 1 < len(d) and not (d[self.at] == 0xFF and 0xD0 <= d[self.at + 1] <= 0xD7):
            self.at += 1
        self.at += 2


def text_of(data: bytes) -> str:
    """The text a picture carries: its comment, else its grid code, else ""."""
    return comment(data).strip() or grid_text(data).strip()
