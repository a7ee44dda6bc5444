# Makes src/main/resources/pack0, the game's resource pack (layout in README.md):
# a placeholder car sheet, its sprite frames and two placeholder MIDI tunes.
import struct, zlib

def png(rows):
    raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in rows)
    def part(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    head = struct.pack(">IIBBBBB", len(rows[0]), len(rows), 8, 6, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + part(b"IHDR", head) + part(b"IDAT", zlib.compress(raw)) + part(b"IEND", b"")

def car(x, y):
    if y < 12:  # body, cab toward the back (left): it shows which way the car faces
        return (200, 30, 30, 255) if y >= 5 or 8 <= x < 26 else (0, 0, 0, 0)
    return (20, 20, 20, 255) if abs(x - 10) < 5 or abs(x - 38) < 5 else (0, 0, 0, 0)

def midi(notes, length):
    track = b""
    for note in notes:
        track += bytes([0, 0x90, note, 100]) + bytes([0x80 | length >> 7, length & 127, 0x80, note, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track

# x, y, srcX, srcY, width, height, anchorX, anchorY, pivotX, pivotY of each frame
frames = [-24, -20, 0, 0, 48, 12, 0, 0, 24, 12, -24, -8, 0, 12, 48, 8, 0, 0, 24, 0]
chunks = [(0, png([[car(x, y) for x in range(48)] for y in range(20)])),
          (0, struct.pack(">20h", *frames)),
          (0, midi([48, 52, 55, 52], 192)),
          (0, midi([84], 144))]
with open("src/main/resources/pack0", "wb") as out:
    out.write(struct.pack(">H", len(chunks)))
    for kind, data in chunks:
        out.write(struct.pack(">bi", kind, len(data)))
    for kind, data in chunks:
        out.write(data)
