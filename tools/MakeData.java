import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes the placeholder data under src/main/resources in the layouts the game reads.
// Run from the project root: java tools/MakeData.java
public class MakeData
{
	static final String OUT = "src/main/resources/";
	static final String[] LANGS = { "en", "de", "fr", "it", "es", "pt", "tr" };

	// Level geometry shared by every level: W x H tiles of 16 px, ground top at GROUND px.
	static final int W = 32, H = 20, GROUND = 272;
	// World map size in tiles and its level nodes (GameEngine.nodePositions).
	static final int MW = 40, MH = 22;
	static final int[] NODES = { 80, 192, 48, 144, 272, 144, 240, 192, 160, 120, 480, 208, 480, 120, 400, 144, 560, 144, 480, 168 };
	static final int DIALOG_TEXT = 100, SCRIPT_ID = 500;

	public static void main(String[] args) throws IOException
	{
		new File(OUT).mkdirs();
		write("0", pack());
		byte[] levelTable = new byte[150];
		for (int l = 0; l < 30; l++)
			System.arraycopy(new byte[] { 1, -1, 2, 2, 2 }, 0, levelTable, l * 5, 5);
		write("1", pack(textTable(0), new byte[0], new byte[4], levelTable));
		for (int n = 0; n < LANGS.length; n++)
			write("lang_" + LANGS[n], pack(textTable(n), new byte[0]));
		write("900", intTable(new int[][] { { 0 }, { 0 } }));

		// Actor2 colour slots
		byte[][] actor2 = new byte[3][];
		for (int k = 0; k < 3; k++)
		{
			Out o = new Out();
			o.b(3);
			for (int c = 0; c < 3; c++)
				o.i(hsb(k * 120 + c * 40, 0.6f, 0.9f));
			actor2[k] = o.bytes();
		}
		write("2", pack(actor2));

		// fonts: char map (identity, covers Latin-1 and Latin Extended-A; the line-break marks '^'
		// and '\n' have no glyph, -1) and two font sheets
		Out map = new Out();
		map.b(1);
		map.i(384);
		for (int c = 0; c < 384; c++)
			map.s(c == '^' || c == '\n' ? -1 : c);
		int[] fontPals = { 0xFFFFFFFF, 0xFFFFE060, 0xFF80E0FF, 0xFFA0FF90, 0xFFFFFFFF };
		byte[] font = sheet(1, new int[][] { { 8, 16, 0, 0 } }, 1, 1, fontPals, 16, 2);
		write("3", pack(map.bytes(), font, font));

		// backgrounds: three full-screen frames, centred on (120, 160)
		int[][] bg = frames(3, 240, 320, -120, -160);
		write("30", pack(sheet(0, bg, 3, 1, pals(4, 220, 0.5f, 0.3f), 0, 0)));

		// the universal sheets 0..56
		byte[][] sheets = new byte[57][];
		for (int k = 0; k < 57; k++)
		{
			int[][] anims = steps(76, 2, 30);
			// menu arrows (sheet 12 anim 25, drawn at frameCounter % length): shown 4 frames, blank 4
			if (k == 12)
				anims[25] = new int[] { 20, 20, 20, 20, 21, 21, 21, 21 };
			sheets[k] = sheet(0, sheetFrames(k), anims, sheetPals(k), 0, 0);
		}
		write("31", pack(sheets));

		// pixel data: one argb colour per palette
		byte[][] px = new byte[6][];
		for (int k = 0; k < 6; k++)
			px[k] = new Out().i(hsb(k * 60, 0.7f, 0.9f)).bytes();
		// /24, /25, /26 also hold level entries 6..10 (restart of levels 18..20)
		byte[][] lvl = levelEntries(18);
		write("24", pack(cat(px, lvl)));
		write("25", pack(cat(one(new Out().i(0xFF40C040).bytes()), lvl)));
		write("26", pack(cat(one(new Out().i(0xFFFF8030).bytes()), lvl)));
		write("27", pack(new Out().i(0xFF4080FF).bytes()));

		// tilesets of 16x16 tiles
		byte[][] tilesets = new byte[18][];
		for (int k = 0; k < 18; k++)
			tilesets[k] = tileset(pals(4, 20 + k * 20, 0.5f, 0.6f));
		write("39", pack(tilesets));

		// far backdrop layer (level layer 0), one per group of four levels
		for (int p = 40; p <= 44; p++)
			write(Integer.toString(p), pack(layer(W, H, (x, y) -> (x * 7 + y * 13) % 17 == 0 && y < 15 ? 4 : 0)));

		// level packs: /6../22 are levels 0..16, /4 and /5 are levels 18 and 19
		write("4", pack(levelEntries(18)));
		write("5", pack(levelEntries(19)));
		for (int l = 0; l <= 16; l++)
			write(Integer.toString(6 + l), pack(levelEntries(l)));

		// world map: tileset, layer, objects, then level entries 6..10 for a restart of level 17
		byte[][] layer = layer(MW, MH, (x, y) -> nearNode(x, y) ? 2 : (x * 5 + y * 3) % 7 == 0 ? 4 : 0);
		byte[][] world = { tileset(pals(8, 100, 0.5f, 0.6f)), layer[0], layer[1], layer[2], mapObjects(), new byte[0] };
		write("23", pack(cat(world, levelEntries(17))));

		// collision shapes, one entry per level: one flat ground segment
		byte[][] shapes = new byte[30][];
		for (int l = 0; l < 30; l++)
			shapes[l] = new Out().s(1).s(1).s(0).s(2).s(0).s(GROUND).s(W * 16).s(GROUND).bytes();
		write("28", pack(shapes));

		byte[][] sounds = new byte[12][];
		for (int k = 0; k < 12; k++)
			sounds[k] = midi(k);
		write("29", pack(sounds));

		png("copyright.png", 160, 12, 0xFF303030, 0xFFA0A0A0);
		png("n.png", 12, 12, 0xFFFFD020, 0xFFC04000);
		png("lock.png", 12, 12, 0xFF909090, 0xFF404040);

		long total = 0;
		for (File f : new File(OUT).listFiles())
			total += f.length();
		System.out.println(new File(OUT).listFiles().length + " files, " + total + " bytes");
	}

