import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs the readable sources in src/main/data into the binary
 * resources that the game reads from the root of its jar (see the README).
 * Usage: java src/build/Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack {

	/**
	 * tab.txt must give its tables in this order; packTables checks each header name against the
	 * next entry.
	 */
	static final String[] TABLES = {"stepOrder", "spriteTable", "weapons", "spriteByType", "levelScripts",
			"objectTypes", "slotTable", "weaponInfo", "offsetTable", "sinData", "levelConfig"};
	static final String[] LOCALES = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
	/**
	 * Words run from 5 to WORDS - 1, the sprite pack is cut into files of at most CHUNK bytes, and
	 * a sprite entry must lie below ENTRIES.
	 */
	static final int WORDS = 247, CHUNK = 32768, ENTRIES = 96;

	static File in, out;

	public static void main(String[] args) throws IOException {
		in = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		write("tab", packTables(lines("tab.txt")));
		write("dat", packMap(lines("map.txt")));
		packSprites(lines("sprites.txt"));
		for (String locale : LOCALES) {
			// Language files keep # inside their text, so here only a line that starts with #
			// counts as a comment.
			write("language." + locale, packWords(lines("language." + locale + ".txt", false)));
		}
		for (String line : lines("sounds.txt")) {
			String[] t = line.split("\\s+");
			write(t[0] + ".mid", packMidi(t));
		}
	}

	/** The lines of a source file, comments (from #) and blank lines left out. */
	static List<String> lines(String name) throws IOException {
		return lines(name, true);
	}

	/** The same, where only a line that starts with # may be a comment (# is a word too). */
	static List<String> lines(String name, boolean inlineComments) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8)) {
			// Without inline comments, indexOf still finds the # at 0 of a comment line, which
			// empties the line and drops it.
			int hash = inlineComments || line.startsWith("#") ? line.indexOf('#') : -1;
			line = (hash < 0 ? line : line.substring(0, hash)).trim();
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(out, name).toPath(), data);
	}

	/**
	 * Lowest byte first. write keeps only the low 8 bits, so le(o, 0x1234, 2) gives 34 12 and a
	 * value too large loses its high bytes.
	 */
	static void le(ByteArrayOutputStream o, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			o.write(value >> (8 * i));
		}
	}

	/** Numbers of a line; "v*n" stands for n copies of v. */
	static List<Integer> numbers(String line) {
		List<Integer> result = new ArrayList<>();
		for (String token : line.split("\\s+")) {
			int star = token.indexOf('*');
			int count = star < 0 ? 1 : Integer.parseInt(token.substring(star + 1));
			// Integer.decode takes a sign and 0x or # prefixes, and reads a leading 0 as octal, so
			// "010" is 8. "v*0" adds nothing.
			int value = Integer.decode(star < 0 ? token : token.substring(0, star));
			for (int i = 0; i < count; i++) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * /tab: one skipped byte, then the eleven arrays of GameWorld.loadTables. In the
	 * source "array NAME" starts a flat array, "rows NAME" an array of arrays whose
	 * rows each start with "row". A count is 2 bytes, a value 4, little-endian.
	 */
	static byte[] packTables(List<String> lines) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		int table = 0;
		List<List<Integer>> rows = new ArrayList<>();
		// One pass past the end reads a sentinel "array" header that flushes the last table, so
		// the count ends at TABLES.length + 1.
		for (int i = 0; i <= lines.size(); i++) {
			String line = i < lines.size() ? lines.get(i) : "array";
			String[] words = line.split("\\s+");
			if (words[0].equals("array") || words[0].equals("rows")) {
				// Numbers before the first header have no row to join and fail in rows.get.
				if (table > 0) {
					emitTable(o, rows);
				}
				// The sentinel is not checked; a twelfth header or a wrong name stops the build.
				if (i < lines.size() && (table == TABLES.length || !words[1].equals(TABLES[table]))) {
					throw new IllegalStateException("table " + table + " is not " + words[1]);
				}
				rows = new ArrayList<>();
				if (words[0].equals("array")) {
					// The null marks a flat array for emitTable, and its values go into the one
					// row after it.
					rows.add(null);
					rows.add(new ArrayList<>());
				}
				table++;
			} else {
				for (String word : words) {
					if (word.equals("row")) {
						rows.add(new ArrayList<>());
					} else {
						// In a rows table, values need a "row" before them. One line may hold
						// several rows, as in "row 1 2 row 3".
						rows.get(rows.size() - 1).addAll(numbers(word));
					}
				}
			}
		}
		if (table != TABLES.length + 1) {
			throw new IllegalStateException("tab.txt has " + (table - 1) + " tables");
		}
		return o.toByteArray();
	}

	/** An array of arrays is a count of rows and each row; a flat array (first row null) its one row. */
	static void emitTable(ByteArrayOutputStream o, List<List<Integer>> rows) {
		// "rows y" then "row 7" gives 01 00 01 00 07 00 00 00, and "array x" then "1 2" gives 02
		// 00 01 00 00 00 02 00 00 00. A rows table with no rows writes a count of 0.
		if (rows.isEmpty() || rows.get(0) != null) {
			le(o, rows.size(), 2);
		}
		for (List<Integer> row : rows) {
			if (row != null) {
				le(o, row.size(), 2);
				for (int value : row) {
					le(o, value, 4);
				}
			}
		}
	}

	/** Run-length code of /dat and of the sprite pack; 127 ends it. */
	static void runLength(ByteArrayOutputStream o, byte[] data) {
		// Control byte c: 0..126 repeats the next byte c + 2 times, 128..255 copies the next c -
		// 127 bytes, and 127 ends. Example: 5 5 5 7 8 packs as 01 05 81 07 08 7F.
		int i = 0;
		while (i < data.length) {
			int run = 1;
			while (i + run < data.length && run < 128 && data[i + run] == data[i]) {
				run++;
			}
			if (run >= 2) {
				o.write(run - 2);
				o.write(data[i]);
				i += run;
				continue;
			}
			int start = i;
			// A literal stops before a byte that starts a run, and at 128 bytes so its control
			// byte stays at most 255.
			while (i < data.length && i - start < 128 && (i + 1 >= data.length || data[i + 1] != data[i])) {
				i++;
			}
			o.write(127 + i - start);
			o.write(data, start, i - start);
		}
		o.write(127);
	}

	/**
	 * /dat: "legend C TILE FLAGS" lines, then "map NAME" with 128 rows of 16
	 * characters, then "levels" naming the map of each level in turn.
	 */
	static byte[] packMap(List<String> lines) {
		// Indexed by character, so map characters must be ASCII and have a legend above the rows
		// that use them; an unknown one fails on a null cell.
		int[][] legend = new int[128][];
		List<String> names = new ArrayList<>();
		List<byte[]> maps = new ArrayList<>();
		List<Integer> levels = new ArrayList<>();
		byte[] map = null;
		int row = 0;
		for (String line : lines) {
			String[] t = line.split("\\s+");
			if (t[0].equals("legend")) {
				legend[t[1].charAt(0)] = new int[] {Integer.decode(t[2]), Integer.decode(t[3])};
			} else if (t[0].equals("map")) {
				names.add(t[1]);
				// 128 rows of 16 tiles fill the first 2048 bytes and their flags the second 2048;
				// rows not given stay 0.
				maps.add(map = new byte[4096]);
				row = 0;
			} else if (t[0].equals("levels")) {
				for (int l = 1; l < t.length; l++) {
					// Only maps named above this line are found. An unknown name gives -1 and
					// fails below, and a map may serve several levels.
					levels.add(names.indexOf(t[l]));
				}
			} else {
				if (line.length() != 16) {
					throw new IllegalStateException("map row of " + line.length() + ": " + line);
				}
				for (int c = 0; c < 16; c++) {
					int[] cell = legend[line.charAt(c)];
					map[row * 16 + c] = (byte) cell[0];
					map[2048 + row * 16 + c] = (byte) cell[1];
				}
				row++;
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] start = new int[maps.size()];
		for (int m = 0; m < maps.size(); m++) {
			// Offsets count from the start of the file, past 2 bytes per level, so with 3 levels
			// the first map starts at 6.
			start[m] = 2 * levels.size() + body.size();
			runLength(body, maps.get(m));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int level : levels) {
			le(o, start[level], 2);
		}
		o.write(body.toByteArray(), 0, body.size());
		return o.toByteArray();
	}

	/**
	 * The sprite pack /iA, /iB, ...: "ENTRY WIDTH HEIGHT COLUMNS ROWS RRGGBB..."
	 * makes a blank placeholder of that size whose cells take the colours in turn.
	 */
	static void packSprites(List<String> lines) throws IOException {
		List<Integer> palette = new ArrayList<>();
		// A second line for an entry replaces the first, but the colours it added stay in the
		// palette.
		byte[][] pictures = new byte[ENTRIES][];
		for (String line : lines) {
			String[] t = line.split("\\s+");
			int entry = Integer.parseInt(t[0]), w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
			int columns = Integer.parseInt(t[3]), rows = Integer.parseInt(t[4]);
			byte[] pixels = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Cells are w / columns by h / rows pixels. With w 16, h 8, 2 columns and 1
					// row, x < 8 is cell 0. More rows than pixels divides by zero.
					int cell = (y / (h / rows)) * columns + x / (w / columns);
					int colour = Integer.parseInt(t[5 + cell % (t.length - 5)], 16);
					if (!palette.contains(colour)) {
						palette.add(colour);
					}
					// One palette serves all pictures, in order of first use. Indices start at 1,
					// so pixel value 0 is never written.
					pixels[y * w + x] = (byte) (palette.indexOf(colour) + 1);
				}
			}
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(w);
			p.write(h);
			// The high bits of width and height share one byte, so each may reach 4095; 256 by 128
			// gives 00 80 01.
			p.write((w >> 8) | ((h >> 8) << 4));
			p.write(4);
			le(p, pixels.length, 3);
			runLength(p, pixels);
			pictures[entry] = p.toByteArray();
		}
		if (palette.size() > 143) {
			throw new IllegalStateException("more than 143 colours");
		}
		// Pictures start after 2 header bytes, 96 zero bytes, 4 bytes per entry, the colour count
		// and 3 bytes per colour; with 10 colours that is 513.
		int address = 2 + ENTRIES * 5 + 1 + palette.size() * 3;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(ENTRIES);
		o.write(1);
		o.write(new byte[ENTRIES]);
		for (byte[] picture : pictures) {
			// An absent entry gets address 0 and marker 254 and takes no room; the others follow
			// in entry order, as written below.
			le(o, picture == null ? 0 : address, 3);
			o.write(picture == null ? 254 : 0);
			address += picture == null ? 0 : picture.length;
		}
		o.write(palette.size());
		for (int colour : palette) {
			o.write(colour >> 16);
			o.write(colour >> 8);
			o.write(colour);
		}
		for (byte[] picture : pictures) {
			if (picture != null) {
				o.write(picture);
			}
		}
		byte[] pack = o.toByteArray();
		// Chunks are consecutive, so pack offset a lies in file a / CHUNK at a % CHUNK.
		for (int i = 0; i * CHUNK < pack.length; i++) {
			byte[] chunk = new byte[Math.min(CHUNK, pack.length - i * CHUNK)];
			System.arraycopy(pack, i * CHUNK, chunk, 0, chunk.length);
			write("i" + (char) ('A' + i), chunk);
		}
	}

	/**
	 * language.*: "NUMBER text" lines. Out: the length of the rest, a pointer per
	 * word from word 5 up, then each entry: two unread bytes and the UTF text.
	 */
	static byte[] packWords(List<String> lines) throws IOException {
		String[] words = new String[WORDS];
		for (String line : lines) {
			int space = line.indexOf(' ');
			int number = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			if (number < 5 || number >= WORDS || words[number] != null) {
				throw new IllegalStateException("word " + number);
			}
			// A bare number gives an empty word. Text is kept from the first space on, so a second
			// space stays in it.
			words[number] = space < 0 ? "" : line.substring(space + 1);
		}
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(entries);
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rest);
		int pointers = (WORDS - 5) * 4;
		for (int w = 5; w < WORDS; w++) {
			// Each pointer counts from the byte after it to its entry. Word 5's entry sits at 968,
			// so its pointer holds 964.
			r.writeInt(pointers + entries.size() - 4 * (w - 5) - 4);
			e.writeShort(0);
			e.writeUTF(words[w] == null ? "" : words[w]);
		}
		r.write(entries.toByteArray());
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		// DataOutputStream writes big-endian, unlike /tab and /dat.
		d.writeInt(rest.size());
		d.write(rest.toByteArray());
		return o.toByteArray();
	}

	/** A short type 0 MIDI file: "NAME PROGRAM NOTE:EIGHTHS ..." (note 0 rests). */
	static byte[] packMidi(String[] t) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte) 0xc0, (byte) Integer.parseInt(t[1])}, 0, 3);
		int delay = 0;
		for (int i = 2; i < t.length; i++) {
			String[] note = t[i].split(":");
			// At 96 ticks a quarter note, as set in the header, an eighth is 48 ticks.
			int pitch = Integer.parseInt(note[0]), ticks = 48 * Integer.parseInt(note[1]);
			if (pitch == 0) {
				// Rests only lengthen the delta before the next note, or before the end of the
				// track.
				delay += ticks;
				continue;
			}
			variable(track, delay);
			track.write(new byte[] {(byte) 0x90, (byte) pitch, 100}, 0, 3);
			variable(track, ticks);
			track.write(new byte[] {(byte) 0x80, (byte) pitch, 0}, 0, 3);
			delay = 0;
		}
		variable(track, delay);
		track.write(new byte[] {(byte) 0xff, 0x2f, 0}, 0, 3);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'}, 0, 18);
		int n = track.size();
		o.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
		o.write(track.toByteArray(), 0, n);
		return o.toByteArray();
	}

	/** A MIDI variable-length number, 7 bits a byte, the high bit set on all but the last. */
	static void variable(ByteArrayOutputStream o, int value) {
		for (int shift = 21; shift > 0; shift -= 7) {
			// Only the 7-bit groups the value needs are written, up to four bytes. Example: 200
			// gives 81 48.
			if (value >= 1 << shift) {
				o.write(0x80 | (value >> shift) & 127);
			}
		}
		o.write(value & 127);
	}
}
