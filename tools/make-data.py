#!/usr/bin/env python3
"""Writes the game's data files, in the plainest form its readers parse, to src/main/resources
(or the folder given as the first argument). Art is blank placeholders: each image a solid colour.
Layouts follow the readers: DataReader is little-endian; the script index (.sct) and its byte code
are big-endian."""
import os, struct, zlib, sys

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

def w(path, data):
    p = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(data)

# ---------------------------------------------------------------- DataReader primitives
def u8(v): return struct.pack("<B", v & 0xFF)
def le16(v): return struct.pack("<h", v) if v < 0x8000 else struct.pack("<H", v)
def le32(v): return struct.pack("<i", v)
def be32(v): return struct.pack(">i", v)
def cstr(s):
    """DataReader.readUtf8String: compact length (1 byte if < 128) + UTF-8; spaces are dropped on read."""
    b = s.encode("utf-8")
    assert len(b) < 128
    return u8(len(b)) + b

# ---------------------------------------------------------------- PNG chunks
def chunk(typ, data):
    return struct.pack(">I", len(data)) + typ + data + struct.pack(">I", zlib.crc32(typ + data) & 0xffffffff)

def ihdr_crc(wd, ht, depth):
    d = struct.pack(">IIBBBBB", wd, ht, depth, 3, 0, 0, 0)
    return struct.pack(">I", zlib.crc32(b"IHDR" + d) & 0xffffffff)

