#!/usr/bin/env python3
"""Writes every file the game loads into src/main/resources (run: python3 tools/make_resources.py).

Data files are NAME.vth: a 3-byte little-endian length, then the payload (SoundData/DataBuffer).
Images are plain NAME.png files. All art is a placeholder: flat single-colour rectangles.
Screens from 176x176 to 240x320 are assumed (MicroEmulator's default device is 176x220).
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def vth(name, payload):
    save(name + '.vth', struct.pack('<I', len(payload))[:3] + payload)


def png(name, w, h, rects):
    """RGBA PNG of size w x h: transparent, with each (x, y, w, h, rgb) rectangle filled opaque."""
    pix = [bytearray(4 * w) for _ in range(h)]
    for x, y, rw, rh, rgb in rects:
        assert 0 <= x and x + rw <= w and 0 <= y and y + rh <= h, name
        for row in pix[y:y + rh]:
            row[4 * x:4 * (x + rw)] = bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)) * rw

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(row) for row in pix)
    save(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
         + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def block(name, w, h, rgb):
    png(name, w, h, [(0, 0, w, h, rgb)])


def strings(items):
    """readString layout: each char stored as 255 - c, a 0 byte ends the string."""
    out = b''
    for s in items:
        assert all(0 < ord(c) < 255 for c in s), s
        out += bytes(255 - ord(c) for c in s) + b'\0'
    return out


# --- MATH: FixedPoint.loadTables (big-endian). 256 angle units per turn, values in 16.16. --------
def make_math():
    sin = [round(math.sin(2 * math.pi * i / 256) * 65536) for i in range(257)]

    def arc(x):  # FixedPoint.cos is an arcsine: input ratio -> angle units
        return round(math.asin(min(1.0, x)) * 128 / math.pi * 65536)
    arcs = [arc(k / 85.33333) for k in range(65)] + [arc(0.75 + k / 768) for k in range(193)]
    vth('MATH', struct.pack('>h257i', 257, *sin) + struct.pack('>hh', 65, 193) + struct.pack('>258i', *arcs))


# --- Fonts FS/FB + strips FS1/FB1: Game.loadFonts ------------------------------------------------
def make_font(name, cell_w, cell_h, advance, space, rgb):
    codes = list(range(33, 255))  # 255 ends the list; 32 gets its advance from the header
    rows = 8                      # glyph cells go down a column of 8, then to the next column
    rects, pairs = [], b''
    for i, code in enumerate(codes):
        adv = advance // 2 if chr(code) in ".,:;!'|" else advance
        rects.append(((i // rows) * cell_w, (i % rows) * cell_h + 1, adv - 1, cell_h - 2, rgb))
        pairs += bytes((code, adv))
    png(name + '1', (len(codes) + rows - 1) // rows * cell_w, rows * cell_h, rects)
    vth(name, bytes((space, cell_h, cell_w)) + pairs + b'\xff')


# --- Texts: Game.loadTexts reads 28 labels from L and 274 texts from T_EN / T_FR ------------------
LANGUAGES = {0: 'ENGLISH', 4: 'FRANCAIS', 8: 'DEUTSCH', 12: 'ESPANOL', 16: 'PORTUGUES', 20: 'ITALIANO'}

# index: (English, French). \N is the line break wrapText understands. Unlisted indices are unused.
TEXTS = {
    0: ('ENABLE SOUND?', 'ACTIVER LE SON ?'),
    1: ('YES', 'OUI'),
    2: ('NO', 'NON'),
    3: ('SELECT', 'CHOISIR'),
    5: ('EXIT', 'QUITTER'),
    7: ('BACK', 'RETOUR'),
    9: ('RESUME', 'REPRENDRE'),
    10: ('PLEASE WAIT', 'PATIENTEZ'),
    11: ('HIGH SCORE', 'RECORD'),
    12: ('OPTIONS', 'OPTIONS'),
    13: ('SOUND', 'SON'),
    14: ('SOUND: MUSIC', 'SON : MUSIQUE'),
    15: ('SOUND: EFFECTS', 'SON : EFFETS'),
    16: ('OFF', 'COUPÉ'),
    17: ('INFO', 'INFOS'),
    18: ('ABOUT', 'À PROPOS'),
    21: (r'A GAME BY <V>\N\NTHANKS FOR PLAYING!', r"UN JEU DE <V>\N\NMERCI D'AVOIR JOUÉ !"),
    22: ('EXIT GAME?', 'QUITTER LE JEU ?'),
    24: ('HIGH SCORES', 'MEILLEURS SCORES'),
    25: ('PRESS ANY KEY', 'APPUYEZ SUR UNE TOUCHE'),
    26: ('PLAYER', 'JOUEUR'),
    27: ('DEMO', 'DÉMO'),
    28: ('MORE GAMES*BUY FULL GAME', 'PLUS DE JEUX*JEU COMPLET'),
    29: ('SEE MORE GAMES*GET THE FULL GAME', 'VOIR PLUS DE JEUX*OBTENIR LE JEU COMPLET'),
    32: (r'THANKS FOR PLAYING!\N\N*BUY THE FULL GAME TO PLAY ON.#SEE YOU SOON!',
         r"MERCI D'AVOIR JOUÉ !\N\N*ACHETEZ LE JEU COMPLET POUR CONTINUER.#À BIENTÔT !"),
    34: ('BUY', 'ACHETER'),
    35: ('LANGUAGE', 'LANGUE'),
    36: ('EXIT', 'QUITTER'),
    38: (r'USE THE DIRECTION KEYS TO SWIM. HOLD A KEY TO BOOST WHILE THE ENERGY BAR LASTS.\N\N'
         r'SWIM INTO FISH AND PEOPLE TO EAT THEM. YOUR HEALTH DROPS ALL THE TIME, SO KEEP EATING.\N\N'
         r'EAT QUICKLY FOR X2, X4 AND X8 COMBOS. LEAP OUT OF THE WATER TO CATCH BIRDS. AVOID MINES!',
         r"UTILISE LES TOUCHES DE DIRECTION POUR NAGER. MAINTIENS UNE TOUCHE POUR ACCÉLÉRER TANT "
         r"QU'IL RESTE DE L'ÉNERGIE.\N\NFONCE SUR LES POISSONS ET LES NAGEURS POUR LES MANGER. TA "
         r"SANTÉ BAISSE SANS CESSE : MANGE SANS ARRÊT.\N\NMANGE VITE POUR DES COMBOS X2, X4 ET X8. "
         r"SAUTE HORS DE L'EAU POUR ATTRAPER LES OISEAUX. ÉVITE LES MINES !"),
    39: (r'<A>SWIM, EAT AND STAY ALIVE AS LONG AS YOU CAN.\N<AE>'
         r'<OL>CHANGE THE LANGUAGE IN THE OPTIONS MENU.\N<OLE>'
         r'<HS>YOUR BEST SCORES ARE KEPT UNDER HIGH SCORES.\N<HSE>'
         r'<T>TURN MUSIC OR EFFECTS ON AND OFF IN THE OPTIONS MENU.\N<TE>'
         r'<D>ACHIEVEMENTS ARE UNLOCKED AS YOU PLAY.\N<DE>'
         r'<H>PRESS THE LEFT SOFT KEY TO PAUSE THE GAME.\N<HE>'
         r'<E>HAVE FUN!<EE>',
         r"<A>NAGE, MANGE ET RESTE EN VIE LE PLUS LONGTEMPS POSSIBLE.\N<AE>"
         r"<OL>CHANGE DE LANGUE DANS LE MENU OPTIONS.\N<OLE>"
         r"<HS>TES MEILLEURS SCORES SONT GARDÉS DANS MEILLEURS SCORES.\N<HSE>"
         r"<T>ACTIVE OU COUPE LA MUSIQUE ET LES EFFETS DANS LE MENU OPTIONS.\N<TE>"
         r"<D>LES SUCCÈS SE DÉBLOQUENT EN JOUANT.\N<DE>"
         r"<H>APPUIE SUR LA TOUCHE GAUCHE POUR METTRE EN PAUSE.\N<HE>"
         r"<E>AMUSE-TOI BIEN !<EE>"),
    40: ('ACHIEVEMENTS', 'SUCCÈS'),
    58: ('QUIT TO MAIN MENU?', 'RETOUR AU MENU PRINCIPAL ?'),
    78: ('CONTINUE', 'CONTINUER'),
    79: ('LOADING', 'CHARGEMENT'),
    80: ('HOW TO PLAY', 'COMMENT JOUER'),
    81: ('HELP', 'AIDE'),
    82: ('CREDITS', 'CRÉDITS'),
    85: ('BUY THE FULL GAME?', 'ACHETER LE JEU COMPLET ?'),
    86: ('VERSION', 'VERSION'),
    87: ('YOUR HEALTH DROPS ALL THE TIME. KEEP EATING!', 'TA SANTÉ BAISSE SANS CESSE. CONTINUE À MANGER !'),
    88: ('HOLD A KEY TO BOOST. THE SECOND BAR SHOWS YOUR ENERGY.',
         'MAINTIENS UNE TOUCHE POUR ACCÉLÉRER. LA DEUXIÈME BARRE MONTRE TON ÉNERGIE.'),
    89: ('EAT QUICKLY IN A ROW FOR X2, X4 AND X8 COMBOS.', 'MANGE VITE ET SANS PAUSE POUR DES COMBOS X2, X4 ET X8.'),
    90: ('LEAP OUT OF THE WATER TO CATCH BIRDS.', "SAUTE HORS DE L'EAU POUR ATTRAPER LES OISEAUX."),
    91: ('STAY AWAY FROM MINES!', 'RESTE LOIN DES MINES !'),
    92: ('DIVERS FIGHT BACK WITH KNIVES.', 'LES PLONGEURS SE DÉFENDENT AU COUTEAU.'),
    93: ('TEN TREASURES ARE HIDDEN IN THE SEA. FIND THEM ALL!', 'DIX TRÉSORS SONT CACHÉS DANS LA MER. TROUVE-LES TOUS !'),
    94: ('EAT A WHOLE SCHOOL OF FISH FOR A GROUP BONUS.', 'MANGE TOUT UN BANC DE POISSONS POUR UN BONUS DE GROUPE.'),
    95: ('PLAY', 'JOUER'),
    96: (r'GAME DESIGN\NSAMPLE STUDIO\N\NPROGRAMMING\NSAMPLE STUDIO\N\NGRAPHICS AND SOUND\NSAMPLE STUDIO',
         r'CONCEPTION\NSAMPLE STUDIO\N\NPROGRAMMATION\NSAMPLE STUDIO\N\NGRAPHISMES ET SON\NSAMPLE STUDIO'),
    98: ('MAIN MENU', 'MENU PRINCIPAL'),
    99: ('YOU SCORED', 'TU AS MARQUÉ'),
    100: ('POINTS', 'POINTS'),
    # treasures (medals), by text index
    122: ('PEARL', 'PERLE'), 123: ('GOLD COIN', "PIÈCE D'OR"), 124: ('RING', 'BAGUE'),
    125: ('SHELL', 'COQUILLAGE'), 126: ('ANCHOR', 'ANCRE'), 127: ('COMPASS', 'BOUSSOLE'),
    128: ('BOTTLE', 'BOUTEILLE'), 129: ('KEY', 'CLÉ'), 130: ('CROWN', 'COURONNE'), 131: ('CHEST', 'COFFRE'),
    132: ('ALL 10 TREASURES!', 'LES 10 TRÉSORS !'),
    133: ('LEVEL UP!', 'NIVEAU SUPÉRIEUR !'),
    134: ('TOP LEVEL!', 'NIVEAU MAXIMUM !'),
    135: ("CAN'T GO THERE!", 'PASSAGE BLOQUÉ !'),
    163: ('GROUP BONUS!', 'BONUS DE GROUPE !'),
    221: ('X2 COMBO!', 'COMBO X2 !'),
    222: ('X4 COMBO!', 'COMBO X4 !'),
    223: ('X8 COMBO!', 'COMBO X8 !'),
    224: ('SPEARED!', 'TRANSPERCÉ !'),
    225: ('STABBED!', 'POIGNARDÉ !'),
    226: ('BITTEN!', 'MORDU !'),
    227: ('BLOCKED!', 'BLOQUÉ !'),
    228: ('BOOM!', 'BOUM !'),
    233: ('HUNGRY!', 'FAIM !'),
    234: ('STARVING!', 'AFFAMÉ !'),
    235: ('YOU STARVED!', 'MORT DE FAIM !'),
    236: ('OUT OF FOOD!', 'PLUS RIEN À MANGER !'),
    237: ('THE END!', "C'EST FINI !"),
    257: ('NEW HIGH SCORE!', 'NOUVEAU RECORD !'),
    261: ('THE DEMO IS OVER. THANKS FOR PLAYING!', "LA DÉMO EST TERMINÉE. MERCI D'AVOIR JOUÉ !"),
    262: ('BUY THE FULL GAME TO KEEP PLAYING!', 'ACHETEZ LE JEU COMPLET POUR CONTINUER !'),
    263: ('SCORE', 'SCORE'),
    272: ('GET READY', 'PRÉPARE-TOI'),
    273: ('GO!', 'PARTEZ !'),
}

# Achievements by id 10..26: name is text 31+id, description text 51+id (scene 36 shows ids 12..24).
ACHIEVEMENTS = [
    ('FIRST BITE', 'EAT YOUR FIRST MEAL.', 'PREMIÈRE BOUCHÉE', 'MANGE TON PREMIER REPAS.'),
    ('LONG SWIM', 'SWIM A VERY LONG WAY.', 'LONGUE NAGE', 'NAGE SUR UNE TRÈS LONGUE DISTANCE.'),
    ('MAN EATER', 'EAT 25 PEOPLE IN ONE GAME.', "MANGEUR D'HOMMES", 'MANGE 25 PERSONNES EN UNE PARTIE.'),
    ('BEACH TERROR', 'EAT 500 PEOPLE IN TOTAL.', 'TERREUR DES PLAGES', 'MANGE 500 PERSONNES AU TOTAL.'),
    ('HUNGRY', 'EAT 1000 CREATURES IN TOTAL.', 'AFFAMÉ', 'MANGE 1000 CRÉATURES AU TOTAL.'),
    ('VERY HUNGRY', 'EAT 5000 CREATURES IN TOTAL.', 'TRÈS AFFAMÉ', 'MANGE 5000 CRÉATURES AU TOTAL.'),
    ('BOTTOMLESS', 'EAT 10000 CREATURES IN TOTAL.', 'GOUFFRE', 'MANGE 10000 CRÉATURES AU TOTAL.'),
    ('HIGH SCORER', 'SCORE OVER 10000 POINTS IN ONE GAME.', 'GROS SCORE', 'DÉPASSE 10000 POINTS EN UNE PARTIE.'),
    ('SCORE LEGEND', 'SCORE OVER 100000 POINTS IN ONE GAME.', 'LÉGENDE', 'DÉPASSE 100000 POINTS EN UNE PARTIE.'),
    ('BIRD WATCHER', 'CATCH 100 BIRDS.', 'ORNITHOLOGUE', 'ATTRAPE 100 OISEAUX.'),
    ('MINE SWEEPER', 'SET OFF 20 MINES.', 'DÉMINEUR', 'FAIS EXPLOSER 20 MINES.'),
    ('QUICK BITES', 'EAT 5 CREATURES WITHIN 30 SECONDS.', 'BOUCHÉES RAPIDES', 'MANGE 5 CRÉATURES EN 30 SECONDES.'),
    ('FEEDING FRENZY', 'EAT 15 CREATURES WITHIN 30 SECONDS.', 'FRÉNÉSIE', 'MANGE 15 CRÉATURES EN 30 SECONDES.'),
    ('TREASURE HUNTER', 'COLLECT 10 TREASURES IN ONE GAME.', 'CHASSEUR DE TRÉSORS', 'RAMASSE 10 TRÉSORS EN UNE PARTIE.'),
    ('COLLECTOR', 'FIND ALL 10 DIFFERENT TREASURES.', 'COLLECTIONNEUR', 'TROUVE LES 10 TRÉSORS DIFFÉRENTS.'),
    ('SURVIVOR', 'STAY ALIVE FOR A LONG TIME.', 'SURVIVANT', 'RESTE EN VIE LONGTEMPS.'),
    ('EXPLORER', 'EXPLORE THE WHOLE SEA.', 'EXPLORATEUR', 'EXPLORE TOUTE LA MER.'),
]

# Popup cheers picked at random (Actor): first index of each group, then (English, French) lines.
CHEERS = [
    (136, ['BARRACUDA DOWN!', 'SNAP!', 'TOOTHY SNACK!'], ['BARRACUDA AVALÉ !', 'CROC !', 'QUELLES DENTS !']),
    (139, ['PUFFER POPPED!', 'SPIKY SNACK!', 'PFFF!'], ['POISSON-GLOBE CREVÉ !', 'ÇA PIQUE !', 'PFFF !']),
    (142, ['LIGHTS OUT!', 'ANGLERFISH EATEN!', 'DEEP SEA DINNER!'],
     ['LUMIÈRE ÉTEINTE !', 'BAUDROIE AVALÉE !', 'DÎNER DES ABYSSES !']),
    (146, ['BLOBFISH GULPED!', 'SQUISHY!', 'UGLY BUT TASTY!'], ['BLOBFISH AVALÉ !', 'TOUT MOU !', 'MOCHE MAIS BON !']),
    (149, ['BIRD CAUGHT!', 'OUT OF THE SKY!', 'FLY NO MORE!'], ['OISEAU ATTRAPÉ !', 'TOMBÉ DU CIEL !', 'FINI DE VOLER !']),
    (152, ['COLOURFUL!', 'TROPICAL TREAT!', 'RAINBOW SNACK!'],
     ['QUE DE COULEURS !', 'DOUCEUR TROPICALE !', 'EN-CAS ARC-EN-CIEL !']),
    (164, ['SARDINE FEAST!', 'WHOLE SCHOOL!', "SCHOOL'S OUT!", 'FISH BUFFET!'],
     ['FESTIN DE SARDINES !', 'TOUT LE BANC !', 'PLUS DE BANC !', 'BUFFET DE POISSONS !']),
    (168, ['TUNA TIME!', 'TUNA SALAD!', 'BIG CATCH!', 'TUNA PARTY!', 'ALL THE TUNA!', 'SUSHI!'],
     ["L'HEURE DU THON !", 'SALADE DE THON !', 'BELLE PRISE !', 'FÊTE DU THON !', 'TOUS LES THONS !', 'SUSHI !']),
    (174, ['SAILFISH SUPPER!', 'FAST FOOD!', 'SAILS DOWN!', 'TOO SLOW!'],
     ["SOUPER D'ESPADONS !", 'RESTAURATION RAPIDE !', 'VOILES BAISSÉES !', 'TROP LENTS !']),
    (178, ['PENGUIN PARADE!', 'ICE COLD!', 'NO MORE WADDLING!'],
     ['DÉFILÉ DE MANCHOTS !', 'FRAIS COMME LA GLACE !', 'FINI DE SE DANDINER !']),
    (189, ['JELLY!', 'WOBBLY!', 'OUCH, IT STINGS!'], ['GELÉE !', 'ÇA TREMBLE !', 'AÏE, ÇA PIQUE !']),
    (192, ['HIGH FLYER!', 'SKY HIGH!', 'AIR STRIKE!'], ['HAUT VOL !', 'DANS LES AIRS !', 'ATTAQUE AÉRIENNE !']),
    (195, ['SWIMMER EATEN!', 'NO MORE SWIMMING!', 'BEACH SNACK!', "HE DIDN'T SEE YOU!"],
     ['NAGEUR AVALÉ !', 'FINIE LA BAIGNADE !', 'EN-CAS DE PLAGE !', "IL NE T'A PAS VU !"]),
    (199, ['SWIMMER EATEN!', 'BEACH SNACK!', 'SHE NEVER SAW YOU!', 'BATHING TIME OVER!'],
     ['NAGEUSE AVALÉE !', 'EN-CAS DE PLAGE !', "ELLE NE T'A PAS VU !", 'FINIE LA BAIGNADE !']),
    (203, ['DIVER DOWN!', 'TANKS FOR THE MEAL!', 'DEEP DIVE!', 'NO MORE BUBBLES!'],
     ['PLONGEUR AVALÉ !', 'MERCI POUR LE REPAS !', 'PLONGÉE PROFONDE !', 'PLUS DE BULLES !']),
    (207, ['GONE FISHING!', 'THE FISH BITES BACK!', 'FISHERMAN CAUGHT!', 'CATCH OF THE DAY!'],
     ['PARTI PÊCHER !', 'LE POISSON SE VENGE !', 'PÊCHEUR ATTRAPÉ !', 'PRISE DU JOUR !']),
    (211, ['HUNTER HUNTED!', 'TABLES TURNED!', 'BYE, HUNTER!'], ['CHASSEUR CHASSÉ !', 'RÔLES INVERSÉS !', 'ADIEU, CHASSEUR !']),
    (218, ['DIVE BOMB!', 'SPLASHDOWN!', 'TORPEDO!'], ['PIQUÉ !', 'AMERRISSAGE !', 'TORPILLE !']),
]


def make_texts():
    en, fr = [''] * 274, [''] * 274
    for i, (e, f) in TEXTS.items():
        en[i], fr[i] = e, f
    for k, (name, body, fname, fbody) in enumerate(ACHIEVEMENTS):
        en[41 + k], en[61 + k], fr[41 + k], fr[61 + k] = name, body, fname, fbody
    for first, elines, flines in CHEERS:
        for k, (e, f) in enumerate(zip(elines, flines)):
            en[first + k], fr[first + k] = e, f
    for texts in (en, fr):  # separators the code splits on
        assert '*' in texts[28] and '*' in texts[29] and texts[32].index('*') < texts[32].index('#')
        assert '<V>' in texts[21]
    vth('T_EN', strings(en))
    vth('T_FR', strings(fr))
    vth('L', strings([LANGUAGES.get(i, '') for i in range(28)]))


# --- Image sets (ImageSetLoader, flags 0, frameFlags 0, one file <set>_00.png) ---------------------
# Each entry: sequence names sharing frames, then frames (w, h, colour). Equal frames share a region.
def seq(names, w, h, rgb, count=1):
    return (names.split(), [(w, h, rgb)] * count)


IMAGE_SETS = {
    'background': [(['layer'], [(64, 48, 0x8ED0F0), (64, 48, 0x5AA8D8)]), seq('wave', 64, 100, 0x1E6FA8, 2)],
    'effects': [seq('bloodsplatter-small', 8, 8, 0xC01010), seq('bloodsplatter-large', 16, 16, 0xA00808),
                seq('bloodcloud-small', 16, 16, 0x901818), seq('bloodcloud-large', 24, 24, 0x801010),
                seq('gib-small', 6, 6, 0xD04040), seq('gib-medium', 8, 8, 0xC03030), seq('gib-large', 10, 10, 0xB02020),
                seq('bubble', 6, 6, 0xE0F8FF), seq('mine-explode', 32, 32, 0xFFA020),
                seq('plankton1 plankton2 plankton3 plankton4', 3, 3, 0xC0FFC0),
                seq('splash-small', 16, 12, 0xF0FFFF), seq('splash-large', 32, 20, 0xE0F8FF), seq('splash-froth', 24, 8, 0xFFFFFF),
                seq('particle', 4, 4, 0xFFFF80), seq('diver-head-gib', 8, 8, 0xE0A080), seq('diver-leg-gib', 6, 12, 0x303030),
                seq('human-gib1', 8, 8, 0xF0B090), seq('human-gib2', 8, 8, 0xD09070)],
    'shark': [seq('shark-swim shark-turn shark-bite shark-charge shark-damage shark-death shark-wrestle', 64, 32, 0x708090)],
    'smallfish': [seq('anglerfish-swim anglerfish-turn anglerfish-damage anglerfish-attack', 32, 24, 0x504030),
                  seq('puffer-swim puffer-damage puffer-turn puffer-puff puffer-puffswim puffer-puffturn', 24, 20, 0xE0C040),
                  seq('sardine-swim', 12, 6, 0xC0C8D0), seq('tropical1-swim', 14, 10, 0xFF6020),
                  seq('tropical2-swim', 14, 10, 0x20D0FF), seq('tropical3-swim', 14, 10, 0xFF40C0)],
    'bigfish': [seq('barracuda-swim barracuda-damage barracuda-turn', 48, 14, 0x607890),
                seq('blobfish-swim blobfish-turn blobfish-damage', 28, 24, 0xF0A0B0),
                seq('jellyfish-swim jellyfish-death', 20, 28, 0xD0A0F0),
                seq('sailfish-swim sailfish-damage sailfish-turn', 64, 20, 0x2040A0),
                seq('tuna-swim tuna-damage tuna-turn', 40, 20, 0x304870)],
    'people': [seq('swimmermale-swim swimmermale-struck swimmermale-turn swimmermale-panic', 32, 14, 0xF0C090),
               seq('swimmerfemale-swim swimmerfemale-struck swimmerfemale-turn swimmerfemale-panic', 32, 14, 0xF09090),
               seq('diverknife-swim diverknife-attack diverknife-struck diverknife-turn diverknife-tanks', 40, 16, 0x202020),
               seq('fisherman-static fisherman-fall fisherman-struck fisherman-treadwater', 16, 28, 0x806040),
               seq('hunter-static hunter-fall hunter-throw hunter-struck hunter-treadwater', 16, 28, 0x406030),
               seq('huntingboat-static', 64, 24, 0x909090), seq('buoy', 12, 20, 0xFF3020)],
    'misc': [seq('bird1-fly bird-float', 20, 12, 0xFFFFFF), seq('mine-swim', 20, 20, 0x383838),
             seq('penguin-anim-swim penguin-anim-glide penguin-anim-struck penguin-anim-turn', 20, 16, 0x101018),
             seq('fishingboat-static', 64, 24, 0xA06030),
             seq('sub-static sub-turn sub-attack sub-destroyed sub-debris1 sub-debris2', 80, 32, 0x606820),
             seq('sub-torpedo', 24, 6, 0x808080), seq('dynamite-static', 8, 12, 0xE02020)],
    # one frame per treasure: Actor.setWeapon shows frame 0..9
    'bonus': [(['bonus'], [(16, 16, c) for c in (0xF0E0D0, 0xF8F8F8, 0xFFD700, 0xE0E0F0, 0x8090A0,
                                                 0xC08040, 0x40C060, 0xE0C060, 0xFFB000, 0xA06020)])],
}


def make_image_set(name, sequences):
    regions, x, body, total = {}, 0, b'', 0
    for names, frames in sequences:
        for frame in frames:
            if frame not in regions:
                regions[frame], x = x, x + frame[0]
    png(name.upper() + '_00', x, max(h for _, h, _ in regions), [(rx, 0, w, h, c) for (w, h, c), rx in regions.items()])
    for names, frames in sequences:
        for n in names:
            body += struct.pack('>hH', len(frames), len(n)) + n.encode('ascii')
            for frame in frames:
                body += struct.pack('>bbhhhh', 0, 0, regions[frame], 0, frame[0], frame[1])
            total += len(frames)
    vth(name.upper() + '_IS', struct.pack('>hbhh', 1, 0, 1, total) + body)


# --- level1 (TileMap.loadMap, big-endian) and its tileset TILES ----------------------------------
MAP_W, MAP_H, TILE = 64, 40, 46  # 2944 x 1840 px; the sea surface is at map y 92 (Actor.groundY), the top of row 2
# TILE is 46: TileMap.spawnObjects places the objects on a 46-pixel grid before the tile image is loaded
FLOOR_ROW, RIGHT_WALL = 30, 56   # sea floor from y 1380; rock walls in column 0 and columns 56..63
SPAWNS = {  # object type (WaveManager.unitTypes row) -> tile cells (column, row)
    255: [(28, 6)],  # player start
    1: [(8, 1), (20, 1), (36, 1), (48, 1)],             # bird (above the surface)
    2: [(6, 14), (40, 18), (52, 12)],                   # barracuda
    3: [(10, 8), (22, 10), (34, 9), (46, 8), (14, 20)],  # tropical fish
    4: [(16, 12), (38, 14), (50, 20)],                  # puffer
    5: [(12, 26), (30, 27), (48, 26)],                  # anglerfish
    6: [(22, 27), (40, 28)],                            # blobfish
    8: [(12, 4), (30, 4), (44, 4)],                     # swimmer (man)
    9: [(18, 4), (38, 4), (52, 4)],                     # swimmer (woman)
    10: [(20, 16), (44, 22)],                           # diver
    13: [(8, 10), (26, 12), (42, 10), (54, 16)],        # sardine school
    14: [(14, 16), (36, 16), (50, 10)],                 # tuna
    15: [(24, 8), (48, 14)],                            # sailfish
    16: [(6, 22), (28, 20), (46, 18)],                  # jellyfish
    17: [(32, 24)],                                     # diver pair
    19: [(24, 3), (46, 3)],                             # fisherman and boat
    20: [(34, 3)],                                      # hunter and boat
    21: [(16, 6), (40, 6)],                             # penguins
    22: [(10, 18), (26, 22), (38, 24), (52, 24)],       # mine
    34: [(26, 3)],                                      # buoy
}
TREASURES = [(4, 24), (9, 28), (18, 24), (24, 18), (30, 14), (34, 28), (44, 26), (50, 28), (54, 6), (3, 8)]


def make_level():
    tiles = [[-1] * MAP_W for _ in range(MAP_H)]
    for r in range(MAP_H):
        for c in range(MAP_W):
            if c == 0 or c >= RIGHT_WALL:
                tiles[r][c] = 2                         # wall rock
            elif r >= FLOOR_ROW:
                tiles[r][c] = 1 if r == FLOOR_ROW else 0  # sand on top of rock
    objects = [[0] * MAP_W for _ in range(MAP_H)]
    for kind, cells in list(SPAWNS.items()) + [(24 + i, [cell]) for i, cell in enumerate(TREASURES)]:
        for c, r in cells:
            assert objects[r][c] == 0 and tiles[r][c] == -1, (kind, c, r)
            objects[r][c] = kind
    data = struct.pack('>i', 1) + struct.pack('>H', 10) + b'/tiles.png' + struct.pack('>4i', MAP_W, MAP_H, TILE, TILE)
    for layer in (tiles, objects):
        data += b''.join(struct.pack('>%dh' % MAP_W, *row) for row in layer)
    data += struct.pack('>i', 11) + bytes([127] * 44)  # tile collision: all 11 tiles solid (> 112)
    # One floor line (A) per sub-column, 4 per tile: the sea floor, rising to y 1 over the walls
    floor = [1 if c // 4 == 0 or c // 4 >= RIGHT_WALL else FLOOR_ROW * TILE for c in range(MAP_W * 4)]
    data += struct.pack('>i', 1) + b''.join(struct.pack('>ii', a, 0) for a in floor)
    data += struct.pack('>i', 4) + struct.pack('>4i', 1, 1, 1, 1)  # layers used per 64 sub-columns
    vth('LEVEL1', data)
    colours = [0x6B4A2B, 0xD8C078, 0x4A3A30] + [0x808080] * 8
    png('TILES', 11 * TILE, TILE, [(i * TILE, 0, TILE, TILE, c) for i, c in enumerate(colours)])


# --- Sound: MMENU (MIDI for MidiPlayer) and the W* effects (WAV for SoundClip) --------------------
def make_midi():
    events = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x0b'  # 120 bpm, vibraphone
    for note in (60, 64, 67, 72, 67, 64, 62, 65, 69, 67, 64, 60):
        events += bytes((0, 0x90, note, 100, 0x60, 0x80, note, 0))  # a quarter note each
    events += b'\x00\xff\x2f\x00'
    vth('MMENU', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


EFFECTS = {'WB': (880, 0.1), 'WACH': (1320, 0.3), 'WAI': (1568, 0.3), 'WCH': (220, 0.15), 'WD': (110, 0.3),
           'WEX': (80, 0.3), 'WLU': (1047, 0.25), 'WMS': (330, 0.2), 'WWS': (660, 0.2), 'WM': (784, 0.15),
           'WSQ': (440, 0.12), 'WST': (523, 0.2)}


def make_wav(name, freq, seconds, rate=8000):
    n = int(rate * seconds)
    samples = bytes(int(128 + 90 * (1 - i / n) * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    vth(name, b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
        + b'data' + struct.pack('<I', n) + samples)


def main():
    os.makedirs(OUT, exist_ok=True)
    make_math()
    make_font('FS', 6, 8, 6, 4, 0xF08000)   # small font: orange, readable on white and dark screens
    make_font('FB', 10, 12, 9, 6, 0xFFD040)  # big font: yellow
    make_texts()
    # palette C: 16 little-endian ints; 2 backdrop, 4 panels and bars, 6/7 soft-key bar gradient
    vth('C', struct.pack('<16I', 0xFFFFFF, 0x000000, 0x0A2A4A, 0x1E5A8C, 0x123C64, 0xFFCC00, 0x2F6FA8, 0x0B2340,
                         *[0x808080] * 8))
    vth('CH', b'\0')  # no \uXXXX mappings
    for name, w, h, rgb in [('L1', 128, 48, 0x1F6FB2), ('L2', 128, 48, 0x2E8B57), ('T1', 160, 100, 0x0077AA),
                            ('BG_W', 240, 40, 0x0F4C6E), ('BG_D', 240, 16, 0x0B3550), ('LOGO', 120, 20, 0xE0A030),
                            ('S_S0_F', 80, 8, 0xC06020), ('C1', 12, 12, 0x40A0C0), ('C2', 12, 12, 0x40A0C0),
                            ('C3', 12, 12, 0x40A0C0), ('MB', 8, 14, 0xA8321E), ('MBL', 4, 14, 0x80200F),
                            ('MBR', 4, 14, 0x80200F), ('MB2', 8, 14, 0x2A5D9A), ('MB2L', 4, 14, 0x1D4476),
                            ('MB2R', 4, 14, 0x1D4476), ('P0', 16, 16, 0x40C0C0), ('B1', 48, 6, 0x303030),
                            ('B2', 48, 6, 0x30C0FF), ('H1', 48, 6, 0x303030), ('H2', 48, 6, 0xE03030)]:
        block(name, w, h, rgb)
    for part in ('UL', 'UC', 'UR', 'CL', 'CR', 'DL', 'DC', 'DR'):
        block('FR_' + part, 8, 8, 0x6FA8DC)  # panel frame tiles, all the same size
    for i in range(8):
        block('TIP_0%d' % i, 64, 32, [0x3080C0, 0x30A060, 0xC08030, 0xA040A0, 0xC04040, 0x40A0A0, 0x8080C0, 0xA0A040][i])
    for i in range(4, 30):  # achievement k: ACH_(2k+4) unlocked, ACH_(2k+5) locked
        block('ACH_%02d' % i, 32, 32, 0xF0C030 if i % 2 == 0 else 0x707070)
    for name, sequences in IMAGE_SETS.items():
        make_image_set(name, sequences)
    make_level()
    make_midi()
    for name, (freq, seconds) in EFFECTS.items():
        make_wav(name, freq, seconds)


if __name__ == '__main__':
    main()
