#!/usr/bin/python3
"""Writes the placeholder assets of src/main/assets: plain shapes, tones, the font copy and the
string tables (questions are plain text files there). Needs Debian's python3-pil and fonts-dejavu-core."""
import math, os, shutil, struct, wave, zlib
from PIL import Image, ImageDraw, ImageFont

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
DIR = os.path.join(ASSETS, '320')
BOLD = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
BLUE, GOLD, DARK, GREY = (32, 64, 160), (224, 160, 0), (12, 16, 64), (96, 96, 128)

def sprite(i, w, h, fill, shape='round', text=None, ink='white', inset=0):
    im = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(im)
    box = [inset, inset, w - 1 - inset, h - 1 - inset]
    if shape == 'rect':
        d.rectangle(box, fill=fill)
    elif shape == 'round':
        d.rounded_rectangle(box, radius=min(w, h) // 4, fill=fill)
    elif shape == 'ellipse':
        d.ellipse(box, fill=fill)
    elif shape == 'ring':
        d.ellipse(box, outline=fill, width=max(3, min(w, h) // 10))
    elif shape == 'cross':
        d.line([2, 2, w - 3, h - 3], fill=fill, width=w // 5)
        d.line([2, h - 3, w - 3, 2], fill=fill, width=w // 5)
    if text:
        size = h // 2
        while ImageFont.truetype(BOLD, size).getlength(text) > w - 4:
            size -= 1
        d.text((w / 2, h / 2), text, fill=ink, font=ImageFont.truetype(BOLD, size), anchor='mm')
    im.save(os.path.join(DIR, str(i)), 'PNG', optimize=True)

def spark(i, radius, w=32):
    # The packed layout of GameGraphics.decodeBitmap; its green byte becomes the alpha.
    rows = b''.join(b'\0' + bytes(int((x - w / 2 + .5) ** 2 + (y - w / 2 + .5) ** 2 <= radius ** 2)
                                  for x in range(w)) for y in range(w))
    with open(os.path.join(DIR, str(i)), 'wb') as f:
        f.write(bytes([8]) + struct.pack('>HH', w, w) + bytes([2, 0, 0, 0, 0, 255, 255, 255, 255])
                + zlib.compress(rows))

def tone(i, freq):
    with wave.open(os.path.join(DIR, str(i + 186)), 'wb') as f:
        f.setnchannels(1), f.setsampwidth(1), f.setframerate(8000)
        f.writeframes(bytes(int(128 + 50 * math.sin(2 * math.pi * freq * t / 8000)) for t in range(1200)))

STRINGS = {
    0: ['Exit', 'New game', 'Records', 'Help', 'Options', 'Classic mode', '', 'Sound off', 'Currency',
        'Answer fifteen questions to win a million. Tap an answer to choose it.\n'
        'Every question is worth more than the one before.\n'
        'Questions 5 and 10 are safe levels: a wrong answer later keeps their prize.\n'
        'Below question 5 a wrong answer loses everything.\n'
        'The buttons at the top are your lifelines, each usable once a game:\n'
        '50:50 takes away two wrong answers.\n'
        'Phone asks one of six friends.\n'
        'Audience shows how the audience voted.\n'
        'Switch, from question 7, swaps the question for another of the same level.\n'
        'Stop ends the game and keeps what you have won.\n'
        'The button at the top left shows the prize ladder.\n'
        'Without classic mode every question runs against the clock, and your score goes into the records.\n'
        'Drag the menu to turn it, and tap a tile to open it.', 'Message', 'Tap to go on.', 'Score: <>'],
    1: ['Beenden', 'Neues Spiel', 'Rekorde', 'Hilfe', 'Optionen', 'Klassisch', '', 'Ton aus', 'Währung',
        'Beantworte fünfzehn Fragen und gewinne eine Million. Tippe auf eine Antwort, um sie zu wählen.\n'
        'Jede Frage ist mehr wert als die vorige.\n'
        'Fragen 5 und 10 sind Sicherheitsstufen: ihr Gewinn bleibt bei einer späteren falschen Antwort.\n'
        'Vor Frage 5 verliert eine falsche Antwort alles.\n'
        'Die Knöpfe oben sind deine Joker, jeder einmal pro Spiel:\n'
        '50:50 nimmt zwei falsche Antworten weg.\n'
        'Telefon fragt einen von sechs Freunden.\n'
        'Publikum zeigt, wie das Publikum abgestimmt hat.\n'
        'Tausch, ab Frage 7, ersetzt die Frage durch eine gleicher Stufe.\n'
        'Stopp beendet das Spiel und behält den Gewinn.\n'
        'Der Knopf oben links zeigt die Gewinnleiter.\n'
        'Ohne den klassischen Modus läuft bei jeder Frage die Uhr, und die Punkte kommen in die Rekorde.\n'
        'Ziehe das Menü, um es zu drehen, und tippe auf eine Kachel, um sie zu öffnen.',
        'Nachricht', 'Tippen zum Weitermachen.', 'Punkte: <>'],
    2: ['Quitter', 'Nouveau jeu', 'Records', 'Aide', 'Options', 'Mode classique', '', 'Son coupé', 'Devise',
        'Répondez à quinze questions pour gagner un million. Touchez une réponse pour la choisir.\n'
        'Chaque question vaut plus que la précédente.\n'
        'Les questions 5 et 10 sont des paliers : une erreur plus tard garde leur gain.\n'
        'Avant la question 5, une erreur fait tout perdre.\n'
        'Les boutons du haut sont vos jokers, chacun une fois par partie :\n'
        '50:50 retire deux mauvaises réponses.\n'
        'Appel demande à un de six amis.\n'
        'Public montre le vote du public.\n'
        'Échange, dès la question 7, remplace la question par une autre du même niveau.\n'
        'Stop termine la partie et garde vos gains.\n'
        'Le bouton en haut à gauche montre l’échelle des gains.\n'
        'Sans le mode classique, chaque question se joue contre la montre et le score entre dans les records.\n'
        'Faites glisser le menu pour le tourner et touchez une tuile pour l’ouvrir.',
        'Message', 'Touchez pour continuer.', 'Score : <>'],
    3: ['Esci', 'Nuova partita', 'Record', 'Aiuto', 'Opzioni', 'Modo classico', '', 'Audio spento', 'Valuta',
        'Rispondi a quindici domande per vincere un milione. Tocca una risposta per sceglierla.\n'
        'Ogni domanda vale più della precedente.\n'
        'Le domande 5 e 10 sono soglie sicure: un errore dopo mantiene il loro premio.\n'
        'Prima della domanda 5 un errore fa perdere tutto.\n'
        'I pulsanti in alto sono gli aiuti, ognuno una volta per partita:\n'
        '50:50 toglie due risposte sbagliate.\n'
        'Telefono chiede a uno di sei amici.\n'
        'Pubblico mostra il voto del pubblico.\n'
        'Cambio, dalla domanda 7, sostituisce la domanda con un’altra dello stesso livello.\n'
        'Stop chiude la partita e tiene la vincita.\n'
        'Il pulsante in alto a sinistra mostra la scala dei premi.\n'
        'Senza il modo classico ogni domanda ha il tempo contato e il punteggio entra nei record.\n'
        'Trascina il menu per girarlo e tocca una tessera per aprirla.',
        'Messaggio', 'Tocca per continuare.', 'Punti: <>'],
    4: ['Salir', 'Nuevo juego', 'Récords', 'Ayuda', 'Opciones', 'Modo clásico', '', 'Sonido apagado', 'Moneda',
        'Responde quince preguntas para ganar un millón. Toca una respuesta para elegirla.\n'
        'Cada pregunta vale más que la anterior.\n'
        'Las preguntas 5 y 10 son niveles seguros: un fallo posterior conserva su premio.\n'
        'Antes de la pregunta 5 un fallo lo pierde todo.\n'
        'Los botones de arriba son tus comodines, cada uno una vez por partida:\n'
        '50:50 quita dos respuestas incorrectas.\n'
        'Llamada pregunta a uno de seis amigos.\n'
        'Público muestra cómo votó el público.\n'
        'Cambio, desde la pregunta 7, cambia la pregunta por otra del mismo nivel.\n'
        'Stop termina la partida y conserva lo ganado.\n'
        'El botón de arriba a la izquierda muestra la escala de premios.\n'
        'Sin el modo clásico cada pregunta va contra el reloj y la puntuación entra en los récords.\n'
        'Arrastra el menú para girarlo y toca una ficha para abrirla.',
        'Mensaje', 'Toca para seguir.', 'Puntos: <>'],
}
WORDS = ['50:50', 'Phone', 'Audience', 'Switch', 'Stop']
FRIENDS = ['Anna', 'Ben', 'Clara', 'David', 'Emma', 'Felix']

os.makedirs(DIR, exist_ok=True)
shutil.copy('/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf', os.path.join(ASSETS, 'verdanab.ttf'))
for lang, s in STRINGS.items():
    table = [''] * 36
    table[1], table[11:19], table[20], table[21:27], table[29:31], table[35] = s[0], s[1:9], s[9], FRIENDS, s[10:12], s[12]
    data = struct.pack('>h', len(table))
    for text in table:
        data += struct.pack('>H', len(text.encode())) + text.encode()
    with open(os.path.join(DIR, str(lang)), 'wb') as f:
        f.write(data)
for i, fill in ((16, (32, 96, 192)), (17, (64, 160, 255)), (18, (160, 208, 255))):
    sprite(i, 30, 10, fill, 'rect')
sprite(19, 480, 40, (24, 40, 112))
sprite(21, 300, 200, DARK)
sprite(24, 400, 400, (8, 12, 48), 'rect')
for d in range(10):
    sprite(25 + d, 14, 20, (176, 24, 24), 'rect', str(d))
    sprite(111 + d, 14, 20, BLUE, 'rect', str(d))
sprite(35, 90, 90, GOLD, 'ring')
for n, word in enumerate(WORDS):
    sprite(36 + 2 * n, 48, 48, BLUE, 'round', word)
    sprite(37 + 2 * n, 48, 48, GOLD, 'round', word, 'black')
    sprite(46 + 2 * n, 120, 120, BLUE, 'ellipse', word)
sprite(57, 200, 100, (200, 32, 32), 'ellipse', 'Millionär')
sprite(89, 200, 100, DARK, 'ellipse', 'Millionaire')
sprite(61, 10, 10, GOLD, 'ellipse')
for i in (62, 66):
    sprite(i, 48, 48, GREY)
    sprite(i + 1, 48, 48, (176, 176, 208))
for n, sign in enumerate('£$€¥'):
    sprite(68 + 2 * n, 48, 48, BLUE, 'round', sign)
    sprite(69 + 2 * n, 48, 48, GOLD, 'round', sign, 'black')
for i, fill in ((82, (48, 208, 48)), (83, (208, 208, 48)), (84, (64, 64, 64))):
    sprite(i, 10, 20, fill, 'rect')
sprite(87, 120, 120, DARK, 'ellipse')
sprite(88, 240, 40, (24, 136, 40))
sprite(121, 240, 40, (136, 32, 136))
sprite(90, 24, 24, (232, 32, 32), 'cross')
for lang in range(5):
    sprite(92 + lang, 120, 120, GOLD, 'ring')
    sprite(97 + lang, 120, 120, (192, 192, 208), 'ring', inset=10)
    sprite(102 + lang, 120, 120, (48 + 40 * lang, 64, 200 - 30 * lang), 'ellipse', '$', inset=22)
sprite(108, 150, 110, (40, 48, 152))
sprite(109, 200, 320, (16, 24, 88), 'rect')
sprite(110, 20, 20, (255, 128, 0), 'ellipse')
for n, fill in enumerate(((72, 88, 120), (40, 120, 72), (136, 64, 48))):
    for f in range(6):
        sprite(122 + 6 * n + f, 110, 150, fill)
sprite(141, 480, 60, (24, 48, 136))
sprite(144, 200, 30, (40, 40, 120))
sprite(145, 300, 120, GOLD)
for f in range(40):
    spark(146 + f, 6 - f // 8)
for s in range(23):
    tone(s, 330 + 30 * s)
