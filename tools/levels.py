#!/usr/bin/env python3
"""Writes the level archive (l.bin): ten levels, 0-9, read by GameScene.

Usage: python3 tools/levels.py [output directory]   (default: src/main/resources)

Archive format (as s.bin/i.bin, read by ResourceLoader): big-endian int entry count, then per
entry an int length and that many bytes. Level L has three entries:
  3L     track:   u8 theme, u8 variant, u8 flags (1 altSkin, 2 altVariant, 4 usesItems,
                  8 bossStage), u8 raceMode, u16 columns, u16 rows, rows * columns u8 tiles
                  (row-major from the top row), s16 startX, s16 startY (pixels).
  3L + 1 scripts: u8 round count; per round u16 steps, s16 chain (object index or -1), u8 point
                  count, per point s16 x, s16 y (pixels), u8 event count, per event u8 type,
                  u16 step, s16 extra, s16 target (object index, -1 none; event 10: a tile
                  number), u8 point, s16 param.
  3L + 2 objects: u16 count, then records: s16 y, u8 kind, s16 x, s16 sprite, u8 group, s16 arg,
                  u8 n + n s16 state values (kind 2's state[1] a y in pixels), u8 n + n
                  (s16 x, s16 y, s16 z) path points,
                  u8 n + n child records (same format).
All values are big-endian. Object and event indexes name the top-level objects in file order.

The world is 15 columns of 24-pixel tiles (360 px, the screen width) and 120-220 rows; the car
starts at the bottom middle and drives up. Tile 1 blocks (walls, obstacles), 2-7 are scenery
drawn with the scenery sprite of that number (only placed outside the walls), 0 is road. Every
level but the last ends in a stage-complete band (kind 106) at the top with a finish line (kind
120) just below it. Level 4 is the garage-less level (raceMode 1, so sprite 8 is not loaded: no
kind 2); level 9 is the boss level (bossStage, raceMode 5, triggers 118, 107 and 108; sprite 37
is not loaded there, so no kind 2 either), whose road ends at a wall: the boss's end wins it.
"""

import os
import random
import struct
import sys
from collections import deque

from sprites import archive

COLS = 15
TILE = 24
WIDTH = COLS * TILE          # 360, the screen width
VIEW = 560                   # race view height: 640 minus the two 40 px HUD bars
BANDS = 66                   # GameScene loads the track in 66 bands

CHILD_MODES = (4, 5, 8, 19, 29)        # Mount modes whose children are drawn

# Groups: 0 scenery and triggers, 1 enemies and spawners, 2 enemy parts (children).
G_SCENE, G_ENEMY, G_PART = 0, 1, 2


class Obj:
    def __init__(self, kind, x, y, sprite=-1, group=G_SCENE, arg=-1, state=(), path=(), children=()):
        self.kind, self.x, self.y = kind, int(x), int(y)
        self.sprite, self.group, self.arg = sprite, group, arg
        self.state = [int(v) for v in state]
        self.path = [tuple(int(v) for v in p) for p in path]
        self.children = list(children)

    def pack(self):
        out = bytearray(struct.pack('>hBhhBh', self.y, self.kind, self.x, self.sprite, self.group, self.arg))
        out += struct.pack('>B', len(self.state))
        for v in self.state:
            out += struct.pack('>h', v)
        out += struct.pack('>B', len(self.path))
        for p in self.path:
            out += struct.pack('>hhh', *p)
        out += struct.pack('>B', len(self.children))
        for c in self.children:
            out += c.pack()
        return bytes(out)

    def walk(self):
        yield self
        for c in self.children:
            for o in c.walk():
                yield o