	// ---- levels ----

	// Entries 0..10 of a level pack. Entries 6..10 are also appended to /23../26 (restart of
	// levels 17..20); cat() takes those.
	static byte[][] levelEntries(int level)
	{
		byte[][] ground = layer(W, H, (x, y) -> y == GROUND / 16 ? 1 : y > GROUND / 16 ? 2 : 0);
		byte[][] tufts = layer(W, H, (x, y) -> y == GROUND / 16 - 1 && x % 5 == 2 ? 4 : 0);
		byte[][] empty = layer(W, H, (x, y) -> 0);
		// Actor's kinds: 1 player (feet), 4 points, 5 card, 6 danger, 7 exit, 8 checkpoint, 9 trigger
		// (bottom centre, w, h; a trigger's [8] is the id it activates). The danger lies behind the
		// player's start; walking right collects everything and ends at the exit.
		boolean scripted = level == 0 || level == 18;
		Out o = new Out();
		rec(o, 1, 1, 40, GROUND, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		for (int k = 0; k < 6; k++)
			rec(o, 4, 10 + k, k < 3 ? 96 + k * 32 : 240 + k * 32, GROUND, 0, 0, 0, 0);
		rec(o, 5, 20, 224, GROUND, 0, 0, 0, 0);
		rec(o, 5, 21, 288, GROUND, 0, 0, 0, 0);
		rec(o, 5, 22, 440, GROUND, 0, 0, 0, 0);
		rec(o, 6, 30, 12, GROUND, 0, 0, 16, 8);
		rec(o, 7, 40, 480, GROUND, 0, 0, 24, 40);
		rec(o, 8, 50, 256, GROUND, 0, 0, 8, 32);
		if (scripted)
			rec(o, 9, 60, 72, GROUND, 0, 0, 8, 48, SCRIPT_ID);
		Out scripts = new Out();
		if (scripted)
		{
			// one script, started by the trigger: a track of no type, one group at tick 1 showing a
			// dialog (opcode 109)
			scripts.b(1).s(SCRIPT_ID).b(1).s(0);
			scripts.b(0).b(0).s(1).s(1).b(1).b(109).s(DIALOG_TEXT);
		}
		else
			scripts.b(0);
		return new byte[][] { ground[0], ground[1], ground[2], tufts[0], tufts[1], tufts[2], empty[0], empty[1], empty[2],
				o.bytes(), scripts.bytes() };
	}

	static byte[] mapObjects()
	{
		Out o = new Out();
		// a kind-79 marker beside each node, always shown, drawn behind the walker
		for (int n = 0; n < 10; n++)
			rec(o, 79, 1 + n, NODES[n * 2] + 16, NODES[n * 2 + 1] - 8, 0, 0, n % 26, -1, 0, 0);
		return o.bytes();
	}

	static boolean nearNode(int x, int y)
	{
		for (int n = 0; n < NODES.length; n += 2)
			if (Math.abs(x * 16 + 8 - NODES[n]) <= 16 && Math.abs(y * 16 + 8 - NODES[n + 1]) <= 16)
				return true;
		return false;
	}

	static void rec(Out o, int... v)
	{
		o.b(v.length);
		for (int s : v)
			o.s(s);
	}

	interface Tiles
	{
		int at(int x, int y);
	}

	// header (s16 w, s16 h), tile indices, tile flags
	static byte[][] layer(int w, int h, Tiles t)
	{
		byte[] data = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data[y * w + x] = (byte)t.at(x, y);
		return new byte[][] { new Out().s(w).s(h).bytes(), data, new byte[w * h] };
	}

	// tile 1 solid, 2 inset block, 3 top strip, 4 dot
	static byte[] tileset(int[] pals)
	{
		return sheet(0, new int[][] { { 16, 16, 0, 0 }, { 14, 14, 1, 1 }, { 16, 4, 0, 0 }, { 4, 4, 6, 6 } }, 1, 1, pals, 0, 0);
	}

	// ---- sprite sheets ----

	// Frames {w, h, ox, oy}; anim a shows frames (a*f + j) % frames, every frame 4 ticks.
	static byte[] sheet(int flags, int[][] frames, int anims, int f, int[] pals, int charHeight, int lineGap)
	{
		return sheet(flags, frames, steps(anims, f, frames.length), pals, charHeight, lineGap);
	}

	// anims of f steps each; anim a shows frames (a*f + j) % frames
	static int[][] steps(int anims, int f, int frames)
	{
		int[][] r = new int[anims][f];
		for (int a = 0; a < anims; a++)
			for (int j = 0; j < f; j++)
				r[a][j] = (a * f + j) % frames;
		return r;
	}

	// anims[a] = the frame ids of anim a's steps, every step 4 ticks
	static byte[] sheet(int flags, int[][] frames, int[][] anims, int[] pals, int charHeight, int lineGap)
	{
		Out o = new Out();
		o.b(flags).s(frames.length);
		for (int[] fr : frames)
			o.s(fr[0]).s(fr[1]).s(fr[2]).s(fr[3]);
		o.s(anims.length);
		for (int[] a : anims)
		{
			o.s(a.length);
			for (int id : a)
				o.s(id).s(4).s(0).s(0);
		}
		o.s(pals.length);
		for (int p : pals)
			o.i(p);
		if ((flags & 1) != 0)
			o.s(charHeight).s(lineGap);
		return o.bytes();
	}

	static int[][] frames(int n, int w, int h, int ox, int oy)
	{
		int[][] r = new int[n][];
		for (int k = 0; k < n; k++)
			r[k] = new int[] { w, h, ox, oy };
		return r;
	}

	// 30 frames sized for the screens that use sheet k
	static int[][] sheetFrames(int k)
	{
		switch (k)
		{
		case 0: // splash logo, drawn from its top-left corner
			return frames(30, 120, 48, 0, 0);
		case 1: // player, anchored at the feet
			return frames(30, 16, 32, -8, -32);
		case 2: // speech bubble; the frame rect is the text box
			return frames(30, 200, 52, -100, -26);
		case 10: // danger (anim 0), exit (anim 1), anchored at the bottom centre
		{
			int[][] r = frames(30, 16, 8, -8, -8);
			r[2] = r[3] = new int[] { 24, 40, -12, -40 };
			return r;
		}
		case 3:
		case 6: // icons
			return frames(30, 12, 12, -6, -12);
		case 12: // HUD, drawn from the top-left: x icon, digits, speed, energy bar
		{
			int[][] r = frames(30, 10, 10, 0, 0);
			for (int d = 1; d <= 10; d++)
				r[d] = new int[] { 7, 10, 0, 0 };
			for (int s = 13; s <= 16; s++)
				r[s] = new int[] { 4 + (s - 13) * 4, 8, 0, 0 };
			r[18] = new int[] { 89, 6, 0, 0 };
			r[19] = new int[] { 85, 6, 4, 0 };
			// menu arrow, centred on the middle of the text line, and its blank step
			r[20] = new int[] { 10, 10, -5, -5 };
			r[21] = new int[] { 0, 0, 0, 0 };
			return r;
		}
		case 45: // map entities and story art
			return frames(30, 20, 20, -10, -20);
		case 48: // popup panel, centred
			return frames(30, 220, 260, -110, -130);
		case 56: // soft keys anchored at the bottom corners; the rest are small arrows
		{
			int[][] r = frames(30, 8, 8, -4, -4);
			for (int s = 10; s <= 15; s++)
				r[s] = new int[] { 60, 23, s == 12 || s == 13 ? -60 : 0, -23 };
			return r;
		}
		default:
			return frames(30, 16, 16, -8, -16);
		}
	}

	static int[] sheetPals(int k)
	{
		switch (k)
		{
		case 2: // bubble: dark, so the light fonts read on it
			return pals(12, 210, 0.4f, 0.3f);
		case 12: // HUD: pal 0 light, pal 1 red
		{
			int[] p = pals(12, 50, 0.6f, 1f);
			p[1] = 0xFFFF3030;
			return p;
		}
		case 48:
		case 56: // panels under text
			return pals(12, 230, 0.3f, 0.25f);
		default:
			return pals(12, k * 47, 0.6f, 0.85f);
		}
	}

	static int[] pals(int n, int hue, float sat, float bri)
	{
		int[] r = new int[n];
		for (int p = 0; p < n; p++)
			r[p] = hsb(hue + p * 30, sat, bri);
		return r;
	}

	static int hsb(int hue, float sat, float bri)
	{
		return Color.HSBtoRGB((hue % 360) / 360f, sat, bri) | 0xFF000000;
	}

	// ---- sounds and images ----

	// A format-0 MIDI file: a program change and a few notes, different for every id.
	static byte[] midi(int id)
	{
		int[] steps = { 0, 4, 7, 12, 7, 4 };
		int notes = id >= 9 ? 6 : 3;
		Out t = new Out();
		t.b(0).b(0xFF).b(0x51).b(3).b(0x07).b(0xA1).b(0x20);
		t.b(0).b(0xC0).b(id * 9 % 128);
		for (int n = 0; n < notes; n++)
		{
			int key = 52 + id * 2 + steps[(n + id) % steps.length];
			t.b(0).b(0x90).b(key).b(100);
			t.b(48).b(0x80).b(key).b(0);
		}
		t.b(0).b(0xFF).b(0x2F).b(0);
		byte[] track = t.bytes();
		Out o = new Out();
		o.b('M').b('T').b('h').b('d').i(6).s(0).s(1).s(96);
		o.b('M').b('T').b('r').b('k').i(track.length);
		return cat(o.bytes(), track);
	}

	// a plain image: a fill with a one-pixel border
	static void png(String name, int w, int h, int fill, int border) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
		ImageIO.write(img, "png", new File(OUT + name));
	}

