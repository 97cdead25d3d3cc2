// Part of the Youdu server stand-in (see YouduServer): the org database file that the server hands
// out whole (jgorg/org.db, then jgfile/download.org), written in SQLite's file format by the stand-in
// itself, which has no SQLite library in its plain-Java classpath.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A SQLite database file (format 4, UTF-8, 4096-byte pages) of a few tables: page 1 holds
 * sqlite_master, each table gets its leaf pages (and an interior page over them when it takes more
 * than one), a table with a composite primary key its automatic index on one leaf page. Rows are kept
 * by rowid; a table whose key is its INTEGER PRIMARY KEY stores NULL in that column, as SQLite does.
 */
final class OrgDbFile {
    private static final int PAGE = 4096;

    /** a table: its CREATE statement, its rows (values; rowid), and the columns of its primary-key index, if any */
    static final class Table {
        final String name;
        final String sql;
        final int[] keyColumns;
        final List<Object[]> rows = new ArrayList<>();
        final List<Long> rowids = new ArrayList<>();

        Table(String name, String sql, int... keyColumns) {
            this.name = name;
            this.sql = sql;
            this.keyColumns = keyColumns;
        }

        void add(long rowid, Object... values) {
            rows.add(values);
            rowids.add(rowid);
        }
    }

    private final List<byte[]> pages = new ArrayList<>();

    static byte[] write(List<Table> tables) {
        return new OrgDbFile().build(tables);
    }

