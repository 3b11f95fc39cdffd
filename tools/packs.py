#!/usr/bin/env python3
"""Builds the data packs: python3 tools/packs.py <srcdir> <outdir>.

Each <srcdir>/<N>/ becomes the file <outdir>/<N>; each <entry>.<kind> file is one entry
(missing indices are empty). Pack and text table layout: u16 count, (count+1) x u32 offsets
from the start of the data area, data. Kinds:
  .dat  u8/s8/s16/s32/rgb type words, then values of that type (big-endian)
  .txt  text table: "<id>TAB<text>" lines, \\n = newline, \\\\ = backslash, # comments
  .spr  sprite block: "palettes N [RRGGBB ...]", "font SIZE STYLE" (MIDP Font constants),
        "frames COUNT w h ox oy" (COUNT frames of that size; a frame covers x+ox, y+oy, w, h),
        "solid" (a backdrop: frames are filled in the palette colour)
  .snd  silent 8 kHz 8-bit mono WAV, length in milliseconds
  .img  black PNG, "width height"
"""
import os
import re
import struct
import sys
import zlib

TEXTS = 489  # text ids the game uses (0..488)


def tokens(text):
    return [l.split('#')[0].split() for l in text.splitlines()]


def num(t):
    return int(t, 16) if t.lower().lstrip('-').startswith('0x') else int(t, 10)


def container(entries):
    offs, n = [], 0
    for e in entries:
        offs.append(n)
        n += len(e)
    offs.append(n)
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offs) + b''.join(entries)


def dat(text):
    sizes = {'u8': 1, 's8': 1, 's16': 2, 's32': 4}
    out, kind = bytearray(), None
    for t in sum(tokens(text), []):
        if t in sizes or t == 'rgb':
            kind = t
        elif kind == 'rgb':
            if len(t) != 6:
                raise ValueError('bad rgb: ' + t)
            out += bytes.fromhex(t)
        else:
            v, bits = num(t), sizes[kind] * 8
            if not -(1 << bits - 1) <= v < 1 << bits:
                raise ValueError('%s out of range: %s' % (kind, t))
            out += (v & (1 << bits) - 1).to_bytes(sizes[kind], 'big')
    return bytes(out)


def txt(text):
    table = {}
    for line in text.splitlines():
        if line.startswith('#') or '\t' not in line:
            continue
        i, s = line.split('\t', 1)
        table[int(i)] = re.sub(r'\\([n\\])', lambda m: '\n' if m.group(1) == 'n' else '\\', s).encode('utf-8')
    return container([table.get(i, b'') for i in range(max([TEXTS] + [i + 1 for i in table]))])


def spr(text):
    colors, font, frames, solid = [], b'\0\0', b'', 0
    for t in tokens(text):
        if t and t[0] == 'palettes':
            colors = [bytes.fromhex(c) for c in t[2:]] + [b'\xff\xff\xff'] * (int(t[1]) - len(t) + 2)
        elif t and t[0] == 'font':
            font = bytes([int(t[1]), int(t[2])])
        elif t and t[0] == 'solid':
            solid = 0x80
        elif t and t[0] == 'frames':
            frames += struct.pack('>4h', *map(int, t[2:6])) * int(t[1])
    return bytes([len(colors)]) + b''.join(colors) + bytes([font[0], font[1] | solid]) + struct.pack('>H', len(frames) // 8) + frames


def snd(text):
    n = int(tokens(text)[0][0]) * 8
    return b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + n, b'WAVE', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8,
                                 b'data', n) + b'\x80' * n


def img(text):
    w, h = map(int, sum(tokens(text), []))
    def chunk(k, d):
        return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\0' * (w + 1) * h)) + chunk(b'IEND', b''))


KINDS = {'dat': dat, 'txt': txt, 'spr': spr, 'snd': snd, 'img': img}


def build(src, out):
    os.makedirs(out, exist_ok=True)
    for pack in sorted(os.listdir(src)):
        d = os.path.join(src, pack)
        if not (pack.isdigit() and os.path.isdir(d)):
            continue
        entries = {}
        for f in os.listdir(d):
            i, kind = f.split('.')
            with open(os.path.join(d, f), encoding='utf-8') as fh:
                try:
                    entries[int(i)] = KINDS[kind](fh.read())
                except (ValueError, KeyError, IndexError, TypeError) as e:
                    sys.exit('%s: %s' % (fh.name, e))
        with open(os.path.join(out, pack), 'wb') as fh:
            fh.write(container([entries.get(i, b'') for i in range(max(entries) + 1 if entries else 0)]))


if __name__ == '__main__':
    build(sys.argv[1], sys.argv[2])