	// ---- containers ----

	static byte[] pack(byte[]... entries)
	{
		Out o = new Out();
		o.s(entries.length);
		for (byte[] e : entries)
			o.i(e.length).raw(e);
		return o.bytes();
	}

	static byte[] intTable(int[][] rows)
	{
		Out o = new Out();
		o.b(3).i(rows.length);
		for (int[] r : rows)
		{
			o.i(r.length);
			for (int v : r)
				o.i(v);
		}
		return o.bytes();
	}

	static byte[][] one(byte[] e)
	{
		byte[][] r = new byte[6][];
		r[0] = e;
		for (int k = 1; k < 6; k++)
			r[k] = new byte[0];
		return r;
	}

	// a[0..] then b[6..10]: level entries 6..10 follow the resource's own entries 0..5
	static byte[][] cat(byte[][] a, byte[][] b)
	{
		byte[][] r = new byte[11][];
		for (int k = 0; k < 6; k++)
			r[k] = a[k];
		for (int k = 6; k < 11; k++)
			r[k] = b[k];
		return r;
	}

	static byte[] cat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static void write(String name, byte[] data) throws IOException
	{
		try (FileOutputStream f = new FileOutputStream(OUT + name))
		{
			f.write(data);
		}
	}

	static class Out
	{
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(buf);

		Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		Out s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		Out u(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		Out raw(byte[] v) { try { d.write(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		byte[] bytes() { return buf.toByteArray(); }
	}

	// ---- texts ----

	// entry 0 of a language file: u16 count, then strings 0..248
	static byte[] textTable(int lang)
	{
		String[] t = new String[249];
		java.util.Arrays.fill(t, "");
		for (int id = 42; id <= 68; id++)
			if (id < 54 || id > 57)
				t[id] = STORY[lang].replace("N", Integer.toString((id < 54 ? id - 42 : id - 46) + 1));
		for (int id = 173; id < 200; id++)
			t[id] = LEVEL[lang] + " " + (id - 172);
		// map areas: slots 0, 2, 4, 6, 8 show 70, 71, 72, 74, 75 (73 is skipped)
		for (int id = 70; id <= 75; id++)
			t[id] = id == 73 ? AREA[lang] : AREA[lang] + " " + (id < 73 ? id - 69 : id - 70);
		for (int id = 214; id <= 222; id++)
			t[id] = OPEN[lang].replace("N", Integer.toString(id - 213));
		for (int r = 0; r < TEXT.length; r += 8)
			t[(Integer)TEXT[r]] = (String)TEXT[r + 1 + lang];
		Out o = new Out();
		o.s(t.length);
		for (String s : t)
		{
			for (char c : s.toCharArray())
				if (c >= 384)
					throw new IllegalStateException("char outside the char map: " + s);
			o.u(s);
		}
		return o.bytes();
	}

	static final String[] LEVEL = { "Level", "Level", "Niveau", "Livello", "Nivel", "Nível", "Bölüm" };
	static final String[] AREA = { "Area", "Gebiet", "Zone", "Zona", "Zona", "Área", "Bölge" };
	static final String[] OPEN = { "Area N is open!", "Gebiet N ist offen!", "La zone N est ouverte!", "La zona N è aperta!",
			"¡La zona N está abierta!", "A área N está aberta!", "Bölge N açıldı!" };
	static final String[] STORY = {
			"Story page N^Collect the cards and reach the exit.",
			"Geschichte, Seite N^Sammle die Karten und erreiche den Ausgang.",
			"Histoire, page N^Ramasse les cartes et atteins la sortie.",
			"Storia, pagina N^Raccogli le carte e raggiungi l'uscita.",
			"Historia, página N^Reúne las cartas y llega a la salida.",
			"História, página N^Pegue as cartas e chegue à saída.",
			"Hikâye, sayfa N^Kartları topla ve çıkışa ulaş." };

	// id, then en, de, fr, it, es, pt, tr
	static final Object[] TEXT = {
			2, "Back", "Zurück", "Retour", "Indietro", "Atrás", "Voltar", "Geri",
			4, "Next", "Weiter", "Suivant", "Avanti", "Siguiente", "Seguinte", "İleri",
			5, "Skip", "Überspringen", "Passer", "Salta", "Saltar", "Pular", "Geç",
			6, "Yes", "Ja", "Oui", "Sì", "Sí", "Sim", "Evet",
			7, "No", "Nein", "Non", "No", "No", "Não", "Hayır",
			9, "Language", "Sprache", "Langue", "Lingua", "Idioma", "Idioma", "Dil",
			10, "Choose a language", "Sprache wählen", "Choisis la langue", "Scegli la lingua", "Elige un idioma", "Escolha o idioma", "Dil seçin",
			11, "English", "Deutsch", "Français", "Italiano", "Español", "Português", "Türkçe",
			12, "Enable sound?", "Ton einschalten?", "Activer le son?", "Attivare il suono?", "¿Activar el sonido?", "Ativar o som?", "Ses açılsın mı?",
			13, "Sound", "Ton", "Son", "Suono", "Sonido", "Som", "Ses",
			15, "Volume low", "Lautstärke niedrig", "Volume faible", "Volume basso", "Volumen bajo", "Volume baixo", "Ses düşük",
			16, "Volume medium", "Lautstärke mittel", "Volume moyen", "Volume medio", "Volumen medio", "Volume médio", "Ses orta",
			17, "Volume high", "Lautstärke hoch", "Volume fort", "Volume alto", "Volumen alto", "Volume alto", "Ses yüksek",
			18, "On", "An", "Activé", "Attivo", "Activado", "Ligado", "Açık",
			19, "Off", "Aus", "Désactivé", "Spento", "Desactivado", "Desligado", "Kapalı",
			20, "Loading", "Laden", "Chargement", "Caricamento", "Cargando", "Carregando", "Yükleniyor",
			24, "Game over", "Spiel vorbei", "Partie terminée", "Partita finita", "Fin del juego", "Fim de jogo", "Oyun bitti",
			25, "Are you sure?", "Bist du sicher?", "Es-tu sûr?", "Sei sicuro?", "¿Estás seguro?", "Tem certeza?", "Emin misin?",
			27, "Main menu", "Hauptmenü", "Menu principal", "Menu principale", "Menú principal", "Menu principal", "Ana menü",
			28, "New game", "Neues Spiel", "Nouvelle partie", "Nuova partita", "Nueva partida", "Novo jogo", "Yeni oyun",
			29, "News", "Neuigkeiten", "Nouveautés", "Novità", "Novedades", "Novidades", "Haberler",
			30, "More games", "Weitere Spiele", "Plus de jeux", "Altri giochi", "Más juegos", "Mais jogos", "Diğer oyunlar",
			31, "Options", "Optionen", "Options", "Opzioni", "Opciones", "Opções", "Seçenekler",
			32, "Help", "Hilfe", "Aide", "Aiuto", "Ayuda", "Ajuda", "Yardım",
			34, "About", "Info", "À propos", "Info", "Acerca de", "Sobre", "Hakkında",
			36, "Exit", "Beenden", "Quitter", "Esci", "Salir", "Sair", "Çıkış",
			38, "()Cards: collect all three^()Coins: add to your score^()Danger: do not touch it^Exit: ends the level",
			"()Karten: sammle alle drei^()Münzen: bringen Punkte^()Gefahr: nicht berühren^Ausgang: beendet das Level",
			"()Cartes: prends les trois^()Pièces: donnent des points^()Danger: ne pas toucher^Sortie: finit le niveau",
			"()Carte: prendile tutte e tre^()Monete: danno punti^()Pericolo: non toccarlo^Uscita: chiude il livello",
			"()Cartas: reúne las tres^()Monedas: suman puntos^()Peligro: no lo toques^Salida: termina el nivel",
			"()Cartas: pegue as três^()Moedas: dão pontos^()Perigo: não toque^Saída: termina o nível",
			"()Kartlar: üçünü de topla^()Paralar: puan kazandırır^()Tehlike: dokunma^Çıkış: bölümü bitirir",
			40, "Version X.X.X^Placeholder texts and art^Thank you for playing!",
			"Version X.X.X^Platzhalter für Texte und Grafik^Danke fürs Spielen!",
			"Version X.X.X^Textes et images provisoires^Merci d'avoir joué!",
			"Versione X.X.X^Testi e grafica provvisori^Grazie per aver giocato!",
			"Versión X.X.X^Textos y gráficos provisionales^¡Gracias por jugar!",
			"Versão X.X.X^Textos e imagens provisórios^Obrigado por jogar!",
			"Sürüm X.X.X^Geçici metin ve görseller^Oynadığın için teşekkürler!",
			41, "Choose a level", "Level wählen", "Choisis un niveau", "Scegli il livello", "Elige un nivel", "Escolha o nível", "Bölüm seç",
			69, "Leave this area", "Gebiet verlassen", "Quitter la zone", "Esci dalla zona", "Salir de la zona", "Sair da área", "Bölgeden çık",
			76, "Reset progress", "Fortschritt löschen", "Effacer la partie", "Azzera i progressi", "Borrar el progreso", "Apagar o progresso", "İlerlemeyi sil",
			77, "Pause", "Pause", "Pause", "Pausa", "Pausa", "Pausa", "Duraklat",
			79, "Continue", "Fortsetzen", "Continuer", "Continua", "Continuar", "Continuar", "Devam et",
			80, "Resume", "Weiterspielen", "Reprendre", "Riprendi", "Reanudar", "Retomar", "Sürdür",
			81, "Restart level", "Level neu starten", "Recommencer le niveau", "Ricomincia il livello", "Reiniciar el nivel", "Reiniciar o nível", "Bölümü yeniden başlat",
			82, "Back to the map", "Zurück zur Karte", "Retour à la carte", "Torna alla mappa", "Volver al mapa", "Voltar ao mapa", "Haritaya dön",
			DIALOG_TEXT, "Find the three cards, then go to the exit.", "Finde die drei Karten und geh dann zum Ausgang.",
			"Trouve les trois cartes, puis va à la sortie.", "Trova le tre carte, poi vai all'uscita.",
			"Encuentra las tres cartas y ve a la salida.", "Encontre as três cartas e vá até a saída.", "Üç kartı bul, sonra çıkışa git.",
			168, "Level complete!", "Level geschafft!", "Niveau terminé!", "Livello completato!", "¡Nivel superado!", "Nível concluído!", "Bölüm tamam!",
			169, "New record!", "Neuer Rekord!", "Nouveau record!", "Nuovo record!", "¡Nuevo récord!", "Novo recorde!", "Yeni rekor!",
			170, "Total", "Gesamt", "Total", "Totale", "Total", "Total", "Toplam",
			171, "Score", "Punkte", "Score", "Punti", "Puntos", "Pontos", "Puan",
			172, "Locked", "Gesperrt", "Verrouillé", "Bloccato", "Bloqueado", "Bloqueado", "Kilitli",
			200, "Press OK to play", "OK drücken zum Spielen", "Appuie sur OK pour jouer", "Premi OK per giocare", "Pulsa OK para jugar",
			"Aperte OK para jogar", "Oynamak için OK'e bas",
			213, "Welcome! Pick a level and press OK.", "Willkommen! Wähle ein Level und drücke OK.", "Bienvenue! Choisis un niveau et appuie sur OK.",
			"Benvenuto! Scegli un livello e premi OK.", "¡Bienvenido! Elige un nivel y pulsa OK.", "Bem-vindo! Escolha um nível e aperte OK.",
			"Hoş geldin! Bir bölüm seç ve OK'e bas.",
			231, "News and more games on our website.", "Neuigkeiten und weitere Spiele auf unserer Website.", "Nouveautés et autres jeux sur notre site.",
			"Novità e altri giochi sul nostro sito.", "Novedades y más juegos en nuestra web.", "Novidades e mais jogos no nosso site.",
			"Haberler ve diğer oyunlar sitemizde.",
			232, "Well done! You finished the game.", "Glückwunsch! Du hast das Spiel beendet.", "Bravo! Tu as fini le jeu.", "Complimenti! Hai finito il gioco.",
			"¡Enhorabuena! Has terminado el juego.", "Parabéns! Você terminou o jogo.", "Tebrikler! Oyunu bitirdin.",
			235, "Try again?", "Nochmal versuchen?", "Réessayer?", "Riprovare?", "¿Intentarlo otra vez?", "Tentar de novo?", "Tekrar dene?",
			236, "All progress will be lost.", "Der ganze Fortschritt geht verloren.", "Toute la progression sera perdue.", "Tutti i progressi andranno persi.",
			"Se perderá todo el progreso.", "Todo o progresso será perdido.", "Tüm ilerleme silinecek.",
			241, "Press OK", "OK drücken", "Appuie sur OK", "Premi OK", "Pulsa OK", "Aperte OK", "OK'e bas",
			242, "Move left and right, jump with up.", "Links und rechts laufen, mit Hoch springen.", "Va à gauche et à droite, saute avec haut.",
			"Muoviti a destra e sinistra, salta con su.", "Muévete a los lados, salta con arriba.", "Ande para os lados, pule com cima.",
			"Sağa sola yürü, yukarı ile zıpla.",
			243, "Collect cards and coins, avoid danger, reach the exit.", "Sammle Karten und Münzen, meide Gefahren, erreiche den Ausgang.",
			"Ramasse cartes et pièces, évite le danger, atteins la sortie.", "Raccogli carte e monete, evita i pericoli, raggiungi l'uscita.",
			"Reúne cartas y monedas, evita el peligro, llega a la salida.", "Pegue cartas e moedas, evite o perigo, chegue à saída.",
			"Kart ve para topla, tehlikeden kaç, çıkışa ulaş.",
			245, "Top games", "Top-Spiele", "Meilleurs jeux", "Giochi migliori", "Mejores juegos", "Melhores jogos", "En iyi oyunlar",
			246, "New games", "Neue Spiele", "Nouveaux jeux", "Nuovi giochi", "Juegos nuevos", "Jogos novos", "Yeni oyunlar",
			247, "Full version", "Vollversion", "Version complète", "Versione completa", "Versión completa", "Versão completa", "Tam sürüm",
			248, "Vibration", "Vibration", "Vibration", "Vibrazione", "Vibración", "Vibração", "Titreşim" };
}
