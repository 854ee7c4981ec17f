#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources/res/ (run: python3 tools/make_resources.py).

Placeholders only, in exactly the formats GameLoader reads: the string file, the five table files, one map per
stage, flat one-colour images and a tiny MIDI tune. The data is the plainest that lets every job run; each table
row below carries a short comment saying which job it serves. Every picture goes through loadPngImage: no row
here uses the plain-PNG paths (introImages slots 6/7/8, imageLinks, recolouring). Standard library only.
"""
import colorsys
import math
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
STAGES = 19

# ============================================================================ binary formats

def s1(v): return struct.pack('>b', v)
def s2(v): return struct.pack('>h', v)
def s4(v): return struct.pack('>i', v)
def u4(v): return struct.pack('>I', v)


def count(n):
    assert 0 <= n <= 255, n  # GameLoader reads every element count as an unsigned byte
    return struct.pack('>B', n)


def array(leaf):
    """Writer for one more dimension: a u1 count, then each element."""
    return lambda rows: count(len(rows)) + b''.join(leaf(r) for r in rows)


bytes1 = array(s1)
shorts1 = array(s2)
ints1 = array(s4)
bytes2, bytes3 = array(bytes1), array(array(bytes1))
shorts2, shorts3, shorts4 = array(shorts1), array(array(shorts1)), array(array(array(shorts1)))
ints2 = array(ints1)


def jagged(rows):
    """readJaggedShortArray: u1 row count, each row with a short length."""
    return count(len(rows)) + b''.join(s2(len(r)) + b''.join(s2(v) for v in r) for r in rows)


def per_stage(writer, values):
    """checkSection's per-stage header: u1 n, n flags (0 = null table), n int offsets relative to the header end."""
    header, body, offsets = count(len(values)), b'', []
    for v in values:
        offsets.append(len(body))
        body += b'' if v is None else writer(v)
    flags = b''.join(s1(0 if v is None else 1) for v in values)
    return header + flags + b''.join(s4(o if v is not None else 0) for o, v in zip(offsets, values)) + body


def table_file(sections):
    """N big-endian int offsets (absolute), then the sections; None marks a slot no loader reads."""
    out, offsets = b'', []
    base = 4 * len(sections)
    for sec in sections:
        offsets.append(base + len(out))
        out += count(0) if sec is None else sec
    return b''.join(s4(o) for o in offsets) + out


def utf(s):
    assert all(ord(c) < 128 for c in s)  # ASCII placeholders only, so modified UTF-8 is the plain bytes
    return s2(len(s)) + s.encode('ascii')


def string_file(sections):
    """readStringArray at fixed offsets: short count, then readUTF strings. Each section must end before the next."""
    out = b''
    starts = sorted(sections) + [None]
    for start, nxt in zip(starts, starts[1:]):
        out += b'\0' * (start - len(out))
        out += s2(len(sections[start])) + b''.join(utf(s) for s in sections[start])
        assert nxt is None or len(out) <= nxt, ('string section overlaps', start)
    return out


def png(w, h, rgb):
    """Indexed PNG (colour type 3, with PLTE, so loadColoredImage could recolour it), one flat colour."""
    def chunk(kind, data):
        return u4(len(data)) + kind + data + u4(zlib.crc32(kind + data))
    raw = (b'\0' + b'\0' * w) * h  # filter byte 0, then palette index 0 for every pixel
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def encoded_png(w, h, rgb):
    """loadPngImage's form: int L (whole PNG length), then PNG bytes 8..L-1, the 4 bytes at L/4 XOR-ed with L."""
    data = bytearray(png(w, h, rgb))
    n = len(data)
    for i in range(4):
        data[(n >> 2) + i] ^= (n >> (24 - 8 * i)) & 0xff
    return s4(n) + bytes(data[8:])


def midi():
    """Format-0 standard MIDI file: two quarter notes on a piano."""
    track = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, 60, 80, 0x60, 0x80, 60, 0, 0x00, 0x90, 64, 80, 0x60, 0x80, 64, 0,
                   0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + s4(6) + struct.pack('>hhh', 0, 1, 96) + b'MTrk' + s4(len(track)) + track


