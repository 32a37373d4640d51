#!/usr/bin/env python3
# Generates everything under src/main/resources: the placeholder images (one flat colour each),
# the silent placeholder sounds, and the game data (item.bin, role.bin, title.bin, 0/1/2.map)
# in the formats that the readers in GameWorld, Actor, MapTile and MapDecoration expect.
# Standard library only. Run: python3 tools/make_data.py
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(RES, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(s):  # Java writeUTF (no NUL or non-BMP characters here)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255]) * w
    put('images/' + name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# ---- images: (name, width, height, colour) ----
IMAGES = [('logo1', 240, 320, 0x183048), ('bg', 240, 320, 0x8090A8), ('logo', 240, 320, 0x304060),
          ('showStory0', 240, 320, 0x302018), ('showStory1', 240, 320, 0x182830),
          ('NumRed', 80, 11, 0xE02020), ('hurtNumRed', 180, 26, 0xFF4040), ('num', 40, 7, 0xFFFFFF),
          ('loadback', 200, 40, 0x404040), ('loadup', 200, 10, 0x40C040), ('loaddown', 200, 10, 0x204020),
          ('loadstr', 120, 20, 0x606060), ('hand', 120, 120, 0x505070), ('menuback', 200, 30, 0x203050),
          ('menuleft', 10, 20, 0xE0C060), ('menuright', 10, 20, 0xE0C060), ('money', 40, 16, 0xE0B030),
          ('PropertyFrame', 236, 300, 0xF0E6C8), ('PropertyFrameClip', 230, 4, 0xB09060),
          ('PropertyFrameEnd', 236, 20, 0xD8C8A0), ('PropertyFrameChoice', 40, 20, 0xC0A070),
          ('PropertyFrameWord', 120, 20, 0xC0A070), ('Herofront', 40, 60, 0x2848D8), ('ok', 40, 20, 0x30A030),
          ('cancle', 40, 20, 0xA03030), ('littleTip', 160, 80, 0x303030), ('LeftOrRight', 20, 10, 0xE0C060),
          ('disconvert', 24, 24, 0x404040), ('magicbar', 240, 30, 0x302820), ('heroIcon', 120, 30, 0x504030),
          ('hp', 50, 6, 0xE02020), ('mp', 50, 6, 0x2040E0), ('dialogTop', 230, 14, 0x283868),
          ('dialogBody', 230, 36, 0x203060), ('dialogFooter', 230, 14, 0x283868), ('face1', 48, 48, 0xD0B090),
          ('face2', 48, 48, 0x9030C0), ('frameleft', 8, 8, 0x000000), ('frametop', 8, 8, 0x000000)]
IMAGES += [('logo2_%d' % i, 40, 40, 0x405080 + 0x100010 * i) for i in range(9)]
IMAGES += [('menu%d' % i, 120, 24, 0x806020 + 0x001810 * i) for i in range(7)]
IMAGES += [('equip%d' % i, 24, 24, 0x607080) for i in range(3)]
# role sheets (template -> sheet below), decorations and map tiles
ROLES = [('hero', 16, 24, 0x2848D8), ('npc', 16, 24, 0xF0F0F0), ('bandit', 16, 24, 0xE08020),
         ('beast', 16, 24, 0x40E0E0), ('blade', 16, 24, 0xC02020), ('boss', 20, 28, 0x9030C0),
         ('effect', 24, 24, 0xFFFF40), ('role', 16, 24, 0x808080)]
IMAGES += ROLES + [('rock', 16, 16, 0x8B6B4B), ('altar', 16, 16, 0xFFD700), ('grass', 16, 16, 0x5A9A40),
                   ('sand', 16, 16, 0xC8B078), ('cave', 16, 16, 0x707890), ('wall', 16, 16, 0x403830),
                   ('exit', 16, 16, 0x101010), ('dirt', 16, 16, 0x8A7050)]
for image in IMAGES:
    png(*image)

# ---- sounds: a format-0 SMF whose one track holds only end-of-track ----
for i in range(6):
    put('sound/%d.mid' % i, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0')

# ---- item.bin: (name, description, type, price, power, attack, armor, hp, mp); id = index ----
ITEMS = [('木剑', '练习用的木剑。', 1, 50, 10, 5, 0, 0, 0), ('布衣', '粗布缝的衣服。', 5, 50, 0, 0, 5, 0, 0),
         ('护身符', '家传的护身符，增强兵刃之力。', 6, 50, 30, 0, 0, 10, 0),
         ('铁剑', '铁匠打的好剑。', 1, 300, 20, 15, 0, 0, 0), ('皮甲', '结实的皮甲。', 5, 120, 0, 0, 12, 20, 0),
         ('玉佩', '温润的玉佩，增强兵刃之力。', 6, 150, 50, 0, 0, 0, 10),
         ('金创药', '恢复50点生命。', 7, 20, 0, 0, 0, 50, 0), ('回气散', '恢复30点内力。', 7, 20, 0, 0, 0, 0, 30),
         ('信物', '祭坛上的信物，要交给村口的老人。', 8, 0, 0, 0, 0, 0, 0),
         ('小还丹', '恢复30点生命。', 7, 10, 0, 0, 0, 30, 0), ('清心丹', '恢复20点内力。', 7, 10, 0, 0, 0, 0, 20),
         ('大还丹', '恢复100点生命。', 7, 30, 0, 0, 0, 100, 0), ('凝神丹', '恢复50点内力。', 7, 30, 0, 0, 0, 0, 50),
         ('灵芝', '恢复80点生命和40点内力。', 7, 50, 0, 0, 0, 80, 40)]
SLOT = {1: 0, 5: 1, 6: 2}
data = struct.pack('>ii5i', 1, 5, 3, 4, 5, 6, 7) + struct.pack('>b', len(ITEMS))
for i, (name, desc, kind, price, power, atk, arm, hp, mp) in enumerate(ITEMS):
    data += struct.pack('>b', i) + utf(name) + utf(desc)
    data += struct.pack('>bb8h', kind, SLOT.get(kind, 0), price, power, 0, atk, arm, hp, mp, 0)
put('data/item.bin', data)

# ---- role.bin: 38 templates ----
SHEET = {0: 0, 1: 1, 9: 2, 15: 3, 11: 4, 33: 5, 37: 6}      # others use the grey 'role' sheet
ATTACK = [(0, 12, 16, 16), (-12, 0, 16, 16), (0, -12, 16, 16)]  # down, side (left), up
SKILL = [(-4, 12, 24, 20), (-16, -4, 20, 24), (-4, -16, 24, 20)]
FRAMES = [2, 1, 3, 3, 4, 4, 4]  # walk, stand, hurt, death, attack, skill A, skill B


def template(t):
    sheet = SHEET.get(t, 7)
    w, h = ROLES[sheet][1:3]
    # the hero and the NPC get the small hit box; enemies fill their cell, so a one-cell gap
    # (a pen's door) lets the hero through but keeps them in
    hit = (2, 2, 12, 12) if t in (0, 1, 37) else (0, 0, 16, 16)
    out = struct.pack('>bb', sheet, 21)
    for a in range(21):
        group, d = divmod(a, 3)
        out += struct.pack('>b', FRAMES[group])
        for f in range(FRAMES[group]):
            box = (0, 0, 0, 0)
            if f == 0 and group >= 4:
                box = ATTACK[d] if group == 4 else SKILL[d]
            out += struct.pack('>hhbb4b4b', 0, 0, w, h, *(hit + box))
    # the effect sprite (37) has no attack box: render draws it once per visible actor, so its frames
    # do not follow the game's ticks; a summon skill hits through the enemy's own attack frame
    ranges = {0: (0, 0, 0, 4), 1: (0, 0, 0, 4), 33: (64, 28, 1500, 2), 37: (0, 0, 0, 0)}
    return out + struct.pack('>hhhb', *ranges.get(t, (64, 28, 1200, 2)))


put('data/role.bin', struct.pack('>b', len(ROLES)) + b''.join(utf(r[0]) for r in ROLES)
    + struct.pack('>i', 38) + b''.join(template(t) for t in range(38)))

# ---- title.bin: decoration 1 = rock (blocks), 2 = altar mark (does not block) ----
put('data/title.bin', struct.pack('>bb', 2, 2) + utf('rock.png') + utf('altar.png')
    + struct.pack('>bhhbb4b', 0, 0, 0, 16, 16, 0, 0, 16, 16) + struct.pack('>bhhbb4b', 1, 0, 0, 16, 16, 0, 0, 0, 0))

# ---- maps: cell = [collision, object (template+1), decoration, base tile] ----
FLOOR, WALL, EXIT, DIRT = 1, 2, 3, 4


def new_map(w, h):
    return [[[-1, 0, 0, WALL] if r in (0, h - 1) or c in (0, w - 1) else [0, 0, 0, FLOOR]
             for c in range(w)] for r in range(h)]


def pen(m, top, left, bottom, right, door, template_id):
    for r in range(top, bottom + 1):
        for c in range(left, right + 1):
            m[r][c][0], m[r][c][3] = (-1, WALL) if r in (top, bottom) or c in (left, right) else (0, DIRT)
    m[top][door][0], m[top][door][3] = 0, DIRT
    m[(top + bottom) // 2][door][1] = template_id + 1


def exit_cell(m, r, c, n):
    m[r][c][0], m[r][c][3] = -(100 + n), EXIT


def write_map(name, m, floor, lines, scripted, exits):
    images = [floor + '.png', 'wall.png', 'exit.png', 'dirt.png']
    actors = sum(1 for row in m for cell in row if cell[1])
    out = bytes(8) + struct.pack('>6b', len(m[0]), len(m), 16, 16, len(images), actors)
    out += b''.join(utf(i) for i in images) + struct.pack('>b', len(images))
    out += b''.join(struct.pack('>bhhbb', i, 0, 0, 16, 16) for i in range(len(images)))
    out += b''.join(struct.pack('>4b', *cell) for row in m for cell in row)
    out += struct.pack('>b', len(lines)) + b''.join(utf(s) for s in lines)
    out += struct.pack('>b', len(scripted))
    for r, c, scripts in scripted:
        out += struct.pack('>3b', r, c, len(scripts)) + b''.join(utf(s) for s in scripts)
    out += struct.pack('>b', len(exits)) + b''.join(utf(f) for e in exits for f in e)
    put('data/%s.map' % name, out)


# Map 0: hero (10,7); NPC (12,7) in a niche talked to from (11,7); altar trigger (7,7);
# rocks (10,3) and (10,15); exit 0 (0,4) -> map 1 from stage 2; exit 1 (0,15) -> map 2;
# pens: bandit (template 9) at (17,4), door (15,4); ice beast (15) at (17,14), door (15,14).
m = new_map(20, 24)
m[10][7][1], m[12][7][1] = 1, 2
for r, c in ((11, 6), (11, 8), (12, 6), (12, 8), (13, 6), (13, 7), (13, 8)):
    m[r][c][0], m[r][c][3] = -1, WALL
m[7][7][0], m[7][7][2] = 1, 2
m[10][3][2] = m[10][15][2] = 1
exit_cell(m, 0, 4, 0)
exit_cell(m, 0, 15, 1)
pen(m, 15, 1, 19, 7, 4, 9)
pen(m, 15, 11, 19, 17, 14, 15)
# NPC talk scripts, picked by story stage (a new game starts at -2): -2 first talk -> -1;
# the altar trigger runs at -1 -> 0; 0 the choice (yes -> 2, no -> stays 0); 2 the shop;
# 3 (after the boss on map 1 raised it) farewell, removes the NPC and sends the hero to map 2.
NPC = ['c(-2)t(0)a(1,老人,年轻人，你来得正好。北面的山路被丁老大一伙山贼占了，镇上的人都不敢出门。'
       '西南的围栏里关着一个流寇，可以拿它练练手；东南围栏里的冰兽可千万别去招惹。'
       '村北的祭坛上供着一件信物，你先去把它取来，我再告诉你上山的办法。)j(1,0)e(1)o(16,2)h(600)e(0)'
       'a(1,老人,祭坛就在你北边几步远的地方。)b(1,1)x(0)d(-1)',
       'c(0)a(1,老人,信物带来了吗？)a(是,交出信物,否,再想想)'
       'c(0)k(3,8,1)b(0)a(1,老人,果然是真的信物！山路已经清开了，去找丁老大算账吧。这点盘缠你拿着。)'
       '4(100)u(1,3)m(0)h(300)y(0,7,11)w(0,7,9)j(0,1)d(2)'
       'c(1)a(1,老人,那你想好了再来找我。)d(0)',
       'c(2)a(1,老人,上山之前先备些伤药吧。)3(0)',
       'c(3)x()a(1,老人,你打败了丁老大，镇子终于太平了。我也该去云游四方了。)v(1)i(2,7,10,-2)']
STORY1 = '信物上刻着古老的文字。据说持有它的人能号令山中群雄。你决定把它交给村口的老人。'
TRIGGER = 'c(-1)t(2,100)a(-1,旁白,祭坛上静静地放着一块刻着花纹的信物。)k(0,8,1)t(3)d(0)t(1,%s)' % STORY1
write_map('0', m, 'grass', [TRIGGER], [(12, 7, NPC)],
          [('1', '7', '3', '2', '山路被落石堵住了，先去找村口的老人问问吧。'), ('2', '7', '10', '-100', '')])

# Map 1: hero (3,7); restart area rows 12..15 x cols 5..9 left open; exit 0 (0,12) -> map 2;
# pens: boss (template 33) at (19,4), door (17,4); blade (11) at (19,14), door (17,14).
m = new_map(20, 24)
m[3][7][1] = 1
exit_cell(m, 0, 12, 0)
pen(m, 17, 1, 21, 7, 4, 33)
pen(m, 17, 11, 21, 17, 14, 11)
write_map('1', m, 'sand', [], [(19, 4, ['a(2,丁老大,好汉饶命，我再也不敢了！)'])], [('2', '7', '10', '-100', '')])

# Map 2: hero (10,7); exit 0 (0,7) -> map 0 at (7,9).
m = new_map(15, 20)
m[10][7][1] = 1
exit_cell(m, 0, 7, 0)
write_map('2', m, 'cave', [], [], [('0', '7', '9', '-100', '')])