def idat(wd, ht, depth, index):
    """Solid frame, every pixel = palette index `index`."""
    if depth == 4:
        row = bytes([(index << 4) | index]) * ((wd + 1) // 2)
    else:
        row = bytes([index]) * wd
    raw = b"".join(b"\x00" + row for _ in range(ht))
    return chunk(b"IDAT", zlib.compress(raw, 9))

def png(wd, ht, rgb):
    """A stand-alone PNG (used for the /sms.dat logo)."""
    sig = b"\x89PNG\r\n\x1a\n"
    return (sig + chunk(b"IHDR", struct.pack(">IIBBBBB", wd, ht, 4, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb)) + idat(wd, ht, 4, 0) + chunk(b"IEND", b""))

def dataimage(frames, palette):
    """DataImage SEPNGDATA file. frames: list of (w, h, paletteIndex); palette: list of (r,g,b).
    int32 LE 400 | cstr "SEPNGDATA" | int16 LE count | int16 LE len + PLTE chunk | int16 LE len + extra chunk
    | per frame: u8 w, u8 h, 4-byte IHDR CRC, int16 LE len + IDAT chunk."""
    depth = 8 if len(palette) > 16 else 4
    plte = chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    out = le32(400) + cstr("SEPNGDATA") + le16(len(frames)) + le16(len(plte)) + plte + le16(0)
    for (fw, fh, idx) in frames:
        assert 0 < fw < 256 and 0 < fh < 256
        d = idat(fw, fh, depth, idx)
        assert len(d) < 0x8000
        out += u8(fw) + u8(fh) + ihdr_crc(fw, fh, depth) + le16(len(d)) + d
    return out

PAL = [(255, 255, 255), (255, 0, 0), (0, 160, 0), (0, 0, 255), (255, 255, 0), (0, 255, 255),
       (255, 0, 255), (128, 128, 128), (255, 128, 0), (128, 0, 255), (0, 128, 128), (128, 64, 0),
       (64, 64, 64), (0, 64, 160), (160, 0, 64), (90, 160, 255)]

def img(name, wd, ht, color=0, nframes=1):
    w("/da/%s.dat" % name, dataimage([(wd, ht, (color + k) % len(PAL)) for k in range(nframes)], PAL))

# ---------------------------------------------------------------- text tables
def short_table(rows):
    """TextRenderer.loadShortTable: int16 LE rows; per row int16 LE n + n x uint16 LE code units.
    Codes < 128 are glyph (code-33); codes >= 128 are glyph (code-128+frameOffset). Never use
    code < 33 (space, newline) in strings drawn with TextRenderer.drawString."""
    out = le16(len(rows))
    for r in rows:
        out += le16(len(r)) + b"".join(le16(ord(c)) for c in r)
    return out

# ---------------------------------------------------------------- 12x12 font (/mWord/mWord.dat)
F57 = {  # 5x7 rows, MSB = left
 '0': [14,17,19,21,25,17,14], '1': [4,12,4,4,4,4,14], '2': [14,17,1,2,4,8,31], '3': [31,2,4,2,1,17,14],
 '4': [2,6,10,18,31,2,2], '5': [31,16,30,1,1,17,14], '6': [6,8,16,30,17,17,14], '7': [31,1,2,4,8,8,8],
 '8': [14,17,17,14,17,17,14], '9': [14,17,17,15,1,2,12],
 'A': [14,17,17,31,17,17,17], 'B': [30,17,17,30,17,17,30], 'C': [14,17,16,16,16,17,14], 'D': [28,18,17,17,17,18,28],
 'E': [31,16,16,30,16,16,31], 'F': [31,16,16,30,16,16,16], 'G': [14,17,16,23,17,17,15], 'H': [17,17,17,31,17,17,17],
 'I': [14,4,4,4,4,4,14], 'J': [7,2,2,2,2,18,12], 'K': [17,18,20,24,20,18,17], 'L': [16,16,16,16,16,16,31],
 'M': [17,27,21,21,17,17,17], 'N': [17,17,25,21,19,17,17], 'O': [14,17,17,17,17,17,14], 'P': [30,17,17,30,16,16,16],
 'Q': [14,17,17,17,21,18,13], 'R': [30,17,17,30,20,18,17], 'S': [15,16,16,14,1,1,30], 'T': [31,4,4,4,4,4,4],
 'U': [17,17,17,17,17,17,14], 'V': [17,17,17,17,17,10,4], 'W': [17,17,17,21,21,21,10], 'X': [17,17,10,4,10,17,17],
 'Y': [17,17,10,4,4,4,4], 'Z': [31,1,2,4,8,16,31], '-': [0,0,0,31,0,0,0], '.': [0,0,0,0,0,12,12],
 ':': [0,12,12,0,12,12,0], '!': [4,4,4,4,4,0,4], '?': [14,17,1,2,4,0,4], '/': [1,1,2,4,8,16,16],
}
BOX = [31,17,17,17,17,17,31]

def glyph(ch):
    rows5 = F57.get(ch.upper(), BOX)
    px = [[0] * 12 for _ in range(12)]
    for r, bits in enumerate(rows5):
        for c in range(5):
            if bits & (16 >> c):
                px[r + 2][c + 3] = 1
    out = b""
    for line in range(0, 12, 2):          # 3 bytes = 24 bits = rows line, line+1; bit 0 = leftmost pixel
        v = 0
        for k in range(24):
            rr, cc = line + k // 12, k % 12
            if px[rr][cc]:
                v |= 1 << k
        out += bytes([v & 255, (v >> 8) & 255, (v >> 16) & 255])
    return out

def font():
    chars = [chr(c) for c in range(33, 128)]          # glyph 0 = '!' ... glyph 94 = chr(127)
    return le16(len(chars)) + u8(18) + u8(len(chars)) + b"".join(glyph(c) for c in chars)

# ---------------------------------------------------------------- NinePatchFrame (/da/ui.bin)
def ui_bin(groups):
    """cstr "SEUI" | int16 LE 10000 | u8 colorCount (+3 bytes each) | u8 frameTotal (+9 parts each)
    | u8 proFrameCount (+6 bytes each) | u8 groupTotal; per group u8 n + n x 6 int16 LE | u8 pageCount."""
    out = cstr("SEUI") + le16(10000) + u8(0) + u8(0) + u8(0) + u8(len(groups))
    for g in groups:
        out += u8(len(g))
        for e in g:
            out += b"".join(le16(v) for v in e)
    return out + u8(0)

# ---------------------------------------------------------------- /sms.dat
def sms_dat(fields, logo):
    out = u8(0) + u8(0)            # header[0]; header[1]==0 -> DataLoader.ready=true
    for f in fields:
        b = f.encode("utf-8"); out += le16(len(b)) + b
    return out + le16(len(logo)) + logo

def utf16len(s):
    b = s.encode("utf-8"); return le16(len(b)) + b

# ---------------------------------------------------------------- script VM
def cmd(op, *args):
    """main opcode 4: u8 command, int32 BE byte length (4 per arg), int32 BE args."""
    return b"\x04" + u8(op) + be32(4 * len(args)) + b"".join(be32(a) for a in args)

def script(name, entries, texts):
    """/script/<name>.stn (text lines), .sct (index, BIG-endian ints), .str (short table)."""
    stn = ("%d\n" % len(entries) + "".join(e + "\n" for e, _ in entries)).encode("utf-8")
    data, offs = b"", []
    for _, code in entries:
        offs.append(len(data)); data += code
    sct = u8(0) + be32(len(entries)) + b"".join(be32(o) for o in offs)
    sct += b"".join(be32(0) for _ in entries)          # per-entry start timer values (last one discarded)
    sct += be32(0)                                     # extraIds count
    sct += be32(len(data)) + data
    w("/script/%s.stn" % name, stn); w("/script/%s.sct" % name, sct); w("/script/%s.str" % name, short_table(texts))

# ---------------------------------------------------------------- characters (.dat image, .frm, .act)
def frm(frames):
    """CharacterDataManager.loadFrames: 20 skipped bytes, int16 frame count; per frame u8 n, n draw
    entries (int16 image frame, int16 dx, int16 dy, u8 mirror), then the bounds as int16 left, top, width, height."""
    out = bytes(20) + le16(len(frames))
    for entries, bounds in frames:
        out += u8(len(entries))
        for (image, dx, dy, mirror) in entries:
            out += le16(image) + le16(dx) + le16(dy) + u8(mirror)
        out += b"".join(le16(v) for v in bounds)
    return out

def act(actions):
    """CharacterDataManager.loadActions: 20 skipped bytes, int16 action count; per action 20 skipped
    bytes, u8 frame count, 5 header bytes (ping-pong, loop frame, next action, looping, spare), then
    per frame 22 bytes: frame and delay, then dx, dy, attack box left, top, width, height, body box
    left, top, width, height, each followed by a spare byte."""
    out = bytes(20) + le16(len(actions))
    for frames in actions:
        out += bytes(20) + u8(len(frames)) + bytes(5)
        for f in frames:
            out += u8(f[0]) + u8(f[1]) + b"".join(u8(v) + b"\0" for v in f[2:])
    return out

BODY = (-6, -20, 12, 20)          # body box of a 16x24 figure standing on its position

def figure(name, color, attack=None, windup=3, strike=2):
    """A 16x24 figure: actions idle, walk and attack, each facing down, up and to the side, then hurt.
    attack: the attack boxes (left, top, width, height) facing down, up and to the side, each shown
    on the strike frame that follows the wind-up."""
    img(name, 16, 24, color)
    w("/ch/%s.frm" % name, frm([([(0, -8, -24, 0)], (-8, -24, 16, 24))]))
    still = lambda delay=8, box=(0, 0, 0, 0): [(0, delay, 0, 0) + box + BODY]
    walk = lambda dx, dy: [(0, 4, dx, dy) + (0, 0, 0, 0) + BODY] * 2
    swing = lambda box: still(windup) + still(strike, box)
    boxes = attack or [(0, 0, 0, 0)] * 3
    actions = [still(), still(), still(), walk(0, 2), walk(0, -2), walk(2, 0),
               swing(boxes[0]), swing(boxes[1]), swing(boxes[2]), still() * 2]
    w("/ch/%s.act" % name, act(actions))

# phases of a figure: (action, facing mode, phase after it, phase when hit); facing mode 1 picks the
# action +1 facing up and +2 to the side
FIGURE_PHASES = [(0, 1, 0, 7), (3, 1, 1, 7), (6, 1, 0, 7), (6, 1, 0, 7), (6, 1, 0, 7), (6, 1, 0, 7), (0, 1, 0, 7), (9, 0, 0, 7)]

def type_record(type_id, name, box, phases, behaviour=None):
    """One /config.dat record: type, character, scene box, phases, extra values (none), behaviour."""
    out = u8(type_id) + cstr(name) + b"".join(le16(v) for v in box) + u8(len(phases))
    out += b"".join(bytes(v & 0xFF for v in p) for p in phases) + u8(0)
    if behaviour is None:
        return out + u8(0)
    return out + u8(1) + behaviour

# ---------------------------------------------------------------- maps and scenes
def tile_map(name, tiles, cols, rows, attrs, tile_of):
    """/mp/<name>.dat: tile set name, 12 header bytes (direct drawing, 16 px cells and tiles), the
    attribute of every cell, one layer group of one layer: per row the tiles, then their transforms."""
    hdr = bytes([0, 16, 16, cols, rows, 16, 16, cols, rows, 0, 1, 0])
    out = cstr(tiles) + hdr + b"".join(bytes(attrs(c, r) for c in range(cols)) for r in range(rows)) + u8(1)
    out += b"".join(bytes([tile_of(c, r) for c in range(cols)] + [0] * cols) for r in range(rows))
    w("/mp/%s.dat" % name, out)

def scene(path, map_name, layers, characters=()):
    """/sc/scene_N_M.dat: map name, resources (the characters of the scene: type and name), per
    grid layer its sprites, no cell rows."""
    out = cstr(map_name) + u8(len(characters)) + b"".join(u8(t) + cstr(n) for t, n in characters)
    for sprites in layers:
        out += u8(len(sprites)) + b"".join(sprites)
    w(path, out + u8(0))

def person(x, y, type_id, tile_id):
    """A scene sprite: position, type, phase 0 facing down, no layer value, then no behaviour."""
    return le16(x) + le16(y) + u8(type_id) + bytes(5) + le16(tile_id) + u8(0) + le16(0) * 4 + bytes(2)

def enemy(x, y, tile_id):
    """An enemy of level 0 in layer 1, roaming an 80x80 area around where it stands."""
    return (le16(x) + le16(y) + u8(76) + bytes(5) + le16(tile_id)
            + u8(0) + b"".join(le16(v) for v in (x - 40, y - 40, 80, 80)) + bytes(2))

def main():
    # launch: splash logo and settings, loading screen, menu
    w("/sms.dat", sms_dat(["GAME", "X", "PUBLISHER", "10086", "0", "0", "0", "64", "kf@bz.cn"],
                          png(16, 16, (255, 200, 0))))
    w("/sms.smc2", u8(7) + b"".join(utf16len("ITEM%d" % i) + u8(4) + u8(1) for i in range(7)))
    w("/sms.smt2", le16(1) + u8(1) + utf16len("N7610") + u8(1) + utf16len("MSG") + utf16len("LBL") + u8(2))
    texts = ["T%d" % i for i in range(65)]
    texts[24], texts[25], texts[26], texts[27], texts[28] = "OK", "+", "G", "SAVED", "COPYRIGHT"
    texts[34], texts[36], texts[39] = "BOUGHT", "BACK", "LOOK!"
    w("/wenzi.str", short_table(texts))
    w("/menu.str", short_table(["STORY1", "STORY2", "STORY3"]))
    # help: a text of two pages (ten lines each), then the page numbers
    w("/help.str", short_table(["\n".join("HELP%d" % i for i in range(1, 16)), "1", "2", "3"]))
    w("/mWord/mWord.dat", font())
    for i, n in enumerate(["du", "qu", "zhong"]): img(n, 16, 16, 1 + i)
    img("duqu_jiao", 20, 8, 4); img("duqu_bian", 20, 8, 5)
    img("duqu_lift_up", 16, 16, 6); img("duqu_lift", 16, 16, 7); img("duqu_d", 16, 16, 8)
    img("ui", 8, 8, 0, nframes=31)
    # ui.bin: frame 0 is a filled panel; groups 0-3, 5, 19, 20 and 29 are that panel, 18 the chooser
    panel = [(1, 0, 0, 0, 176, 208)]
    groups = [[] for _ in range(30)]
    for g in (2, 3, 5, 19, 20, 29): groups[g] = panel
    groups[0] = groups[1] = [(1, 0, 0, 0, 176, 75)]
    groups[18] = [(0, 1, 60, 74, 0, 0), (0, 2, 60, 111, 0, 0)]
    ui = cstr("SEUI") + le16(10000) + u8(0) + u8(1) + bytes(4) + bytes([2, 0, 0, 0, 0, 0, 0, 96]) + bytes(4)
    ui += u8(0) + u8(len(groups))
    for g in groups:
        ui += u8(len(g)) + b"".join(le16(v) for e in g for v in e)
    w("/da/ui.bin", ui + u8(0))
    img("sound_0", 100, 20, 2); img("sound_1", 100, 20, 3)
    w("/da/menu.dat", dataimage([(16, 16, 12 + (k % 2)) for k in range(143)], PAL))
    img("an_0", 80, 12, 4); img("an_1", 80, 12, 5)
    for i in range(12): img("%02d" % i, 16, 16, i)
    img("donghua1", 176, 80, 9); img("donghua2", 176, 80, 10); img("donghua3", 176, 80, 11)
    img("sphinx_0", 64, 32, 6)
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    w("/5.mid", midi); w("/6.mid", midi)
    # items: per id its type, four unused values, the largest stack and the number of extra values
    w("/item.str", short_table_values([[0, 0, 0, 0, 0, 99, 0] for _ in range(40)]))
    # stage: the three heroes, what the scene player and the session load, the quiz texts
    for name, color in (("hero0", 1), ("hero1", 2), ("hero2", 3)):
        figure(name, color, [(-8, 0, 16, 16), (-8, -40, 16, 16), (6, -20, 16, 16)])
    hero_box = (-6, -6, 12, 6)
    config = [type_record(3, "hero0", hero_box, FIGURE_PHASES), type_record(18, "hero1", hero_box, FIGURE_PHASES),
              type_record(19, "hero2", hero_box, FIGURE_PHASES)]
    # enemies (type 76): they roam, see the hero within 60 pixels, come after him and strike; the
    # strike frame's box hits for one frame. Phases: idle, walk, alert, attack, dying, and hurt (7).
    figure("foe", 14, [(-10, 0, 20, 16), (-10, -40, 20, 16), (4, -20, 20, 20)], windup=10, strike=1)
    foe_phases = [(0, 1, 0, 7), (3, 1, 1, 7), (0, 1, 0, 7), (6, 1, 0, 7), (9, 0, 4, 4), (0, 1, 0, 7), (0, 1, 0, 7), (9, 0, 0, 7)]
    # behaviour: idle, walk, alert, retreat phases; attack mode 1; cooldown; wait range; sight box;
    # one attack: phase 3, weight, cooldown, box (24 ahead of the foe and 20 across, level with it)
    foe_ai = bytes([0, 1, 2, 1, 1, 60, 20, 40]) + b"".join(le16(v) for v in (-60, -60, 120, 120))
    foe_ai += u8(1) + bytes([3, 100, 60]) + b"".join(le16(v) for v in (0, -10, 24, 20))
    config.append(type_record(76, "", hero_box, foe_phases, foe_ai))
    # the spark of a hit (type 104), gone when its one frame has played
    img("spark", 8, 8, 8)
    w("/ch/spark.frm", frm([([(0, -4, -16, 0)], (-4, -16, 8, 8))]))
    w("/ch/spark.act", act([[(0, 4, 0, 0) + (0, 0, 0, 0) * 2]]))
    config.append(type_record(104, "spark", (0, 0, 0, 0), [(0, 0, -1, -1)]))
    # people of the town (type 21) and the marker over the one the hero touches (type 24, phase 9)
    figure("npc", 13)
    img("mark", 8, 8, 4)
    w("/ch/mark.frm", frm([([(0, -4, -8, 0)], (-4, -8, 8, 8))]))
    w("/ch/mark.act", act([[(0, 8, 0, 0) + (0, 0, 0, 0) * 2]]))
    config += [type_record(21, "npc", hero_box, FIGURE_PHASES), type_record(24, "mark", (0, 0, 0, 0), [(0, 0, 0, 0)] * 10)]
    resident = 6   # the characters named above (heroes, spark, townsman, marker) stay loaded; the foe comes with scene 2
    w("/config.dat", u8(128) + u8(resident) + u8(len(config)) + b"".join(config))
    img("0_0", 8, 8, 1); img("0_1", 8, 8, 2); img("xin", 16, 16, 3)
    for i in range(1, 10): img("b%d" % i, 16, 16, i)
    w("/quiz.str", short_table(["QUESTION", "A1", "A2", "A3", "A4", "REVEALED", "BOUGHT"]))
    w("/quiz.idx", u8(1) + u8(8) + bytes(range(7)))
    # scene 1, where a new game starts: a 20x20 map of grass (tile 1) with a wall (tile 2, blocking
    # every way) on row 6, and six townsmen (tile ids 1-6), each with an entry npcN of the script
    wall = lambda c, r: r == 6 and 8 <= c <= 11
    w("/da/t.dat", dataimage([(16, 16, 2), (16, 16, 11)], PAL))
    tile_map("m0", "t", 20, 20, lambda c, r: 15 if wall(c, r) else 0, lambda c, r: 2 if wall(c, r) else 1)
    # (layer 0 keeps its sprites in x order: its paint stops at the first one past the view)
    people = [person(40, 189, 21, 1), person(40, 260, 21, 2), person(120, 290, 21, 5), person(200, 260, 21, 3),
              person(260, 189, 21, 4), person(296, 130, 21, 6)]
    scene("/sc/scene_1_0.dat", "m0", [people, [], [], [], [], []])
    script("scene1", [
        ("start", b"\xff"),
        # talk, give 3000 coins and achievement 9, then save
        ("npc1", cmd(20, 0, 1, 0, 0) + cmd(66, -3000) + cmd(66, 9) + cmd(73) + cmd(18) + b"\xff"),
        # a cut-scene: lock the keys, move the camera, then 32 pixels up, shake, fade out and in,
        # the townsman walks to column 5, a caption, the camera back on the hero, unlock
        ("npc2", cmd(23) + cmd(0, 15, 10, 0) + cmd(1, 1, 32, 0) + cmd(14) + cmd(38, 20) + cmd(15) + cmd(21) + cmd(22)
                 + cmd(41, 0, 2, 5, 1, 0) + cmd(47, 1, 0) + cmd(4, 2, 1, 0) + cmd(24) + cmd(18) + b"\xff"),
        # the mission panel, mission 18 taken, the picture menu
        ("npc3", cmd(62, 2, 1) + cmd(50, 18) + cmd(71) + cmd(18) + b"\xff"),
        # quiz 0, whose right answer is option 1, then the result
        ("npc4", cmd(52, 0) + cmd(53, 1) + cmd(49, 3) + cmd(18) + b"\xff"),
        # the end of a run: a query of the attempts left (worth 5 points), then the upload and
        # result screens, waited for
        ("npc5", b"\x05\x12\x02\x00\x00" + u8(58) + be32(0) + cmd(59) + cmd(18) + b"\xff"),
        # the gate to scene 2, the field, arriving at tile (2, 2)
        ("npc6", cmd(60, 2, 0, 0, 2, 2) + b"\xff"),
    ], ["HELLO THERE", "LOOK", "MISSION", "RIGHT"])
    # scene 2, the field: grass, two enemies
    tile_map("m1", "t", 20, 20, lambda c, r: 0, lambda c, r: 1)
    scene("/sc/scene_2_0.dat", "m1", [[], [enemy(120, 60, 1), enemy(250, 250, 2)], [], [], [], []], [(76, "foe")])
    script("scene2", [("start", b"\xff")], ["FIELD"])
    # mission 18 ends when the hero reaches tile (15, 3) of scene 1: its entry m18_finish shows the
    # result panel and the letter; the picture menu's missions 54-64 have no target of their own
    script("m18", [("m18_finish", cmd(49, 0) + cmd(43) + cmd(18) + b"\xff")], ["DONE"])
    script("task", [("task1", cmd(20, 0, 1, 0, 0) + cmd(18) + b"\xff"), ("task2", cmd(20, 0, 1, 0, 0) + cmd(18) + b"\xff")], ["TASK"])
    missions = {18: mission("M18", 3, "m18", u8(1) + u8(0) + le16(15) + le16(3) + u8(1))}
    for i in range(54, 65):
        missions[i] = mission("M%d" % i, 2, "n", b"")
    records, offsets = b"", []
    for i in range(65):
        offsets.append(2 + 4 * 65 + len(records))
        records += missions.get(i, mission("M", 2, "n", b""))
    w("/mission.dat", le16(65) + b"".join(le32(o) for o in offsets) + records)

def mission(name, kind, script_base, target):
    """A /mission.dat record: name, type, cost, level, power, script base ("n" none), description,
    two spare bytes, then the target of its type."""
    return cstr(name) + u8(kind) + le16(0) + u8(0) + le16(0) + cstr(script_base) + cstr("D") + bytes(2) + target

def short_table_values(rows):
    return le16(len(rows)) + b"".join(le16(len(r)) + b"".join(le16(v) for v in r) for r in rows)

if __name__ == "__main__":
    main()
