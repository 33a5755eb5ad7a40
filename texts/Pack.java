/*
 * Reads id=text lines for five languages and writes each language as a resource file named 1094 to
 * 1098. Each file holds two zero bytes, the entry count and the pool length, then one
 * offset/length pair per id, then all texts joined as Latin-1 bytes.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.TreeMap;

/** Packs texts/LANG.txt (id=text lines) into the text resources 1094-1098. Run: java texts/Pack.java */
public class Pack {
    public static void main(String[] args) throws Exception {
        String[] langs = { "de", "en", "es", "fr", "it" };
        for (int l = 0; l < langs.length; l++) {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(Paths.get("texts", langs[l] + ".txt"), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // A later line with the same id replaces the earlier one, since the map keeps one
                // text per key.
                texts.put(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1));
            }
            // Ids absent from the file get empty entries, so the table covers every id from 0 to
            // the highest.
            int count = texts.lastKey() + 1;
            StringBuilder pool = new StringBuilder();
            ByteArrayOutputStream table = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            for (int id = 0; id < count; id++) {
                String s = texts.getOrDefault(id, "");
                // Offsets and lengths count chars, which equal bytes because each char is written
                // as one Latin-1 byte.
                put16(table, pool.length());
                put16(table, s.length());
                pool.append(s);
            }
            out.write(0); out.write(0);
            put16(out, count);
            put16(out, pool.length());
            table.writeTo(out);
            out.write(pool.toString().getBytes(StandardCharsets.ISO_8859_1)); // non-Latin-1 chars would become '?'
            Files.createDirectories(Paths.get("src/main/resources"));
            Files.write(Paths.get("src/main/resources", String.valueOf(1094 + l)), out.toByteArray());
        }
    }

    /**
     * Writes the low 16 bits, low byte first; for example, 300 gives 0x2C then 0x01.
     */
    static void put16(ByteArrayOutputStream out, int v) { out.write(v & 0xFF); out.write((v >> 8) & 0xFF); }
}