def map_file(grid):
    """newbig<stage>.bin: height byte, width byte, then int-length blocks tileMap, tileCollision, tileIds, tileFlags."""
    h, w = len(grid), len(grid[0])
    graphic = bytes(TILES[c][0] for row in grid for c in row)
    codes = b''.join(s1(TILES[c][1]) for row in grid for c in row)
    return (s1(h) + s1(w) + s4(len(graphic)) + graphic + s4(0) + s4(len(codes)) + codes
            + s4(w * h) + bytes(w * h))


# ============================================================================ maps (16 px tiles, 20 rows)
# '#' solid ground/wall (collision -2, drawn with tile 1), '=' one-way floor (5), '.' air (1, nothing drawn).
TILES = {'#': (1, -2), '=': (1, 5), '.': (0, 1)}
GROUND = 272  # top of the ground rows 17..19; every start, pickup and door below stands on it


def room(width):
    """Walls in the first and last column, ground in rows 17..19."""
    return [['#' if c in (0, width - 1) or r >= 17 else '.' for c in range(width)] for r in range(20)]


def stage0_map():
    g = room(96)
    for c in range(30, 34):
        g[13][c] = '='       # one-way platform, top y=208, x 480..543
    for c in range(36, 42):
        g[17][c] = g[18][c] = '.'  # pit x 576..671, bottom y=304 (spikes lie there)
    return g


MAPS = {s: room(20) for s in range(STAGES)}
MAPS[0] = stage0_map()
MAPS[9] = MAPS[17] = room(15)  # boss arenas, one screen wide
for r in range(17, 20):
    MAPS[8][r][6] = MAPS[8][r][7] = '.'  # stage 8: a pit x 96..127 open to below the map (the kill line)

# ============================================================================ per-stage objects (object file)
PLAIN = dict(  # stages 1..18: start, a key pickup and an exit door it opens
    itemSpawnData=[[48, GROUND]],
    doorData=[[160, GROUND - 8, 1]],                     # side 1 = key: opens traps with phase 1
    triggerData=[[272, GROUND, 32, 48, 1, 0]],           # exit door x,y(bottom),w,h,phase 1 (key),type 0
)
STAGE = {s: dict(PLAIN) for s in range(1, STAGES)}
STAGE[9] = dict(  # boss stage (bossStats row 0 lives here)
    itemSpawnData=[[40, GROUND]],
    doorData=[[80, GROUND - 8, 1]],
    triggerData=[[200, GROUND, 32, 48, 1, 0]],
)
STAGE[17] = dict(itemSpawnData=[[40, GROUND]])  # last boss (bossStats row 1): no door, its scene ends the game
STAGE[18] = dict(itemSpawnData=[[48, GROUND]])  # no door (there is no stage 19)
STAGE[0] = dict(
    itemSpawnData=[[48, GROUND]],                        # player start (intro script walks to x=96)
    doorData=[[128, GROUND - 8, 0], [160, GROUND - 8, 0],  # coins (side 0)
              [512, 200, 0]],                            # coin on the one-way platform
    colliderData=[[208, GROUND, 4, 0],                   # chest: action 4 closed, itemIndex 0 -> key (type 1)
                  [256, GROUND, 4, 5]],                  # chest: itemIndex 5 -> weapon (type 7)
    itemStates=[-1] * 6,                                # -1 = chest not opened yet (itemIndex 0..5)
    mapRows=[[320, GROUND, 1, 1, 1]],                    # lever: x, y, toggleGroup 1 (the moving platform), linkId, linkedId 1
    bossData=[[384, GROUND, 0]],                         # box to push (Walker), x, y, action
    enemyData=[[432, GROUND, 2, 2, 2]],                  # pressure plate: x, y, toggleGroup, linkId, linkedId 2
    itemData=[[576, 296, 96, 8, 0]],                     # spikes on the pit bottom: x, y (top-left), w, h, extra
    npcData=[[1, 2, 1, 624, 240, 0, 0, 0, 64, 0]],       # moving platform over the pit: action 1, subKind 2 (swing),
                                                         # group 1, base x/y, speed, paused 0, -, amplitude x 64, y 0
    eventData=[[704, GROUND, 80, 1, 1, 2, 20, 20, 20, 20, 20]],  # conveyor: x, y, w, h-1, direction 1 (right),
                                                                 # speed 2, five belt segments (frame id 20)
    scriptData=[[704, GROUND, 720, GROUND, 736, GROUND, 752, GROUND, 768, GROUND]],  # segment positions
    chestData=[[816, 250, 9]],                           # flyer: x, y, action 9 (touched -> flies off, 11)
    gateData=[[880, GROUND, 0, 4, 16, 24, 1, 2, 944, 848]],  # hazard: x, y, type, subtype 4 (patrol), w, h,
                                                             # dir 1, step 2, maxX 944 (right end), minX 848 (left end)
    # monsters: x, y, hp, prevX, hitboxIndex 3 (no range box), group (groupScripts), variant, Mover level, subType
    monsterStats=[[1024, GROUND, 60, 0, 3, 0, 0, 2, 0],       # walker: subType 0 hurts by contact
             [1136, GROUND, 60, 0, 3, 1, 0, 3, 1]],      # shooter: subType 1 fires on frame 9 of action 6
    monsterScripts=[[[3, 976], [100, 10], [3, 1072], [100, 10]],  # walker: walk to x, wait, walk back, wait
                [[101, 0], [6], [100, 30]]],                  # shooter: face left, shoot, wait
    triggerData=[[1232, GROUND, 32, 48, 1, 0]],          # exit door (the chest's key opens it)
    spawnData=[[1312, 240, 32, 32, 0],                   # Hook kind 2 (x, y top-left, w, h, mode): mode 0 a block,
               [1392, 216, 48, 8, 1]],                   # mode 1 a ledge above head height, within a jump
)
OBJECT_TABLES = [  # object file slots 0..18 in file order, with their reader
    ('monsterStats', shorts2), ('itemStates', ints1), ('nodeTable', shorts2), ('monsterScripts', shorts3),
    ('mapRows', shorts2), ('enemyData', shorts2), ('itemData', shorts2), ('doorData', shorts2),
    ('colliderData', shorts2), ('chestData', shorts2), ('triggerData', shorts2), ('gateData', shorts2),
    ('spawnData', shorts2), ('npcData', shorts2), ('eventData', shorts2), ('scriptData', shorts2),
    ('bossData', shorts2), ('itemSpawnData', shorts2), ('curveTable', shorts2)]

