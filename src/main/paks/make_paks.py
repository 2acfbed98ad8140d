#!/usr/bin/env python3
"""Makes the game's paks in src/main/resources from this folder.

A pak is a big-endian short entry count, one int length per entry, then the entries.
Art is placeholder: each image is one plain colour (width, height, RGB). Sounds are short
plain tones (8 kHz, 8-bit mono WAV). Text entries are UTF-8 files of this folder.
Run: python3 src/main/paks/make_paks.py
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')


def png(w, h, rgb):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    row = b'\0' + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def wav(hz, ms):
    n = 8 * ms
    data = bytes(128 + int(60 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', n) + data)


def text(name):
    with open(os.path.join(HERE, name), 'rb') as f:
        return f.read()


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>h', len(entries)))
        for e in entries:
            f.write(struct.pack('>i', len(e)))
        for e in entries:
            f.write(e)


# cover.pak: 0 title, 1..2 spare, 3 ending, 4 opening (full screen)
write('cover.pak', [png(176, 220, c) for c in (0x203060, 0x000000, 0x000000, 0x604020, 0x206040)])
# menu.pak: icons 0..14 (menu items, 14 confirm, 0 cancel/back), 15 pause sign, 16..18 play buttons,
# 19 game over sign, 20 the help text
icons = [0x808080, 0x8080ff, 0xff4040, 0x40c040, 0x4040ff, 0xc0c040, 0x40c0c0, 0xc040c0,
         0x202020, 0x505050, 0x909090, 0xe0e0e0, 0xa06030, 0x603010, 0x30a030]
write('menu.pak', [png(24, 14, c) for c in icons]
      + [png(96, 24, 0x3060c0), png(24, 14, 0xc06030), png(24, 14, 0x30c060), png(24, 14, 0xc0c0c0),
         png(96, 24, 0xc03030), text('help.txt')])
# ui.pak: 0 HUD mark, 1 spare, 2 status bar tile, 3 bar end, 4 slot, 5 selected slot,
# 6 HP bar back, 7 HP bar fill, 8..15 items, 16..25 digits 0..9
write('ui.pak', [png(6, 6, 0xffd040), png(1, 1, 0), png(16, 20, 0x303848), png(8, 20, 0x505868),
                 png(16, 16, 0x202830), png(16, 16, 0xd0a020), png(108, 10, 0x402020), png(100, 4, 0xe03030)]
      + [png(12, 12, c) for c in (0xc0a080, 0x404040, 0xe04080, 0x806040, 0xd0b030, 0x9090a0, 0xff2020, 0x40a0ff)]
      + [png(4, 6, 0xffffff)] * 10)
# snd.pak: 0 explosion, 1 hurt, 2 monster attack
write('snd.pak', [wav(120, 250), wav(600, 120), wav(300, 100)])
# message.pak: box back, edge, arrow
write('message.pak', [png(8, 8, 0x102040), png(8, 3, 0x8090c0), png(8, 6, 0xffffff)])
# map.pak: 0 the object prototypes, 1..9 the floors
write('map.pak', [text('map/prototypes.txt')] + [text('map/floor%d.txt' % i) for i in range(9)])
