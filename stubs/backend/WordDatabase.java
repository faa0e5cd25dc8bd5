// Part of the backend stand-in (see Backend): the server's copy of the word libraries is the app's bundled word
// database (src/main/res/raw/dianbao, an SQLite file), read here as SQLite lays out its pages: the table
// wordlibrary's rows, by the columns its CREATE statement names.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WordDatabase {
    private final byte[] file;
    private final int pageSize, usable;

    private WordDatabase(File path) throws IOException {
        file = Files.readAllBytes(path.toPath());
        int size = (int) number(file, 16, 2);
        pageSize = size == 1 ? 65536 : size;
        usable = pageSize - (int) number(file, 20, 1);
    }

    /** The libraries each word of the database stands in, comma-separated in the order of its rows. */
    public static Map<String, String> libraries(File path) throws IOException {
        WordDatabase db = new WordDatabase(path);
        Map<String, String> libraries = new LinkedHashMap<>();
        for (Object[] table : db.rows(1)) { // sqlite_master: type, name, tbl_name, rootpage, sql
            if (!"table".equals(table[0]) || !"wordlibrary".equals(table[1]))
                continue;
            List<String> columns = new ArrayList<>();
            String sql = (String) table[4];
            for (String column : sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')')).split(","))
                columns.add(column.trim().split("\\s+")[0]);
            int word = columns.indexOf("word"), library = columns.indexOf("library");
            for (Object[] row : db.rows((int) (long) (Long) table[3]))
                libraries.merge((String) row[word], (String) row[library], (a, b) -> a + "," + b);
        }
        return libraries;
    }

    // A big-endian number of 1 to 8 bytes, signed when signed
    private static long number(byte[] bytes, int offset, int n, boolean signed) {
        long value = signed && bytes[offset] < 0 ? -1 : 0;
        for (int i = 0; i < n; i++)
            value = value << 8 | bytes[offset + i] & 0xff;
        return value;
    }

    private static long number(byte[] bytes, int offset, int n) {
        return number(bytes, offset, n, false);
    }

    // A varint at at[0], which moves past it
    private static long varint(byte[] bytes, int[] at) {
        long value = 0;
        for (int i = 0; i < 9; i++) {
            int b = bytes[at[0]++] & 0xff;
            if (i == 8)
                return value << 8 | b;
            value = value << 7 | b & 0x7f;
            if (b < 0x80)
                break;
        }
        return value;
    }

    /** The rows of the table b-tree whose root is the page, in rowid order. */
    private List<Object[]> rows(int page) {
        List<Object[]> rows = new ArrayList<>();
        int start = (page - 1) * pageSize, header = page == 1 ? 100 : start;
        int type = file[header], cells = (int) number(file, header + 3, 2);
        for (int i = 0; i < cells; i++) {
            int cell = start + (int) number(file, header + (type == 13 ? 8 : 12) + 2 * i, 2);
            if (type == 5) // interior page: the left child's rows
                rows.addAll(rows((int) number(file, cell, 4)));
            else
                rows.add(record(payload(cell)));
        }
        if (type == 5) // and those of the right-most child
            rows.addAll(rows((int) number(file, header + 8, 4)));
        return rows;
    }

    // A leaf cell's payload: its size and rowid, the bytes on the page, then those on its overflow pages
    private byte[] payload(int cell) {
        int[] at = {cell};
        int size = (int) varint(file, at);
        varint(file, at);
        int max = usable - 35, min = (usable - 12) * 32 / 255 - 23, k = min + (size - min) % (usable - 4);
        int local = size <= max ? size : k <= max ? k : min;
        byte[] payload = new byte[size];
        System.arraycopy(file, at[0], payload, 0, local);
        int done = local;
        for (long next = size > local ? number(file, at[0] + local, 4) : 0; next != 0; next = number(file, (int) (next - 1) * pageSize, 4)) {
            int n = Math.min(size - done, usable - 4);
            System.arraycopy(file, (int) (next - 1) * pageSize + 4, payload, done, n);
            done += n;
        }
        return payload;
    }

    // A record: its header of serial types, then the values (null, integer, float, text, blob)
    private static Object[] record(byte[] payload) {
        int[] at = {0};
        int headerEnd = (int) varint(payload, at);
        List<Long> types = new ArrayList<>();
        while (at[0] < headerEnd)
            types.add(varint(payload, at));
        Object[] values = new Object[types.size()];
        int data = headerEnd;
        for (int i = 0; i < values.length; i++) {
            long t = types.get(i);
            int n = t >= 12 ? (int) (t - 12) / 2 : t == 5 ? 6 : t == 6 || t == 7 ? 8 : t <= 4 ? (int) t : 0;
            if (t >= 1 && t <= 6)
                values[i] = number(payload, data, n, true);
            else if (t == 7)
                values[i] = Double.longBitsToDouble(number(payload, data, 8));
            else if (t == 8 || t == 9)
                values[i] = t - 8;
            else if (t >= 12)
                values[i] = t % 2 == 1 ? new String(payload, data, n, StandardCharsets.UTF_8) : Arrays.copyOfRange(payload, data, data + n);
            data += n;
        }
        return values;
    }
}