# ============================================================================ Sprite sections (titleImages)
# Per section: picture id (t<id>.bin), looks {frame id: parts (w, h, dx, dy)}, actions {action: (frame ids, bounds
# (x offset, y offset, w, h) for getBounds)}. Every section gets 35 frames (ids the code compares reach 34) and 16
# actions; frames and actions not listed use 'default'. Clips are cut at (0, 0) of the flat picture.
def box(w, h): return (w, h, -(w // 2), -h)           # part/bounds centred on x, standing on y
def bnd(w, h): return (-(w // 2), -h, w, h)
PLATE, LEVER, CHEST = bnd(32, 23), bnd(16, 32), bnd(24, 24)
EFFECT = dict(pic=9, looks={'default': [box(16, 16)]}, actions={'default': ([0] * 4, bnd(16, 16))})
SECTIONS = {
    0: dict(pic=4, looks={'default': [(48, 16, -24, -8)],            # moving platform
                          1: [(96, 8, 0, 0)]},                       # spikes (Actor kind 2 draws action 0)
            actions={'default': ([0], (-24, -8, 48, 16)), 0: ([1], (0, 0, 96, 8))}),
    1: dict(pic=9, looks={'default': [(8, 8, -4, -8)]}, actions={'default': ([0], (-4, -8, 8, 8))}),  # shots
    2: dict(pic=6, looks={'default': [box(30, 33)]}, actions={'default': ([0], bnd(30, 33))}),       # box (Walker)
    4: dict(pic=7, looks={'default': [box(24, 24)]}, actions={'default': ([0], bnd(24, 24))}),       # flyer
    5: dict(pic=1, looks={'default': [box(32, 48)], 1: [(8, 48, -16, -48)]},                         # exit door
            actions={'default': ([0], bnd(32, 48)), 4: ([1], bnd(32, 48)), 5: ([1], bnd(32, 48)),     # 4.. = open
                     6: ([1], bnd(32, 48)), 7: ([1], bnd(32, 48))}),
    6: dict(pic=8, looks={'default': [box(16, 32)], 4: [box(16, 24)], 5: [box(16, 16)],             # lever
                          6: [box(32, 15)], 7: [box(32, 11)], 8: [box(32, 7)]},                       # plate
            actions={'default': ([3], LEVER), 3: ([3], LEVER), 4: ([3, 4, 4, 5], LEVER), 5: ([5], LEVER),
                     0: ([6], PLATE), 1: ([6, 7, 7, 8], PLATE), 2: ([8], PLATE), 6: ([8, 7, 7, 6], PLATE)}),
    7: dict(pic=16, looks={'default': [(32, 32, 0, 0)], 1: [(48, 8, 0, 0)]},                         # block and ledge
            actions={'default': ([0], (0, 0, 32, 32)), 1: ([1], (0, 0, 48, 8))}),                  # (Hook kind 2)
    8: dict(pic=10, looks={'default': [(16, 16, 0, 0)], 1: [(16, 12, 0, 2)]},                         # conveyor
            actions={'default': ([0, 1], (0, 0, 16, 16))}),
    9: EFFECT,
    11: dict(pic=1, looks={'default': [box(14, 14)], 1: [box(15, 15)], 2: [box(10, 14)], 3: [box(10, 14)],
                           4: [box(24, 24)], 6: [box(24, 12)], 7: [(20, 20, 4, 4)]},
             actions={'default': ([0], bnd(14, 14)),          # 0 coin
                      1: ([1], bnd(15, 15)),                 # 1 key
                      2: ([2], bnd(10, 14)), 3: ([3], bnd(10, 14)),  # 2 energy / 3 health potion
                      4: ([4], CHEST), 5: ([4, 4, 6, 6], CHEST), 6: ([6], CHEST),  # chest closed/opening/open
                      7: ([7], (4, 4, 20, 20))}),             # 7 weapon
    12: dict(EFFECT, actions={'default': ([0] * 4, bnd(16, 16)),
                              6: ([0, 0, 0, 0, 2, 0], bnd(16, 16))}),  # monster death: frame 2 at index 5 drops
    13: dict(EFFECT, actions={'default': ([0] * 4, bnd(16, 16)),
                              0: ([0] * 10 + [5, 0], bnd(16, 16))}),   # boss death: frame 5 at 11 -> prepareEvent
    14: dict(pic=11, looks={'default': [box(16, 24)]}, actions={'default': ([0], bnd(16, 24))}),     # hazard
    15: EFFECT, 16: EFFECT,
}
PLAIN_SECTION = dict(pic=1, looks={'default': [box(16, 16)]}, actions={'default': ([0], bnd(16, 16))})  # 3, 10
SECTION_FRAMES, SECTION_ACTIONS = 35, 16


def cut(pic, looks, n_frames):
    """Frames as parts (picture, 1-based clip, dx, dy) plus the clip list, one clip per distinct size."""
    sizes, frames = [], []
    for f in range(n_frames):
        row = []
        for (w, h, dx, dy) in looks.get(f, looks['default']):
            if (w, h) not in sizes:
                sizes.append((w, h))
            row += [pic, sizes.index((w, h)) + 1, dx, dy]
        frames.append(row)
    return frames, [[0, 0, w, h] for (w, h) in sizes]


# ============================================================================ Mover levels (introImages)
# Per level: picture slot, looks, frame sets {set: frame ids}, boxes per action (w, h) -> moverBoxOffsets (x offset -w/2)
# and moverBoxSizes (w, h), and contact/attack boxes: attackSets[action] -> attackFrames row -> attackBoxes box per frameIndex.
BODY, BLADE = (20, 40, -10, -40), (16, 6, 10, -28)
CROUCH, LOW_BLADE = (20, 24, -10, -24), (16, 6, 10, -14)
PLAYER = dict(
    pic=4, n_frames=32, n_sets=30, n_actions=23,
    looks={'default': [BODY], 1: [BODY, BLADE], 8: [BODY, BLADE], 31: [BODY, BLADE],  # attack, magic release
           2: [CROUCH], 3: [CROUCH, LOW_BLADE]},                                      # crouch, crouch attack
    sets={'default': [0] * 4,
          2: [2] * 4, 7: [2] * 4, 28: [2] * 4, 29: [2] * 4,   # crouch and crawl (both layers)
          4: [0] * 10, 5: [0] * 10, 24: [0] * 8,              # jumps: the set length is the rise time
          3: [0] * 2, 15: [0] * 2, 23: [0] * 2,               # falls, landing
          8: [1] * 6, 9: [1] * 6, 20: [1] * 6, 21: [1] * 6, 16: [3] * 6,  # attacks (boxes below)
          13: [0] * 10 + [8, 0],                              # release: frame 8 at index 10 fires the magic shot
          17: [0] * 8 + [31, 0, 0, 0],                        # layer-1 release: frame 31 at index 8
          14: [0] * 11 + [23],                                # death: frame 23 at index 11 plays effect 12/5
          11: [0] * 6, 18: [0] * 6},
    boxes={'default': (20, 40), 2: (20, 24), 7: (20, 24), 16: (20, 24)},
    attack={8: 0, 9: 0, 16: 1}, layers=[[0] * 7, [1] * 7],   # attack actions 8, 9 (standing) and 16 (crouching)
    sizes=[[6, -34, 34, 24], [6, -20, 34, 18]])
MONSTER = dict(
    pic=5, n_frames=10, n_sets=16, n_actions=16,
    looks={'default': [box(24, 32)], 9: [box(24, 32), (8, 4, 12, -22)]},
    sets={'default': [0] * 4, 6: [0, 0, 0, 0, 9, 0],         # shoot: frame 9 at index 4 (subType 1 fires)
          10: [0] * 6, 11: [0] * 8},                          # hurt, death
    boxes={'default': (24, 32)}, attack={}, layers=[], sizes=[])
BOSS = dict(
    pic=9, n_frames=2, n_sets=19, n_actions=19,
    looks={'default': [box(32, 48)], 1: [box(32, 48), (20, 8, 16, -30)]},
    sets={'default': [0] * 4, 6: [1] * 6, 18: [0] * 8},      # 6 attack, 18 death
    boxes={'default': (32, 48)},
    attack={1: 1, 6: 0}, layers=[[0] * 7, [1] * 5],          # contact while walking (1) and attacking (6)
    sizes=[[16, -30, 20, 8], [-16, -48, 32, 48]])
LEVELS = [PLAYER] + [MONSTER] * 10 + [PLAYER, BOSS]  # 0 player, 2 walker, 3 shooter, 11 layer-1 attack boxes, 12 boss
LEVELS[3] = dict(MONSTER, pic=10)
BOSS_LEVEL = 12


def mover_tables():
    t = {k: [] for k in ('frameSets', 'moverParts', 'moverClips', 'moverBoxOffsets', 'moverBoxSizes', 'attackSets',
                         'attackFrames', 'attackBoxes')}
    for lv in LEVELS:
        frames, clips = cut(lv['pic'], lv['looks'], lv['n_frames'])
        t['moverParts'].append(frames)
        t['moverClips'].append([v for clip in clips for v in clip])  # flat: 4 values per 1-based clip
        t['frameSets'].append([lv['sets'].get(s, lv['sets']['default']) for s in range(lv['n_sets'])])
        boxes = [lv['boxes'].get(a, lv['boxes']['default']) for a in range(lv['n_actions'])]
        t['moverBoxOffsets'].append([v for (w, h) in boxes for v in (-(w // 2), 0)])
        t['moverBoxSizes'].append([v for (w, h) in boxes for v in (w, h)])
        t['attackSets'].append([lv['attack'].get(a, -1) for a in range(lv['n_actions'])])
        t['attackFrames'].append(lv['layers'])
        t['attackBoxes'].append(lv['sizes'])
    return t


# ============================================================================ scripts, bosses, monsters (person file)
PLAYER_SCRIPTS = [[[0]]] * 8 + [  # 0..7: unused; prepareEvent starts 9 on level 0 and 8 after a boss
    [[1, 120]],    # 8: walk to x=120, then onStep moves on to level 10 (level 9) or ends the game (level 17)
    [[1, 96]]]     # 9: walk to x=96, then onStep's level-0 case ends the intro with fading
BOSS_SCRIPTS = [[[1, 160], [6], [100, 20], [1, 80], [6], [100, 20]]]  # walk, attack, wait, walk back, attack, wait
BOSSES = [[176, GROUND, 0, 100, 0, 0, 9, 0, BOSS_LEVEL],  # x, y, script, hp, defence, -, stage 9, -, Mover level
          [176, GROUND, 0, 100, 0, 0, 17, 0, BOSS_LEVEL]]  # the last boss, on stage 17
BOSS_FRAMES = [list(range(19))] * 2                       # bossFrameSets: frame set per boss action 0..18
MONSTER_GROUPS = [[STAGE[0]['monsterScripts'][0]] * 5,        # groupScripts[group][script]: a monster hurt from behind
                  [STAGE[0]['monsterScripts'][1]] * 5]        # switches to script 2, so every script repeats its routine

# ============================================================================ images
# Title images the loader opens per stage, copied from GameLoader.stageSpriteIds.
STAGE_SPRITE_IDS = [
    [27, 1, 4, 6, 7, 8, 9, 10, 11, 16, 18, 19, 22, 25, 32, 34], [27, 1, 7, 8, 9, 11, 16, 18, 22, 25, 32],
    [27, 1, 7, 9, 11, 16, 18, 20], [27, 1, 7, 8, 9, 11, 16, 17, 18, 25, 32, 22],
    [27, 1, 7, 8, 9, 11, 13, 16, 17, 18, 25, 32], [27, 1, 7, 8, 9, 11, 16, 17, 18, 22, 25, 32],
    [27, 1, 7, 8, 9, 11, 18, 22, 35], [7, 27, 1, 2, 9, 18, 11, 22, 24],
    [27, 1, 3, 5, 6, 7, 8, 9, 11, 14, 17, 18, 22, 25, 32, 35, 37], [27, 0, 1, 5, 7, 9, 11, 14, 15, 18, 21],
    [27, 1, 7, 8, 9, 11, 18, 22, 32, 35, 16], [27, 1, 7, 8, 9, 11, 18, 35, 16, 32, 22],
    [27, 1, 7, 8, 9, 32, 35, 18, 11, 16, 22], [27, 1, 11, 16, 7, 9, 18, 20, 38],
    [27, 1, 7, 8, 9, 11, 13, 16, 17, 18, 22, 29, 35, 32], [1, 7, 8, 9, 11, 16, 17, 18, 22, 27, 32, 35, 29, 34],
    [1, 7, 8, 9, 11, 13, 16, 17, 18, 22, 27, 32, 35, 34, 29], [1, 7, 9, 30, 18, 27, 31, 11],
    [1, 9, 16, 19, 28, 31, 33, 36]]
SECTION_INDEX = [0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 1]  # GameLoader.sectionIndex (tile sheets)
# stageImages rows {stage, introImages slot, -1 (no recolour), file id}: Mover pictures, reloaded on every stage.
STAGE_IMAGES = ([[s, 4, -1, 4] for s in range(STAGES)]   # player
                + [[0, 5, -1, 5], [0, 10, -1, 10]]       # walker and shooter monsters (stage 0)
                + [[s, i, -1, i] for s in (9, 17) for i in (9, 19)])  # boss, and its hit flash introImages[19 + bossId]
COLOURS = {  # flat colours chosen so a screenshot tells the pictures apart
    '4': 0x2060FF, '5': 0xE02020, '10': 0xFF8000, '9': 0x9020C0, '19': 0xFFFFFF,   # player, monsters, boss, flash
    't1': 0xFFD700, 't9': 0xFF40FF, 't4': 0x909090, 't6': 0x8B5A2B,                # doors/pickups, shots/effects,
    't7': 0x00E0E0, 't8': 0x00C000, 't10': 0x505050, 't11': 0xC00060,              # platform, box, flyer,
    'sta0': 0x303030}                                                              # lever/plate, conveyor, hazard


def colour(name, i):
    if name in COLOURS:
        return COLOURS[name]
    r, g, b = colorsys.hsv_to_rgb((i * 0.618) % 1.0, 0.5, 0.85)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def clip_extent(frames_by_pic, pic, clips):
    """Grow the needed (w, h) of picture pic to cover the clips drawn from it."""
    w, h = frames_by_pic.get(pic, (16, 16))
    for (x, y, cw, ch) in clips:
        w, h = max(w, x + cw), max(h, y + ch)
    frames_by_pic[pic] = (w, h)


# ============================================================================ assembly
def main():
    files = {}

    # --- draw file: Sprite sections and Mover frame sets/attack boxes
    seq_a, seq_b, palettes, sizes, offsets, title_need = [], [], [], [], [], {}
    for sec in range(17):
        spec = SECTIONS.get(sec, PLAIN_SECTION)
        frames, clips = cut(spec['pic'], spec['looks'], SECTION_FRAMES)
        clip_extent(title_need, spec['pic'], clips)
        seq_a.append(frames)
        seq_b.append(clips)
        acts = [spec['actions'].get(a, spec['actions']['default']) for a in range(SECTION_ACTIONS)]
        palettes.append([p for p, _ in acts])
        offsets.append([v for _, b in acts for v in b[:2]])
        sizes.append([v for _, b in acts for v in b[2:]])
    mv = mover_tables()
    files['data/draw.bin'] = table_file([
        None, None, shorts3(seq_a), shorts3(seq_b), bytes3(palettes), shorts2(sizes), bytes2(offsets),
        bytes2(mv['attackSets']), bytes3(mv['attackFrames']), bytes3(mv['attackBoxes']), bytes2([]), bytes2([]),
        bytes3(mv['frameSets'])])

    # --- other file
    cos_table = [round(64 * math.cos(2 * math.pi * k / 40)) for k in range(40)]  # direction table, 40 steps
    files['data/other.bin'] = table_file([
        bytes2([[1], [2]]),              # bonusTable: row linkedId-1 starts with linkedId (lever 1, plate 2)
        jagged(mv['moverClips']), bytes2([]), bytes2(mv['moverBoxOffsets']), shorts2(mv['moverBoxSizes']),
        bytes1(cos_table), bytes2(STAGE_IMAGES), bytes1([]), shorts3(mv['moverParts'])])

    # --- person file
    files['data/person.bin'] = table_file([
        shorts3(PLAYER_SCRIPTS), ints2([]), shorts3(BOSS_SCRIPTS), shorts4(MONSTER_GROUPS), ints2([]), ints2([]),
        shorts2(BOSSES), bytes2(BOSS_FRAMES), None, ints2([]), None])

    # --- object file (per-stage sections) and maps
    files['data/object.bin'] = table_file(
        [per_stage(w, [STAGE.get(s, {}).get(name) for s in range(STAGES)]) for name, w in OBJECT_TABLES] + [None])
    for s in range(STAGES):
        files['data/newbig%d.bin' % s] = map_file(MAPS[s])

    # --- strings: dialogText1/2/4 short labels, resourcePaths[21..24] = the table files the game loads
    paths = [''] * 21 + ['/res/data/%s.bin' % n for n in ('object', 'draw', 'other', 'person')]
    files['StringData'] = string_file({0: ['a%d' % i for i in range(32)], 347: ['b%d' % i for i in range(32)],
                                       921: paths,
                                       1432: [],  # sectionOffsets[3]: not loaded, bounds resourcePaths
                                       2162: ['d%d' % i for i in range(32)]})

    # --- images: every picture a loader opens, one flat colour, covering every clip drawn from it
    intro_need = {}
    for lv in LEVELS:
        clip_extent(intro_need, lv['pic'], cut(lv['pic'], lv['looks'], lv['n_frames'])[1])
    intro_need[19] = intro_need[BOSS['pic']]
    for s, ids in enumerate(STAGE_SPRITE_IDS):
        assert {1, 9} <= set(ids), s                  # doors, pickups, shots, effects draw on every stage
    assert {SECTIONS[k]['pic'] for k in (0, 2, 4, 6, 8, 14)} <= set(STAGE_SPRITE_IDS[0])  # stage-0 objects
    images = {}                                       # path -> (w, h, colour name); all in loadPngImage's form
    for t in sorted({i for ids in STAGE_SPRITE_IDS for i in ids}):
        images['t%d.bin' % t] = title_need.get(t, (16, 16)) + ('t%d' % t,)
    for slot in (0, 2, 3, 11, 16, 18):                # fixed intro images of the first load
        images['%d.bin' % slot] = (32, 32, str(slot))
    for slot in sorted({e[1] for e in STAGE_IMAGES}):
        images['%d.bin' % slot] = intro_need[slot] + (str(slot),)
    for n in sorted(set(SECTION_INDEX)):
        images['act/%d.bin' % n] = (16, 16, 'act%d' % n)  # tile sheet: one 16x16 tile (tile id 1)
    screens = ['back%d.bin' % i for i in range(7)] + ['menu/m0.bin', 'other0.bin'] + ['tell/tell%d.bin' % i for i in range(1, 10)]
    for p in screens:
        images[p] = (240, 320, p)
    images['sta0.bin'] = (240, 20, 'sta0')            # HUD strip, drawn whole at (0, 0)
    images['dialog0.bin'] = (240, 120, 'dialog0')
    for i, (p, (w, h, name)) in enumerate(sorted(images.items())):
        files[p] = encoded_png(w, h, colour(name, i))

    files['music.mid'] = midi()

    for p, data in sorted(files.items()):
        full = os.path.join(RES, p)
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(data)
    print('wrote %d files under %s' % (len(files), os.path.normpath(RES)))


if __name__ == '__main__':
    main()
