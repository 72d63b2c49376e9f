#!/usr/bin/env python3
"""Writes the sprite archive (s.bin) and the placeholder image archive (i.bin).

Usage: python3 tools/sprites.py [output directory]   (default: src/main/resources)

Archive format (both files): big-endian int entry count, then per entry an int length and that
many bytes. Entry i belongs to sprite i.

Sprite entry (read by SpriteData.load), big-endian, u = unsigned, s = signed:
  u16 spriteId, u16 cellCount, u16 animCount, u16 layerCount, u16 flags,
  u8 paletteCount, u16 paletteStride
  per cell: s16 width, height, originX, originY, originXFlip, originYFlip, base, srcX, srcY
            u8 boxCount,    per box    s16 x, y, width, height, kind   (relative to the origin)
            u8 attachCount, per point  s16 (x << 8) | (y & 0xff)       (signed byte offsets)
            u8 anchorCount, per anchor s16 x, y                        (from the cell's top-left)
  per animation: u8 stepCount, per step s16 cell, u8 flipMask, u8 delay, s8 stepX, s8 stepY

Image entry: a PNG atlas. Cell c of palette p sits at (srcX, srcY + p * paletteStride). The art is
missing: every cell is one plain block of colour (some translucent, for overlays drawn on top of
other cells), and zero-size cells draw nothing.

The game runs on one screen, 360 x 640; the UI sizes below are worked out for it (see the notes
beside each sprite).
"""

import math
import os
import struct
import sys
import zlib

W, H = 360, 640


