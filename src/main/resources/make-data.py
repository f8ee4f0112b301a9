#!/usr/bin/env python3
"""Writes the packed game data beside this script: index, df0_0 (every entry) and moregames.

Entries: 8+2r / 9+2r sprite bank r (0..13) layout and pixels, 36 strings, 39.. level outline and
level entities (two per level), 200+id sound id. Every other id below the last is empty.
All numbers are little-endian; art is one solid colour per bank.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(fmt, *values):
    return struct.pack('<' + fmt, *values)


# Sprite banks: colour, modules (w, h), parts of every frame (x, y, module), frames, animations.
# Bank 0 modules 0..4 are weapon slots (drawn as bank 1 frames), so the unit body is module 5.
BANKS = [
    (0xFFFF80C0, [(1, 1)] * 5 + [(6, 10)], [(-3, -13, 5), (2, -9, 0)], 100, 56),  # units
    (0xFF202020, [(4, 4)], [(-2, -2, 0)], 140, 3),     # shots, held weapons, weapon icons
    (0xFFFFC000, [(4, 4)], [(-2, -2, 0)], 20, 5),      # particles, aim dots 13..19
    (0xFF00C0FF, [(4, 4)], [(-2, -2, 0)], 23, 0),      # drill shot, throw preview
    (0xFFFF0000, [(8, 8)], [(-4, -4, 0)], 5, 2),       # crosshair, target marker
    (0xFF808080, [(6, 8)], [(-3, -11, 0)], 1, 1),      # grave
    (0xFFFFFFFF, [(6, 6)], [(-3, -3, 0)], 1, 0),       # look cursor
    (0xFFFFFF00, [(6, 6)], [(-3, -3, 0)], 26, 0),      # current-unit arrow 24/25
    (0xFF8000FF, [(4, 4)], [(-2, -2, 0)], 1, 0),       # no user
    (0xFFC00000, [(8, 8)], [(-4, -8, 0)], 6, 6),       # barrels, mines, crates
    (0xFF0000FF, [(6, 10)], [(-3, -13, 0)], 1, 0),     # level figures (none in these levels)
    (0xFF804000, [(4, 4)], [(-2, -2, 0)], 1, 0),       # no user
    (0xFF8B5A2B, [(32, 32)], [(0, 0, 0)], 1, 0),       # terrain tiles
    (0xFF607050, [(32, 32)], [(0, 0, 0)], 1, 0),       # terrain tiles
]
HIT = (0, 44, 2, 99)  # bank 0 animation 44 (swing) shows frame 99 at step 2: the hit moment


def bank(r):
    """Layout: format 1, modules, their widths and heights; frames, parts per frame, parts, their
    x, y, module and flags; animations, steps per animation, steps, their x, y, frame, duration
    and flags."""
    colour, modules, parts, frames, anims = BANKS[r]
    n = len(modules)
    lay = pack('BH', 1, n) + bytes(w for w, h in modules) + bytes(h for w, h in modules)
    lay += pack('H', frames) + bytes([len(parts)] * frames) + pack('H', frames * len(parts))
    lay += pack('%dh' % (frames * len(parts)), *[x for x, y, m in parts] * frames)
    lay += pack('%dh' % (frames * len(parts)), *[y for x, y, m in parts] * frames)
    lay += bytes([m for x, y, m in parts] * frames) + bytes(frames * len(parts))
    # Every animation: 8 steps of frame 0 lasting one tick each but the last, whose 0 ends it. The
    # uppercut (mode 18) launches at step 5 and must go on past it.
    shown = [0] * (8 * anims)
    if r == HIT[0]:
        shown[8 * HIT[1] + HIT[2]] = HIT[3]
    lay += pack('H', anims) + bytes([8] * anims) + pack('H', 8 * anims)
    lay += bytes(16 * anims) + bytes(shown) + bytes([1, 1, 1, 1, 1, 1, 1, 0] * anims) + bytes(8 * anims)
    # Pixels: run-length depth 50, one palette of one ARGB colour, runs of up to 128 pixels.
    runs = [b''.join(bytes([0x80 | (min(128, w * h - i) - 1), 0]) for i in range(0, w * h, 128))
            for w, h in modules]
    pix = pack('BBBBI', 50, 129, 1, 1, colour) + pack('%dH' % n, *map(len, runs)) + b''.join(runs)
    return lay, pix


# Strings by id; '\\0' is the two characters backslash and zero that CompactText fills in.
STRINGS = dict(enumerate([
    'Rocket', 'Grenade', 'Cluster grenade', 'Bouncing bomb', 'Scatter bomb', 'Shotgun', 'Pistol',
    'Machine gun', 'Rapid gun', 'Drill shot', 'Uppercut', 'Halving blow', 'Dynamite', 'Unused',
    'Shove', 'Blowtorch', 'Mine', 'Flying bomb', 'Power boost', 'Air strike', 'Parachute',
    'Jetpack', 'Bat', 'Teleport', 'Switch unit', 'Skip turn', 'Unused', 'Look around',
    'Walking bomb', 'Homing missile']))
STRINGS.update(enumerate([
    'Vs computer', 'Two players', 'Level battle', 'More games', 'Exit', 'Weapons', 'Paused',
    'Continue', 'Quit battle', 'Wind', 'Fuse', 'Team \\0 wins!', 'Draw', 'Mission complete',
    'Mission failed', 'Press a key', 'Level \\0', 'Loading', 'Time', 'Team \\0', 'Select target',
    'More games'], 100))
STRINGS.update({122: 'Rule: standard', 124: 'Rule: endless weapons', 125: 'Rule: one hit', 126: 'Rule: no damage'})
STRINGS.update({
    187: 'Splash! A unit fell into the water.', 202: 'Press 5 to skip', 211: 'Briefing',
    242: 'Message', 265: 'HP',
    300: 'Scouts saw the enemy by the old ch\u00e2teau. Clear the ridge!',
    301: 'The enemy is beaten!', 302: 'Our team has fallen.',
    303: 'Cross the valley, but mind the mines.', 304: 'You hold the crossing. An air strike is ready.',
    305: 'Night raid: strike before they dig in.', 306: 'The wind is rising. Aim with care.',
    307: 'Final stand. Use everything you have.', 308: 'The drill bores straight through rock.'})


def string_table():
    data = pack('H', max(STRINGS) + 1)
    for i in range(max(STRINGS) + 1):
        text = STRINGS.get(i, '').encode('cp1252')
        data += pack('H', len(text)) + text
    return data


# Level records. Positions are collision-grid pixels (704 x 288); units, barrels and mines drop
# to the ground from y 20. Unit: key, active (0 = hidden), snap, health, team, 1 = face right, x, y.
# Barrel (15) and mine (16): key, unused byte, x, y. Overlay (60..69): id, armed, id it arms,
# 1 = disarm after firing, then its fields. Event (80..102): id, delay in ticks, then its fields:
#   102 0 lock / 1 unlock input; 95 fade from %, to %, sound 160; 90 hold ticks, view centre x, y;
#   81 text id, style (5 = 211, else 242), speaker, flash; 82 seven ids to arm (-1 none);
#   80 key to show; 101 key, push x, y px per tick; 93 key, weapon, count for its team;
#   overlays 60 w, h, entries, unit key (-1 any), x, y; 66 weapon chosen; 67 team wiped out;
#   69 turn number.
def unit(key, team, x, active=1):
    return pack('BhBBbbBhh', 1, key, active, 1, 100, team, 1 if team == 0 else 0, x, 20)


def thing(kind, key, x):
    return pack('Bhbhh', kind, key, 0, x, 20)


def overlay(kind, oid, link, fmt='', *extra):
    return pack('BhBhb' + fmt, kind, oid, 1, link, 1, *extra)


def event(kind, eid, delay, fmt='', *extra):
    return pack('Bhh' + fmt, kind, eid, delay, *extra)


def level(first, points, last, teams, barrels, mines, script):
    """Outline: the first point 3 times, then points, the last point 4 times (open ground).
    teams: (team, x), or (team, x, 0) for a unit that starts hidden."""
    pts = [first] * 3 + points + [last] * 4
    outline = pack('H', len(pts)) + b''.join(pack('hh', x, y) for x, y in pts)
    units = [unit(k + 1, *spec) for k, spec in enumerate(teams)]
    things = [thing(15, 20 + i, x) for i, x in enumerate(barrels)]
    things += [thing(16, 30 + i, x) for i, x in enumerate(mines)]
    return outline, b''.join(units + things) + script


def intro(text, style, x, y, extra=()):
    """Scene start arms lock, fade-in (sound), camera pan, dialog, unlock; team 1 or team 0
    wiped out shows the won or lost dialog."""
    arms = [11, 12, 13, 14, 15] + list(extra)
    return (overlay(65, 1, 10) + overlay(67, 2, 20, 'B', 1) + overlay(67, 3, 21, 'B', 0)
            + event(82, 10, 0, '7h', *(arms + [-1] * (7 - len(arms))))
            + event(102, 11, 0, 'B', 0) + event(95, 12, 0, 'BBB', 0, 100, 1)
            + event(90, 13, 5, 'hhh', 30, x, y) + event(81, 14, 45, 'hBBB', text, style, 0, 0)
            + event(102, 15, 70, 'B', 1)
            + event(81, 20, 0, 'hBBB', 301, 0, 0, 0) + event(81, 21, 0, 'hBBB', 302, 0, 0, 0))


LEVELS = [
    # A hidden team 1 unit (key 5) appears and jumps in.
    level((60, 287), [(100, 140), (260, 120), (360, 170), (460, 110), (600, 140)], (644, 287),
          [(0, 150), (0, 250), (1, 480), (1, 560), (1, 420, 0)], [200, 330], [300, 520],
          intro(300, 5, 520, 120, (16, 17))
          + event(80, 16, 55, 'h', 5) + event(101, 17, 60, 'hhh', 5, -3, -6)),
    # A team 0 unit entering the middle gets an air strike.
    level((40, 287), [(80, 120), (240, 110), (350, 200), (460, 110), (620, 120)], (664, 287),
          [(0, 120), (0, 200), (1, 500), (1, 600)], [260, 440], [330, 380, 540],
          intro(303, 0, 550, 110)
          + overlay(60, 4, 30, 'hhBhhh', 100, 287, 1, -1, 300, 0)
          + event(82, 30, 0, '7h', 31, 32, -1, -1, -1, -1, -1)
          + event(81, 31, 0, 'hBBB', 304, 0, 0, 0) + event(93, 32, 0, 'hBB', 1, 19, 1)),
    # A hint on turn 3.
    level((50, 287), [(90, 160), (300, 100), (420, 100), (640, 160)], (660, 287),
          [(0, 130), (0, 330), (1, 400), (1, 600)], [230], [480],
          intro(305, 0, 500, 110) + overlay(69, 4, 30, 'h', 3) + event(81, 30, 0, 'hBBB', 306, 0, 0, 0)),
    # A hint when the drill shot is chosen.
    level((30, 287), [(70, 130), (200, 150), (330, 90), (470, 150), (640, 130)], (674, 287),
          [(0, 100), (0, 180), (1, 420), (1, 520), (1, 620)], [260, 560], [360],
          intro(307, 0, 520, 120) + overlay(66, 4, 30, 'B', 9) + event(81, 30, 0, 'hBBB', 308, 0, 0, 0)),
]


def midi(note):
    track = bytes([0, 0x90, note, 0x60, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Sound id the code plays -> note of its one-note MIDI file (entry 200 + id).
SOUNDS = {1: 60, 2: 48, 16: 36, 108: 72, 160: 55, 179: 64, 180: 67, 193: 43}

entries = {}
for r in range(len(BANKS)):
    entries[8 + 2 * r], entries[9 + 2 * r] = bank(r)
entries[36] = string_table()
for n, (outline, things) in enumerate(LEVELS):
    entries[39 + 2 * n], entries[40 + 2 * n] = outline, things
for sound, note in SOUNDS.items():
    entries[200 + sound] = midi(note)

# index: ignored byte, 1 file, 4-byte offsets, no columns; file row: last id, end, unused;
# then the record count and each record's offset in df0_0.
last = max(entries)
df, offsets = b'', []
for i in range(last + 1):
    offsets.append(len(df))
    df += entries.get(i, b'')
index = pack('BHBBHII', 0, 1, 4, 0, last, len(df), 0) + pack('H', last + 1) + pack('%dI' % len(offsets), *offsets)
for name, data in (('index', index), ('df0_0', df),
                   ('moregames', 'Block puzzle\nKart racing\nSpace shooter\nSolitaire\nPinball\n'.encode('cp1252'))):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)