class Round:
    """A round script. chain and event targets are Obj references, resolved to indexes on pack."""

    def __init__(self, steps, chain=None):
        self.steps, self.chain = steps, chain
        self.points, self.events = [], []

    def point(self, x, y):
        self.points.append((int(x), int(y)))
        return len(self.points) - 1

    def event(self, kind, step, extra=0, target=None, point=0, param=0):
        self.events.append((kind, step, extra, target, point, param))

    def pack(self, index_of):
        out = bytearray(struct.pack('>Hh', self.steps, -1 if self.chain is None else index_of[id(self.chain)]))
        out += struct.pack('>B', len(self.points))
        for x, y in self.points:
            out += struct.pack('>hh', x, y)
        out += struct.pack('>B', len(self.events))
        for kind, step, extra, target, point, param in sorted(self.events, key=lambda e: e[1]):
            t = target if kind == 10 else -1 if target is None else index_of[id(target)]
            out += struct.pack('>BHhhBh', kind, step, extra, t, point, param)
        return bytes(out)


class Level:
    def __init__(self, num, theme, variant, flags, mode, rows):
        self.num, self.theme, self.variant, self.flags, self.mode = num, theme, variant, flags, mode
        self.rows = rows
        self.height = rows * TILE
        self.rng = random.Random(7919 * (num + 1))
        self.tiles = [[0] * COLS for _ in range(rows)]
        self.left = [0] * rows        # wall column on each side, per row
        self.right = [COLS - 1] * rows
        self.objects = []
        self.rounds = []
        self.start = (WIDTH // 2, self.height - 60)

    @property
    def boss(self):
        return bool(self.flags & 8)

    def add(self, obj):
        self.objects.append(obj)
        return obj


    def ordered(self):
        # Top to bottom, the order the bands load them in.
        return sorted(self.objects, key=lambda o: (o.y, o.kind, o.x))

    def track_bytes(self):
        out = bytearray(struct.pack('>BBBBHH', self.theme, self.variant, self.flags, self.mode, COLS, self.rows))
        for row in self.tiles:
            out += bytes(row)
        out += struct.pack('>hh', *self.start)
        return bytes(out)

    def script_bytes(self):
        index_of = dict((id(o), i) for i, o in enumerate(self.ordered()))
        out = bytearray(struct.pack('>B', len(self.rounds)))
        for r in self.rounds:
            out += r.pack(index_of)
        return bytes(out)

    def objects_bytes(self):
        objs = self.ordered()
        out = bytearray(struct.pack('>H', len(objs)))
        for o in objs:
            out += o.pack()
        return bytes(out)


PALETTES = {0: (2, 3), 1: (4, 5), 2: (6, 7), 3: (2, 6), 4: (3, 5, 7)}
TOP_CLEAR = 32      # rows kept plain at the top: the final straight (autopilot), finish line, band
ARENA_ROW = 24      # the boss level's road ends at a wall in this row
BOSS_HP = 60        # the boss's hit points (trigger 118's state[4])
BOTTOM_CLEAR = 15   # rows kept plain at the bottom: the start area


def drivable(lv):
    """True when a car two tiles wide can get from the bottom row to the top row on road (0)."""
    rows, t = lv.rows, lv.tiles

    def ok(r, c):
        return 0 <= c < COLS - 1 and t[r][c] == 0 and t[r][c + 1] == 0

    seen = set((rows - 1, c) for c in range(COLS - 1) if ok(rows - 1, c))
    queue = deque(seen)
    while queue:
        r, c = queue.popleft()
        if r == 0:
            return True
        for nr, nc in ((r - 1, c), (r + 1, c), (r, c - 1), (r, c + 1)):
            if 0 <= nr < rows and (nr, nc) not in seen and ok(nr, nc):
                seen.add((nr, nc))
                queue.append((nr, nc))
    return False


def paint_walls(lv, lo, hi):
    pal = PALETTES[lv.theme]
    for r in range(lo, hi + 1):
        L, R = lv.left[r], lv.right[r]
        for c in range(COLS):
            if c == L or c == R:
                lv.tiles[r][c] = 1
            elif c < L or c > R:
                # scenery behind the walls; variant 1 shifts the pattern
                lv.tiles[r][c] = pal[(r // 2 + c + lv.variant + lv.rng.randint(0, 1)) % len(pal)]
            elif lv.tiles[r][c] != 1:
                lv.tiles[r][c] = 0


def build_tiles(lv):
    d, rng, rows = lv.num, lv.rng, lv.rows
    paint_walls(lv, 0, rows - 1)
    kinds = ['open', 'narrow', 'island', 'obstacles']
    if d >= 1:
        kinds.append('chicane')
    if d >= 4:
        kinds += ['obstacles', 'narrow']
    r = rows - BOTTOM_CLEAR - 1
    segments = []
    while r > TOP_CLEAR + 3:
        kind = rng.choice(kinds)
        length = rng.randint(5, 9 + d // 2)
        lo = max(TOP_CLEAR + 1, r - length + 1)
        segments.append((kind, lo, r))
        if kind == 'narrow':
            a = rng.randint(1, 2 + (d >= 5))
            b = rng.randint(1, 2 + (d >= 5))
            if a + b > 5:
                b = 5 - a
            for y in range(lo, r + 1):
                lv.left[y], lv.right[y] = a, COLS - 1 - b
        elif kind == 'chicane':
            half = (lo + r + 1) // 2
            shift = 4 + (d >= 7)
            first_right = rng.random() < 0.5
            for y in range(lo, r + 1):
                lower = y >= half
                if lower == first_right:
                    lv.left[y], lv.right[y] = 0, COLS - 1 - shift
                else:
                    lv.left[y], lv.right[y] = shift, COLS - 1
        paint_walls(lv, lo, r)
        if kind == 'island':
            width = rng.randint(1, 2 if d < 5 else 3)
            c0 = 7 - width // 2
            for y in range(lo + 1, r):
                for c in range(c0, c0 + width):
                    lv.tiles[y][c] = 1
        elif kind == 'obstacles':
            wanted = 2 + d // 2 + rng.randint(0, 1)
            tries = 0
            while wanted > 0 and tries < 40:
                tries += 1
                y = rng.randint(lo, r)
                w = rng.randint(1, 2)
                c = rng.randint(lv.left[y] + 2, lv.right[y] - 1 - w)
                cells = [(y, c + k) for k in range(w)]
                if any(lv.tiles[yy][cc] != 0 for yy, cc in cells):
                    continue
                for yy, cc in cells:
                    lv.tiles[yy][cc] = 1
                # keep a lane at least three tiles wide in the row, and the road passable
                run = best = 0
                for cc in range(COLS):
                    run = run + 1 if lv.tiles[y][cc] == 0 else 0
                    best = max(best, run)
                if best < 3 or not drivable(lv):
                    for yy, cc in cells:
                        lv.tiles[yy][cc] = 0
                    continue
                wanted -= 1
        r = lo - 1 - rng.randint(2, max(2, 5 - d // 3))
    lv.segments = segments
    assert drivable(lv), 'level %d: road blocked' % lv.num


def road_x(lv, y, rng, margin=1, avoid=()):
    """An x in pixels on open road in the row of y, a tile or more from the walls."""
    r = min(lv.rows - 1, max(0, y // TILE))
    cols = [c for c in range(lv.left[r] + 1 + margin, lv.right[r] - margin)
            if all(lv.tiles[rr][c] == 0 for rr in range(max(0, r - 1), min(lv.rows, r + 2)))
            and all(abs(c * TILE + 12 - a) >= 48 for a in avoid)]
    if not cols:
        cols = [c for c in range(lv.left[r] + 1, lv.right[r]) if lv.tiles[r][c] == 0] or [7]
    return rng.choice(cols) * TILE + 12


def enemy_state(mode, hp, speed, fire, score):
    # [0] 0 active, [1] mode, [2] hit points, [3] full hit points, [4] 0 (1 = spawned/woken),
    # [5] speed (fixed point, px << 10), [6] fire interval in ticks, [7] 0 (ticks since the last
    # shot), [8] value (coins for the kill), [9] 1024 (shot speed, 1024 = 6 px per tick): the
    # slots the boss code fills (Actor.activate, kind 118), with milder values. [10]-[14] are
    # Mount's own (station, waits, phases) and start at 0.
    return [0, mode, hp, hp, 0, speed, fire, 0, score, 1024, 0, 0, 0, 0, 0]


def part(x, y, sprite):
    """A child part (kind 70, arg 6: a waiting effect) drawn with its Mount in modes 4/5/8/19/29.
    Its wait (state[2]) is long, so it never goes off even if something updates it."""
    return Obj(70, x, y, sprite, G_PART, 6, state=[0, 6, 30000, 0])


def make_path(lv, x, y, rng, points):
    path = []
    px = x
    for k in range(points):
        py = max(24, y - 72 * (k + 1) - rng.randint(0, 48))
        px = road_x(lv, py, rng) if rng.random() < 0.8 else px
        z = 2 + lv.num // 3 if k % 2 == 0 else 20 + 5 * rng.randint(0, 4)   # speed, then a wait
        # (Mount: z below 16 is the px-per-tick speed to the point, 16 or more a wait there)
        path.append((px, py, z))
    return path


def make_enemy(lv, x, y, rng, modes, sprites, kind=50, hp=None, children_ok=True):
    d = lv.num
    mode = rng.choice(modes)
    sprite = rng.choice(sprites)
    if hp is None:
        hp = 1 + d // 2 + rng.randint(0, 1 + d // 3)
    speed = 2048 + 256 * d + 512 * rng.randint(0, 2)
    fire = max(30, 120 - 8 * d - 10 * rng.randint(0, 2))
    path = []
    if rng.random() < 0.45 + 0.05 * d:
        path = make_path(lv, x, y, rng, rng.randint(2, 3 + d // 4))
    children = []
    if children_ok and mode in CHILD_MODES and rng.random() < 0.5:
        children = [part(x, y - 16, rng.choice((33, 34, 36, 39, 43)))]
    return Obj(kind, x, y, sprite, G_ENEMY, mode, state=enemy_state(mode, hp, speed, fire, 100 + 25 * d),
               path=path, children=children)


def make_spawner(lv, kind, x, y, rng, modes, sprites, active, count, interval, countdown):
    d = lv.num
    mode = rng.choice([m for m in modes if m != 20] or [4])
    hp = 1 + d // 3
    st = enemy_state(mode, hp, 2048 + 256 * d, max(40, 120 - 8 * d), 50 + 10 * d)
    st[0] = 1 if active else 0
    st += [count, interval, 0, countdown]        # [15] spawns, [16] interval, [17], [18] countdown
    path = make_path(lv, x, y, rng, 2) if rng.random() < 0.5 else []
    children = [part(x, y - 16, rng.choice((34, 36, 39)))] if mode in CHILD_MODES and rng.random() < 0.5 else []
    return Obj(kind, x, y, rng.choice(sprites), G_ENEMY, mode, state=st, path=path, children=children)


def band(kind, y, height, state_tail=(), x=0, width=WIDTH, children=()):
    """A trigger rectangle at (x, y) top-left: state[0] 0, [1] width, [2] height, then the tail."""
    return Obj(kind, x, y, -1, G_SCENE, -1, state=[0, width, height] + list(state_tail), children=children)


def add_round(lv, y, near, prop, chain=None, scroll=0, leadin=0, hud=0, extras=(), steps=36):
    """A kind-100 trigger at y (a 48 px band) and its round: the camera glides ahead and back,
    the nearest enemy is shown off (frame, a nudge), a prop is mirrored."""
    rng = lv.rng
    index = len(lv.rounds)
    trig = lv.add(band(100, y, 48, [index, leadin, 0, hud if lv.boss else scroll]))
    rnd = Round(steps, chain)
    ahead = rnd.point(WIDTH // 2, max(VIEW // 2, y - 320))
    back = rnd.point(WIDTH // 2, min(lv.height - VIEW // 2, y + 48 - 140))
    rnd.event(0, 0, point=ahead, param=12)
    if near is not None:
        dest = rnd.point(min(WIDTH - 48, max(48, near.x + rng.choice((-48, 48)))), near.y - 24)
        rnd.event(3, 6, extra=1, target=near, param=1)
        rnd.event(2, 10, target=near, point=dest, param=rng.choice((0, 8)))
        rnd.event(3, 16, extra=1, target=near, param=0)
    if prop is not None:
        rnd.event(9, 8, target=prop, param=1)
        rnd.event(9, 18, target=prop, param=0)
    for e in extras:
        rnd.event(*e)
    rnd.event(0, 22, point=back, param=12)
    lv.rounds.append(rnd)
    return trig, rnd


def nearest_enemy(lv, y, above=600):
    cands = [o for o in lv.objects if o.kind == 50 and y - above < o.y < y]
    return max(cands, key=lambda o: o.y) if cands else None


def populate(lv):
    d, rng, H = lv.num, lv.rng, lv.height
    sx, sy = lv.start
    modes = [4, 5, 8, 9]
    if d >= 1:
        modes += [19]
    if d >= 2:
        modes += [12, 29]
    if d >= 3:
        modes += [13, 28]
    if d >= 4:
        modes += [22]                  # gun mounts (Mount shows them by their stage's cell)
    if d >= 5:
        modes += [15, 20, 23]
    sprites = [19, 20, 26]
    for lvl, extra in ((1, (33, 34)), (2, (36,)), (3, (39,)), (4, (43,)), (5, (23, 24)), (7, (21,))):
        if d >= lvl:
            sprites += list(extra)

    # End of the level: stage-complete band at the very top, the finish line just below it. The
    # boss level has none: the road ends at a wall (ARENA_ROW), and the boss's end completes it.
    if lv.boss:
        lv.tiles[ARENA_ROW] = [1] * COLS
        modes = [m for m in modes if m not in (13, 15, 20, 23, 29)]
    else:
        lv.add(band(106, 0, 48, [0, 0]))
        lv.add(band(120, 96, 24, [0]))

    # Enemies from the start area up to the finish, two or three in the first screen.
    count = 8 + 3 * d if not lv.boss else 10
    end = (ARENA_ROW + 1) * TILE if lv.boss else 0
    top, bottom = 420 + end, sy - 220
    gap = (bottom - top) / float(count - 1)
    for k in range(count):
        y = int(bottom - k * gap + rng.randint(-30, 30))
        if k == 0:
            y = bottom
        x = road_x(lv, y, rng)
        kind = 51 if d >= 2 and rng.random() < 0.2 else 50
        lv.add(make_enemy(lv, x, y, rng, modes, sprites, kind))
        # formations: a wing-mate beside some of them, more often later
        if d >= 3 and rng.random() < min(0.35, 0.06 * d) and y < bottom - 300:
            x2 = road_x(lv, y, rng, avoid=(x,))
            lv.add(make_enemy(lv, x2, y - 24, rng, modes, sprites, 50, children_ok=False))
    # one more low enemy so the first screen is never empty of targets
    lv.add(make_enemy(lv, road_x(lv, sy - 420, rng), sy - 420, rng, modes[:4], sprites[:3]))

    # Scenery objects at the roadside: layered (40) and hovering (30).
    props = []
    for k in range(2 + d // 3):
        y = int(H * (0.15 + 0.7 * (k + 0.5) / (2 + d // 3)))
        r = y // TILE
        x = (lv.left[r] + 1) * TILE + 12 if k % 2 == 0 else lv.right[r] * TILE - 12
        props.append(lv.add(Obj(40, x, y, rng.choice((27, 31)))))
    hovers = []
    for k in range(1 + d // 4):
        y = int(H * (0.25 + 0.5 * rng.random()))
        hovers.append(lv.add(Obj(30, rng.choice((60, 300)), y, rng.choice((35, 45)))))

    # Pickups (kind 20, sprite 52) on the road of the levels that use items: group 0 a plain item,
    # group n (1-7) the special item n - 1 of levels 2-8. A separate generator keeps the layout.
    if lv.flags & 4:
        pick = random.Random(7000 + d)
        for k in range(4 + d):
            y = int(sy - 300 - (sy - 600 - end) * (k + 0.5) / (4 + d))
            lv.add(Obj(20, road_x(lv, y, pick), y, 52, d - 1 if k == 2 and 2 <= d <= 8 else 0))

    # Spawners (nests). Each sleeps until the view reaches its 119 trigger below it: a type 56 is
    # woken 60 px below, as it comes into view, and sends out its enemies as the car comes up; a
    # type 55 pauses within a view height of the view, so it is woken 1100 px below and its
    # enemies meet the car. (A boss stage never spends a spawner's count: level 9's one slow type
    # 55 runs from the start.)
    if d >= 2:
        for k in range(1 if lv.boss else 1 + (d - 2) // 3):
            y = int(H * (0.2 + 0.4 * rng.random()))
            kind = 55 if lv.boss else (56 if (k + d) % 2 else 55)
            interval = 300 if lv.boss else max(45, 100 - 6 * d)
            nest = make_spawner(lv, kind, road_x(lv, y, rng), y, rng, modes, sprites, lv.boss,
                                2 + d // 3, interval, 30 + 10 * k)
            if lv.boss:
                lv.add(nest)
            else:
                lv.add(band(119, min(sy - 300, y + (60 if kind == 56 else 1100)), 48, [-1, 1], children=[nest]))

    # Other triggers.
    extra_trigs = {}
    if d in (1, 3, 6, 8):
        extra_trigs[104] = lv.add(band(104, int(H * 0.55), 48, [-1]))
    if d in (2, 5, 7, 8):
        extra_trigs[116] = lv.add(band(116, int(H * 0.5) - 90, 48, [-1]))
    if d in (3, 6, 8):
        # a wave: 12 * 15 updates long, a pickup every 15, then the pending wave
        extra_trigs[117] = lv.add(band(117, int(H * 0.62), 48, [-1, 12, 1, 1]))
    if d >= 3 and not lv.boss:
        y = int(H * 0.4)
        kids = [make_spawner(lv, 55 if d % 2 else 56, road_x(lv, y - 200, rng), y - 200, rng, modes, sprites,
                             False, 2 + d // 3, max(45, 90 - 5 * d), 20)]
        for k in range(1 + d // 4):
            ey = y - 120 - 90 * k
            e = make_enemy(lv, road_x(lv, ey, rng), ey, rng, modes, sprites, 50)
            kids.append(e)
        extra_trigs[119] = lv.add(band(119, y, 48, [-1, len(kids)], children=kids))
    if lv.boss:
        # The boss and its two guards arrive from below once the car passes 118 (state[3] -1, not
        # yet run; state[4] the boss's hit points). 107, 700 px on, sends the car back near the
        # start, turned round (phase 4); 108 at the bottom gives it full power at its first hit
        # there and turns it to the fight (phase 0).
        lv.add(band(118, H - 1300, 24, [-1, BOSS_HP]))
        lv.add(band(107, H - 2000, 48, [-1]))
        lv.add(band(108, H - 24, 24, [-1]))
    if d in (2, 5):
        # a cutscene (state[3] -1, not yet run): 103 puts the car below the aim marker in phase 3,
        # 109 on its own row in phase 6; the phase ends with the cutscene
        lv.add(band(103 if d == 2 else 109, int(H * 0.42), 48, [-1]))
    if d == 2:
        # a launcher (kind 2) beside the start rises and bursts over the road ahead: state[1] the
        # y (pixels) a quarter view below which it bursts, state[2] its shots
        lv.add(Obj(2, sx - 96, sy - 40, 8, G_SCENE, -1, state=[0, sy - 700, 9]))
    if 5 <= d <= 8:
        # autopilot over the last stretch: state[3] -1, state[4] wait, state[5] fuse
        lv.add(band(121, 240, 48, [-1, 20, 90]))

    # Rounds (kind-100 triggers and their scripts).
    if lv.boss:
        # One round at the start: in a boss stage any enemy near the view fires every round trigger
        # below it, so there is exactly one. state[6] becomes hudFlags (2 shows the aim marker).
        y = sy - 120
        add_round(lv, y, None, props[-1], hud=2, leadin=1,
                  extras=[(5, 4, 0, None, 0, 1)])
        return
    fractions = [0.72, 0.5, 0.36][:1 + (d + 1) // 4]
    chains = {2: 116, 3: 119, 5: 116, 6: 104, 7: 119, 8: 104}
    for k, f in enumerate(fractions):
        y = int(H * f) // TILE * TILE
        near = nearest_enemy(lv, y)
        prop = props[k % len(props)]
        chain = extra_trigs.get(chains.get(d)) if k == 0 else None
        extras = []
        if d >= 3 and near is not None and near.kind == 50 and k == len(fractions) - 1:
            extras.append((4, 14, 0, near, 0, rng.choice([m for m in modes if m not in (22, 24)])))
        if d == 6 and near is not None and k == 0:
            extras += [(1, 12, 0, near, 1, 0), (1, 20, 0, None, 0, 0)]   # set, then clear, a round target
        if d in (2, 7) and k == 0 and hovers:
            extras.append((7, 20, 0, hovers.pop(), 0, 0))                 # the hover leaves
        if d in (1, 4):
            extras.append((5, 2, 0, None, 0, d))
        if d == 1:
            # a gate: a wall across the road 240 px ahead that three chained event 10s open
            # (Game.linkTiles: tiles from..to, a tile number row * COLS + column, become road)
            row = (y - 240) // TILE
            lv.tiles[row][lv.left[row] + 1:lv.right[row]] = [1] * (lv.right[row] - lv.left[row] - 1)
            cuts = [lv.left[row] + 1 + (lv.right[row] - lv.left[row] - 2) * i // 3 for i in range(4)]
            for i in range(3):
                extras.append((10, 11 + i, row * COLS + cuts[i], row * COLS + cuts[i + 1], 0, 0))
        scroll = 4 if d in (5, 7) and k == 0 else 0
        add_round(lv, y, near, prop, chain=chain, scroll=scroll, leadin=k % 2, extras=extras)
        if scroll:
            # A scrolling round locks the view until another round trigger with no scroll fires;
            # this one sits inside the scrolled view, 160 px up.
            lv.add(band(100, y - 160, 48, [len(lv.rounds), 0, 0, 0]))
            release = Round(2)
            release.point(WIDTH // 2, y - 160)
            lv.rounds.append(release)


# num: (theme, variant, flags, raceMode, rows)
LEVELS = [
    (0, 0, 0, 0, 120),
    (1, 0, 0, 0, 130),
    (2, 0, 4, 0, 140),
    (3, 0, 4 | 1, 0, 150),
    (4, 1, 4, 1, 160),          # no garage: raceMode 1
    (0, 1, 4 | 2, 0, 170),
    (1, 1, 4 | 1, 0, 180),
    (2, 1, 4 | 2, 0, 195),
    (3, 1, 4 | 1 | 2, 0, 210),
    (4, 0, 8 | 4, 5, 220),      # the boss level
]


def make_level(num):
    theme, variant, flags, mode, rows = LEVELS[num]
    lv = Level(num, theme, variant, flags, mode, rows)
    build_tiles(lv)
    populate(lv)
    return lv


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'src', 'main', 'resources')
    os.makedirs(target, exist_ok=True)
    entries = []
    for num in range(len(LEVELS)):
        lv = make_level(num)
        entries += [lv.track_bytes(), lv.script_bytes(), lv.objects_bytes()]
    path = os.path.join(target, 'l.bin')
    with open(path, 'wb') as f:
        f.write(archive(entries))
    print('wrote %d levels to %s (%d bytes)' % (len(LEVELS), os.path.normpath(path), os.path.getsize(path)))


if __name__ == '__main__':
    main()