class Cell:
    def __init__(self, w, h, origin=(0, 0), color=None, alpha=255, base=0, anchors=(), boxes=None,
                 attach=(0, 0, 0)):
        self.w, self.h = w, h
        if origin == 'c':
            origin = (w // 2, h // 2)
        elif origin == 'bl':
            origin = (0, h)
        elif origin == 'tr':
            origin = (w, 0)
        self.ox, self.oy = origin
        self.color = color
        self.alpha = alpha
        self.base = base
        self.anchors = list(anchors)
        self.boxes = boxes if boxes is not None else []
        self.attach = list(attach)
        self.sx = self.sy = 0


BLANK = Cell(0, 0)


def hue_color(i, salt=0):
    """A distinct plain colour for cell i."""
    hue = ((i * 47 + salt * 29) % 360) / 60.0
    sector = int(hue)
    frac = hue - sector
    hi, lo = 220, 70
    mid_up = int(lo + (hi - lo) * frac)
    mid_down = int(hi - (hi - lo) * frac)
    return [(hi, mid_up, lo), (mid_down, hi, lo), (lo, hi, mid_up),
            (lo, mid_down, hi), (mid_up, lo, hi), (hi, lo, mid_down)][sector % 6]


class Sprite:
    def __init__(self, sid, cells, anims=None, layers=1, flags=0, palettes=1, step_delay=0):
        self.sid = sid
        self.cells = cells
        for i, c in enumerate(cells):
            if c.color is None:
                c.color = hue_color(i, sid)
        if anims is None:
            # one animation per cell: that cell, two steps of step_delay ticks (0 holds it)
            anims = [[(i, 0, step_delay, 0, 0)] * (2 if step_delay else 1) for i in range(len(cells))]
        self.anims = anims
        self.layers = layers
        self.flags = flags
        self.palettes = palettes
        self.stride = 0

    def pack(self):
        """Places each cell in the atlas (shelves, left to right)."""
        limit = max([256] + [c.w for c in self.cells])
        x = y = shelf = 0
        for c in self.cells:
            if c.w <= 0 or c.h <= 0:
                continue
            if x + c.w > limit:
                x, y, shelf = 0, y + shelf, 0
            c.sx, c.sy = x, y
            x += c.w
            shelf = max(shelf, c.h)
        self.atlas_w = max(1, max([c.sx + c.w for c in self.cells if c.w > 0] + [1]))
        self.atlas_h = max(1, y + shelf)
        self.stride = self.atlas_h if self.palettes > 1 else 0

    def data(self):
        out = bytearray()
        out += struct.pack('>HHHHHBH', self.sid, len(self.cells), len(self.anims), self.layers,
                           self.flags, self.palettes, self.stride)
        for c in self.cells:
            out += struct.pack('>9h', c.w, c.h, c.ox, c.oy, c.ox, c.oy, c.base, c.sx, c.sy)
            out += struct.pack('>B', len(c.boxes))
            for b in c.boxes:
                out += struct.pack('>5h', *b)
            out += struct.pack('>B', len(c.attach))
            for a in c.attach:
                ax, ay = (a, 0) if isinstance(a, int) else a
                out += struct.pack('>h', ((ax & 0xff) << 8 | (ay & 0xff)) - (0x10000 if ax < 0 else 0))
            out += struct.pack('>B', len(c.anchors))
            for ax, ay in c.anchors:
                out += struct.pack('>hh', ax, ay)
        for steps in self.anims:
            out += struct.pack('>B', len(steps))
            for cell, flip, delay, dx, dy in steps:
                out += struct.pack('>hBBbb', cell, flip, delay, dx, dy)
        return bytes(out)

    def image(self):
        width, height = self.atlas_w, self.atlas_h * self.palettes
        rows = [bytearray(width * 4) for _ in range(height)]
        for p in range(self.palettes):
            shade = 1.0 if p == 0 else 0.5
            for c in self.cells:
                if c.w <= 0 or c.h <= 0:
                    continue
                r, g, b = [int(v * shade) for v in c.color]
                run = bytes((r, g, b, c.alpha)) * c.w
                for yy in range(c.sy + p * self.stride, c.sy + p * self.stride + c.h):
                    rows[yy][c.sx * 4:(c.sx + c.w) * 4] = run
        return png(width, height, rows)


def png(width, height, rows):
    raw = b''.join(b'\x00' + bytes(r) for r in rows)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def cells_from(count, table, default=BLANK):
    """count cells: table maps an index (or a range) to a Cell; the rest are default."""
    cells = [default] * count
    for key, cell in table.items():
        for i in (key if isinstance(key, range) else [key]):
            cells[i] = Cell(cell.w, cell.h, (cell.ox, cell.oy), cell.color, cell.alpha, cell.base,
                            cell.anchors, cell.boxes, cell.attach)
    return [Cell(c.w, c.h, (c.ox, c.oy), c.color, c.alpha, c.base, c.anchors, c.boxes, c.attach)
            if c is default else c for c in cells]


# --- Race sprites (0-49, 51, 52, 64): 40 cells and 40 animations each, centred origins, one hit
# box per cell (the cell), three attach points. Each animation shows its own cell for two steps of
# 3 ticks, so a sequence ends after 6 ticks. Actor indexes: sprite 8 animations 0-29 (headings
# 0-23 every 15 degrees, 26, 29, 18) and attach point 2; 18 animation 17; 21 animation 10;
# 19/20 animation 1; 42 animations 0/1; 45 animation 0; setupScenery sequences up to 10 (sprite 31).

RACE_CELLS = 40


def race(sid, size=32, overrides=None, layers=1, anims=None):
    table = {range(RACE_CELLS): Cell(size, size, 'c')}
    cells = cells_from(RACE_CELLS, table)
    for i, c in (overrides or {}).items():
        cells[i] = c
    for i, c in enumerate(cells):
        c.color = c.color or hue_color(i, sid)
        c.boxes = [(-c.ox, -c.oy, c.w, c.h, 0)]
    return Sprite(sid, cells, anims=anims, layers=layers, step_delay=3)


def projectile():
    """Sprite 8: cell k < 24 heads k * 15 degrees; attach point 2 is the tail (the trail start)."""
    overrides = {}
    for k in range(RACE_CELLS):
        c = Cell(12, 12, 'c')
        tail = (0, 0)
        if k < 24:
            angle = math.radians(k * 15)
            tail = (int(round(-6 * math.cos(angle))), int(round(-6 * math.sin(angle))))
        c.attach = [(0, 0), (0, 0), tail]
        overrides[k] = c
    return race(8, overrides=overrides)


def sprite_42():
    """Two rows of arrows cycling with the tick count: animation 0 cells 0-3, 1 cells 4-7."""
    anims = [[(i, 0, 3, 0, 0)] * 2 for i in range(RACE_CELLS)]
    anims[0] = [(i, 0, 2, 0, 0) for i in range(0, 4)]
    anims[1] = [(i, 0, 2, 0, 0) for i in range(4, 8)]
    return race(42, size=24, anims=anims)


def race_sprite(sid):
    if sid in (0, 2, 3, 4, 5, 6, 7):
        # track tiles: a wall (0, tile value 1) and scenery (2-7), one 24 px tile each
        return race(sid, overrides=dict((k, Cell(24, 24, (0, 0))) for k in range(RACE_CELLS)))
    if sid == 1:
        return race(1, overrides={0: Cell(48, 32, 'c')})          # width[0]: the spread of 3 shots
    if sid == 8:
        return projectile()
    if sid == 16:
        return race(16, overrides={0: Cell(64, 64, 'c')})         # the lead's size
    if sid == 32:
        # trail dots: cells 0-9, layerCount 10 (trailLen runs 0..8 and draws cell trailLen + 1)
        return race(32, overrides=dict((k, Cell(10 - k // 2, 10 - k // 2, 'c')) for k in range(10)), layers=10)
    if sid == 37:
        return race(37, overrides={4: Cell(10, 10, 'c')})         # height[4]: a mine's box side
    if sid == 38:
        return race(38, overrides=dict((k, Cell(12, 12, 'c')) for k in range(6)))  # aim corners
    if sid == 42:
        return sprite_42()
    return race(sid)


# --- Sprite 55, the UI kit. Screen geometry (W 360, H 640):
#  0/1 up/down scroll arrows 22x20 (pressed 61/62). Origin of 0 at its top-right, of 1 at
#    (22, 10): the callers draw them at x = "right edge - 11" or "W/2 + 11" and at the panel top /
#    bottom, and the 60x60 touch areas (level select, text pages, menu list, garage) then enclose
#    the drawn arrow on every screen.
#  6/7 left/right arrows 16x30 (pressed 65/66), top-left origin: stats x 22 and W-22 fall in the
#    0..60 / 300..360 areas, the level select and garage arrows inside theirs.
#  36/37 title bar 344x50 (x 8..352); 38-40 car name bar 344x40 (40 a translucent highlight);
#    41 width 160 puts the garage's up/down arrows at x 80..102 (area 2 starts at x 60);
#    43/44 car stats panel 344x160 (44 translucent); 8/9/45 stat bars 240x12 at x 9;
#    46 price panel 200x56 above the soft keys; 47 level description 344x64 at y 486..550 (4
#    lines, so the longer descriptions scroll)
#    (31 is its 12 px text margin); 50 statistics text box 344x96 (4 lines of ~20 px);
#    53-56 panel corners and 57-60 edges 2x2: the screens put text 2 px inside a panel (statistics).
# Garage: G = H - 56 - 160 - 40 - 20 - 90 = 274: name bar 274..314, stats 344..504, bars at
#    371/408/445/482, price panel 549..605 (its two text lines at H - 3 * 16 - 32 and 16 + 7
#    below), soft keys 605..635.

FRAME = (70, 52, 30)
ARROW = (245, 245, 235)
PRESSED = (255, 190, 0)


def sprite_55():
    t = {
        0: Cell(22, 20, (22, 0), ARROW), 1: Cell(22, 20, (22, 10), ARROW),
        61: Cell(22, 20, (22, 0), PRESSED), 62: Cell(22, 20, (22, 10), PRESSED),
        6: Cell(16, 30, (0, 0), ARROW), 7: Cell(16, 30, (0, 0), ARROW),
        65: Cell(16, 30, (0, 0), PRESSED), 66: Cell(16, 30, (0, 0), PRESSED),
        8: Cell(240, 12, (0, 0), (60, 200, 60)), 9: Cell(240, 12, (0, 0), (240, 220, 60)),
        45: Cell(240, 12, (0, 0), (90, 90, 90)),
        31: Cell(12, 12, (0, 0), (120, 120, 120)),
        36: Cell(344, 50, (0, 0), (40, 70, 130)), 37: Cell(344, 50, (0, 0), (40, 70, 130)),
        38: Cell(344, 40, (0, 0), (50, 90, 150)), 39: Cell(344, 40, (0, 0), (50, 90, 150)),
        40: Cell(344, 40, (0, 0), (255, 230, 120), alpha=80),
        41: Cell(160, 20, (0, 0), (100, 100, 100)),
        43: Cell(344, 160, (0, 0), (200, 190, 160)),
        44: Cell(344, 160, (0, 0), (255, 240, 150), alpha=70),
        46: Cell(200, 56, (0, 0), (210, 200, 170)),
        47: Cell(344, 64, (0, 0), (215, 205, 175)),
        50: Cell(344, 96, (0, 0), (215, 205, 175)),
    }
    for i in range(53, 61):
        t[i] = Cell(2, 2, (0, 0), FRAME)
    return Sprite(55, cells_from(67, t))


# --- Sprite 58, menu rows and soft keys. 0/1 the list row 300x18 (normal/highlighted), about the
# large font's height, as the menu title's layout assumes (GameScreens.renderMenuScreen): rows are
# 60 px apart and entryHeight = 18 <= 60. 2 the soft-key bar, 360x60 (its height is what text pages
# leave at the bottom). Soft-key icons 80x30 sit inside the 90x60 touch corners: left icons
# (17, 18, 19, 21, overlay 36) drawn at (0, H) have origin (-5, 35), so they cover x 5..85,
# y 605..635 (the garage's price panel ends 5 px above icon 21); right icons (11, overlay 37)
# drawn at (W, H) have origin (85, 35): x 275..355. 9 is the empty "no key" icon (0x0). 8 is the
# bottom-centre button 80x30 drawn at (W/2, H), origin (40, 35): x 140..220 inside the 90x60
# area at x 135..225; 34 its pressed state.

def sprite_58():
    t = {
        0: Cell(300, 18, (0, 0), (150, 180, 225)), 1: Cell(300, 18, (0, 0), (200, 110, 30)),
        2: Cell(360, 60, (0, 0), (30, 30, 40)),
        8: Cell(80, 30, (40, 35), (70, 110, 170)), 34: Cell(80, 30, (40, 35), PRESSED),
        11: Cell(80, 30, (85, 35), (190, 60, 60)),
        17: Cell(80, 30, (-5, 35), (60, 170, 70)), 18: Cell(80, 30, (-5, 35), (200, 170, 40)),
        19: Cell(80, 30, (-5, 35), (220, 120, 40)), 21: Cell(80, 30, (-5, 35), (60, 150, 90)),
        36: Cell(80, 30, (-5, 35), (0, 0, 0), alpha=110), 37: Cell(80, 30, (85, 35), (0, 0, 0), alpha=110),
    }
    return Sprite(58, cells_from(38, t))


# --- Sprite 65, the race HUD and the help pictures. Cells 0/1 (360x40 each) are the top and bottom
# HUD bars whose heights the race view subtracts (view height 560). Touch controls are placed by
# their origins when drawn at (0, H): top-left = (-originX, H - originY).
#   3 joystick base 150x150 at (10, H-150); 5/6 its left/right arrows 50x50 at (10, H-100) and
#   (110, H-100), so the joystick centre MenuController computes is (85, H-75) = the base's centre;
#   2/4 up/down arrows at (60, H-150) / (60, H-50); 7 the knob 40x40 at (65, H-95); all inside the
#   joystick touch area x 0..225, y H-187..H. 19 (40x20) sets the dead zone (+-20 x, +-10 y).
#   8/9/10 the race buttons: 50x50 at (297, H-146), 50x50 at (232, H-71), 60x60 at (292, H-76);
#   their 60x60 touch areas do not overlap each other or the joystick.
# 23 is the help line height (20) and the first help picture (48x20); 24-30 pictures 48x40. Help
# pictures are drawn at their bottom-left corner; bases (text start beside them) are 56.

def sprite_65():
    t = {
        0: Cell(360, 40, (0, 0), (20, 30, 60)), 1: Cell(360, 40, (0, 0), (20, 30, 60)),
        2: Cell(50, 50, (-60, 150), (200, 200, 200)), 3: Cell(150, 150, (-10, 150), (60, 60, 80)),
        4: Cell(50, 50, (-60, 50), (200, 200, 200)), 5: Cell(50, 50, (-10, 100), (200, 200, 200)),
        6: Cell(50, 50, (-110, 100), (200, 200, 200)), 7: Cell(40, 40, (-65, 95), (240, 240, 240)),
        8: Cell(50, 50, (-297, 146), (80, 160, 220)), 9: Cell(50, 50, (-232, 71), (80, 200, 120)),
        10: Cell(60, 60, (-292, 76), (220, 80, 60)),
        19: Cell(40, 20, 'c', (255, 255, 255), alpha=60),
        23: Cell(48, 20, 'bl', base=56),
    }
    for i in list(range(11, 19)) + [20, 21, 22]:
        t[i] = Cell(24, 24)
    for i in range(24, 31):
        t[i] = Cell(48, 40, 'bl', base=56)
    return Sprite(65, cells_from(31, t))


# --- Sprite 57, the level map. 0 the map 320x300, drawn at x 20, y 97..397 (between the title bar
# 15..65 and the description panel at 430); its anchors are the level dots 0-9. 2 a 40x40 glow
# under the selected dot, 3 the 36x36 crosshair marker (translucent), 4/6 the selected dot
# (newest / done) 24x24, 5/7 level dots 16x16 (newest / done); all centred.

LEVEL_POINTS = [(40, 260), (110, 240), (180, 262), (250, 236), (284, 172),
                (214, 150), (144, 170), (74, 140), (60, 70), (160, 48)]


def sprite_57():
    t = {
        0: Cell(320, 300, (0, 0), (90, 140, 90), anchors=LEVEL_POINTS),
        2: Cell(40, 40, 'c', (255, 255, 160)), 3: Cell(36, 36, 'c', (255, 255, 255), alpha=90),
        4: Cell(24, 24, 'c', (240, 80, 60)), 5: Cell(16, 16, 'c', (240, 80, 60)),
        6: Cell(24, 24, 'c', (250, 210, 60)), 7: Cell(16, 16, 'c', (250, 210, 60)),
    }
    return Sprite(57, cells_from(8, t))


# --- Sprites 61/62, statistics. 61: ranks 0-5 40x40, level slots 6-14 60x50 (+ star 15, 14x14,
# three fit in a slot), awards 16-29 50x50. 62: cursor 0 64x54 (drawn 2 px up-left of a slot,
# translucent), locked slots 1-9 60x50, locked awards 10-23 50x50, award focus 24-37 (translucent).
# With small lines of 16-20 px the five gaps of the stats layout come to 41-44 px; slot columns
# sit at x 80/150/220 and award columns at 77/155/233, as the touch columns expect.

def sprite_61():
    t = {range(0, 6): Cell(40, 40), range(6, 15): Cell(60, 50), 15: Cell(14, 14, (0, 0), (255, 230, 40)),
         range(16, 30): Cell(50, 50)}
    return Sprite(61, cells_from(30, t))


def sprite_62():
    t = {0: Cell(64, 54, (0, 0), (255, 255, 255), alpha=90),
         range(1, 10): Cell(60, 50, (0, 0), (80, 80, 80)),
         range(10, 24): Cell(50, 50, (0, 0), (80, 80, 80)),
         range(24, 38): Cell(50, 50, (0, 0), (255, 255, 255), alpha=90)}
    return Sprite(62, cells_from(38, t))


# --- The rest of the menu sprites.
# 50 intro logo 240x120, centred origin (drawn at the screen centre), animation 0.
# 53 cars 0-7 60x56 (the garage diagonal is 67 px), cell 8 a translucent lock; palette 1 (the
#    lower half of the atlas) is the darker, not highlighted, car.
# 54 garage backdrop 240x340, drawn at (W, 0): origin at its top-right.
# 56 the splash: animation 0 spins cells 0, 2, 3, 4 (120x120, centred); 1 the banner 360x80.
# 59 background tile 90x640 (four across). 60 title logo 240x120 at y 22: the menu list gets
#    640 - 141 - 60 = 439 px, 7 rows of 60 (6 with scroll arrows).
# 63 loading bar: 0 track and 1 fill tiles 40x12, 2 the 8x12 progress head centred on the fill end.

def sprite_50():
    return Sprite(50, [Cell(240, 120, 'c', (230, 120, 40))])


def sprite_53():
    t = {range(0, 8): Cell(60, 56), 8: Cell(60, 56, (0, 0), (0, 0, 0), alpha=130)}
    return Sprite(53, cells_from(9, t), palettes=2)


def sprite_54():
    return Sprite(54, [Cell(240, 340, 'tr', (40, 50, 70))])


def sprite_56():
    cells = [Cell(120, 120, 'c', (240, 200, 60)), Cell(360, 80, (0, 0), (30, 60, 110)),
             Cell(120, 120, 'c', (240, 140, 60)), Cell(120, 120, 'c', (240, 80, 60)),
             Cell(120, 120, 'c', (240, 140, 60))]
    anims = [[(c, 0, 3, 0, 0) for c in (0, 2, 3, 4)], [(1, 0, 0, 0, 0)]]
    return Sprite(56, cells, anims=anims)


def sprite_59():
    return Sprite(59, [Cell(90, 640, (0, 0), (120, 160, 200))])


def sprite_60():
    return Sprite(60, [Cell(240, 120, (0, 0), (230, 120, 40))])


def sprite_63():
    return Sprite(63, [Cell(40, 12, (0, 0), (50, 50, 60)), Cell(40, 12, (0, 0), (80, 200, 90)),
                       Cell(8, 12, (4, 0), (255, 255, 255))])


MENU = {50: sprite_50, 53: sprite_53, 54: sprite_54, 55: sprite_55, 56: sprite_56, 57: sprite_57,
        58: sprite_58, 59: sprite_59, 60: sprite_60, 61: sprite_61, 62: sprite_62, 63: sprite_63,
        65: sprite_65}

SPRITE_COUNT = 66


def build(sid):
    return MENU[sid]() if sid in MENU else race_sprite(sid)


def archive(entries):
    out = bytearray(struct.pack('>i', len(entries)))
    for e in entries:
        out += struct.pack('>i', len(e)) + e
    return bytes(out)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'src', 'main', 'resources')
    os.makedirs(target, exist_ok=True)
    data, images = [], []
    for sid in range(SPRITE_COUNT):
        sprite = build(sid)
        sprite.pack()
        data.append(sprite.data())
        images.append(sprite.image())
    for name, entries in (('s.bin', data), ('i.bin', images)):
        with open(os.path.join(target, name), 'wb') as f:
            f.write(archive(entries))
    print('wrote %d sprites to %s (s.bin %d bytes, i.bin %d bytes)' % (
        SPRITE_COUNT, os.path.normpath(target), sum(map(len, data)), sum(map(len, images))))


if __name__ == '__main__':
    main()