    private byte[] build(List<Table> tables) {
        pages.add(null); // page 1, sqlite_master, written last
        List<Object[]> master = new ArrayList<>();
        for (Table t : tables) {
            Integer[] order = new Integer[t.rows.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingLong(i -> t.rowids.get(i)));
            List<byte[]> cells = new ArrayList<>();
            List<Long> keys = new ArrayList<>();
            for (int i : order) {
                ByteArrayOutputStream cell = new ByteArrayOutputStream();
                byte[] record = record(t.rows.get(i));
                varint(cell, record.length);
                varint(cell, t.rowids.get(i));
                cell.writeBytes(record);
                cells.add(cell.toByteArray());
                keys.add(t.rowids.get(i));
            }
            master.add(new Object[]{"table", t.name, t.name, (long) tableTree(cells, keys), t.sql});
            if (t.keyColumns.length > 0) {
                List<Object[]> entries = new ArrayList<>();
                for (int i = 0; i < t.rows.size(); i++) {
                    Object[] entry = new Object[t.keyColumns.length + 1];
                    for (int k = 0; k < t.keyColumns.length; k++) {
                        entry[k] = t.rows.get(i)[t.keyColumns[k]];
                    }
                    entry[t.keyColumns.length] = t.rowids.get(i);
                    entries.add(entry);
                }
                entries.sort(OrgDbFile::compare);
                List<byte[]> indexCells = new ArrayList<>();
                for (Object[] entry : entries) {
                    ByteArrayOutputStream cell = new ByteArrayOutputStream();
                    byte[] record = record(entry);
                    varint(cell, record.length);
                    cell.writeBytes(record);
                    indexCells.add(cell.toByteArray());
                }
                // The whole automatic index must fit on this one leaf page, or page() throws,
                // whereas SQLite splits a large index into a multi-level tree.
                pages.add(page(0x0A, indexCells, 0, 0));
                String index = "sqlite_autoindex_" + t.name + "_1";
                master.add(new Object[]{"index", index, t.name, (long) pages.size(), null});
            }
        }
        List<byte[]> masterCells = new ArrayList<>();
        for (int i = 0; i < master.size(); i++) {
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            byte[] record = record(master.get(i));
            varint(cell, record.length);
            varint(cell, i + 1);
            cell.writeBytes(record);
            masterCells.add(cell.toByteArray());
        }
        // sqlite_master is a single leaf that shares page 1 with the 100-byte header, so too many
        // schema rows make page() throw, whereas SQLite grows the schema into a tree.
        pages.set(0, page(0x0D, masterCells, 100, 0));
        header(pages.get(0), pages.size());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] page : pages) {
            file.writeBytes(page);
        }
        return file.toByteArray();
    }

    /** the table's leaf pages, under an interior page when there are several; its root page number */
    private int tableTree(List<byte[]> cells, List<Long> keys) {
        List<Integer> leaves = new ArrayList<>();
        List<Long> lastKeys = new ArrayList<>();
        int from = 0;
        do {
            int to = from;
            int used = 8;
            while (to < cells.size() && used + 2 + cells.get(to).length <= PAGE) {
                used += 2 + cells.get(to).length;
                to++;
            }
            // A row whose cell cannot fit an empty leaf stops the build here, whereas SQLite keeps
            // the start of such a row on the leaf and moves the rest to overflow pages.
            if (to == from && from < cells.size()) {
                throw new IllegalStateException("a row larger than a page");
            }
            pages.add(page(0x0D, cells.subList(from, to), 0, 0));
            leaves.add(pages.size());
            lastKeys.add(to > 0 ? keys.get(to - 1) : 0L);
            from = to;
        } while (from < cells.size());
        if (leaves.size() == 1) {
            return leaves.get(0);
        }
        List<byte[]> pointers = new ArrayList<>();
        for (int i = 0; i < leaves.size() - 1; i++) {
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            int child = leaves.get(i);
            cell.write(child >>> 24);
            cell.write(child >>> 16);
            cell.write(child >>> 8);
            cell.write(child);
            varint(cell, lastKeys.get(i));
            pointers.add(cell.toByteArray());
        }
        // Only one interior level is written, so when the leaf pointers fill more than this page,
        // page() throws, whereas SQLite adds further interior levels.
        pages.add(page(0x05, pointers, 0, leaves.get(leaves.size() - 1)));
        return pages.size();
    }

    /** a b-tree page of type with the cells (content from the page's end), its header at offset */
    private static byte[] page(int type, List<byte[]> cells, int offset, int rightMost) {
        byte[] page = new byte[PAGE];
        int headerSize = type == 0x05 ? 12 : 8;
        int content = PAGE;
        int pointer = offset + headerSize;
        for (byte[] cell : cells) {
            content -= cell.length;
            if (content < pointer + 2) {
                throw new IllegalStateException("page overflow");
            }
            System.arraycopy(cell, 0, page, content, cell.length);
            put16(page, pointer, content);
            pointer += 2;
        }
        page[offset] = (byte) type;
        put16(page, offset + 3, cells.size());
        put16(page, offset + 5, content == PAGE ? 0 : content);
        if (type == 0x05) {
            put32(page, offset + 8, rightMost);
        }
        return page;
    }

    private static void header(byte[] page, int pageCount) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, page, 0, magic.length);
        put16(page, 16, PAGE);
        page[18] = 1;
        page[19] = 1;
        page[21] = 64;
        page[22] = 32;
        page[23] = 32;
        put32(page, 24, 1);          // change counter
        put32(page, 28, pageCount);
        put32(page, 40, 1);          // schema cookie
        put32(page, 44, 4);          // schema format
        put32(page, 56, 1);          // UTF-8
        put32(page, 92, 1);          // version-valid-for = change counter
        put32(page, 96, 3039000);
    }

    /** a record: header of serial types, then the values (null, integers, text) */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                varint(types, 0);
            } else if (v instanceof Number) {
                // Any Number is stored as an integer, so a Double loses its fraction through
                // longValue, whereas SQLite stores it as a REAL of serial type 7.
                long n = ((Number) v).longValue();
                if (n == 0 || n == 1) {
                    varint(types, 8 + n);
                } else {
                    int[] sizes = {1, 2, 3, 4, 6, 8};
                    int type = 1;
                    while (sizes[type - 1] < 8 && (n < -(1L << (8 * sizes[type - 1] - 1)) || n >= (1L << (8 * sizes[type - 1] - 1)))) {
                        type++;
                    }
                    varint(types, type);
                    for (int b = sizes[type - 1] - 1; b >= 0; b--) {
                        body.write((int) (n >>> (8 * b)));
                    }
                }
            } else {
                byte[] text = v.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * text.length + 13);
                body.writeBytes(text);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127) {
            headerSize++;
        }
        varint(record, headerSize);
        record.writeBytes(types.toByteArray());
        record.writeBytes(body.toByteArray());
        return record.toByteArray();
    }

    /** SQLite's big-endian varint (values below 2^56) */
    private static void varint(ByteArrayOutputStream out, long v) {
        // SQLite's varint takes up to nine bytes and covers every 64-bit value; this one throws on
        // negatives and on 2^56 and above, so a negative rowid cannot be written.
        if (v < 0 || v >= (1L << 56)) {
            throw new IllegalArgumentException("varint out of range: " + v);
        }
        byte[] buf = new byte[8];
        int n = 0;
        do {
            buf[n++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        } while (v != 0);
        buf[0] &= 0x7f;
        for (int i = n - 1; i >= 0; i--) {
            out.write(buf[i]);
        }
    }

    private static int compare(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            int c = a[i] instanceof Number && b[i] instanceof Number
                    ? Long.compare(((Number) a[i]).longValue(), ((Number) b[i]).longValue())
                    : String.valueOf(a[i]).compareTo(String.valueOf(b[i]));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 8);
        b[at + 1] = (byte) v;
    }

    private static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
