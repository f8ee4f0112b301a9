/*
 * Reads numbered entries out of packed resource files, using an index resource loaded once into
 * static tables. The constructor maps an entry id to a data file, byte offset and length, opens
 * that file and skips to the offset; reads are then clipped to the entry's length. close keeps the
 * underlying stream as a one-slot cache, so opening a later entry in the same file at or past the
 * cached position only skips forward instead of reopening. Static helpers read an entry whole as
 * bytes or as an image, or build images by copying entries into entry 4's bytes.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class PackedResourceStream extends InputStream {
    private static boolean indexLoaded = false;
    private static int fileCount;
    /**
     * Byte width of every offset in the index; columnCount is both the number of per-file offsets
     * and the number of per-record flag bits.
     */
    private static int offsetBytes;
    private static int columnCount;
    /**
     * Highest record id stored in each file, in file order; locateRecord uses it to find a
     * record's file.
     */
    private static int[] fileLastIds;
    /**
     * Per file, columnCount + 1 offsets; column 0 is where the file's last record ends.
     */
    private static int[][] fileEndOffsets;
    private static int recordCount;
    private static boolean[][] recordFlags;
    private static int[] recordOffsets;
    private static int[][] recordValues;
    /**
     * Stream left by the last close, with its file, variant and absolute position, for reuse by
     * the next open.
     */
    private static InputStream cachedStream = null;
    private static int cachedFileIndex = -1;
    private static int cachedPosition = -1;
    private static int cachedVariant = -1;
    /**
     * Four-byte tag searched for in entry 4's bytes to place patches.
     */
    private static final byte[] sectionMarker = { 80, 76, 84, 69 };
    private InputStream source;
    /**
     * Bytes consumed from this entry, from 0 up to length for reads.
     */
    private int pos = 0;
    private int startOffset;
    private int length;
    private int fileIndex;
    private int variant;
    private String resourcePath;

    /**
     * Combines count bytes, low byte first: 0x34 then 0x12 with count 2 give 0x1234. An int holds
     * at most 4 bytes.
     */
    private static int readLittleEndian(InputStream stream, int count) throws IOException {
        int value = 0;
        int bits = count << 3;
        for (int shift = 0; shift < bits; shift += 8) {
            value |= (stream.read() & 255) << shift;
        }
        return value;
    }

    private static void loadIndex() {
        InputStream indexStream = SDKMIDlet.instance.getClass().getResourceAsStream(
                new StringBuffer().append("/").append(CharMap.resourceDir).append("index").toString());
        try {
            // Index layout: one skipped byte, file count (2 bytes), offset width (1), column count
            // (1); then per file its last id and columnCount + 2 offsets; then the record count
            // and per record a flag field, an offset and one value per set flag.
            readLittleEndian(indexStream, 1);
            fileCount = readLittleEndian(indexStream, 2);
            offsetBytes = readLittleEndian(indexStream, 1);
            columnCount = readLittleEndian(indexStream, 1);
            fileLastIds = new int[fileCount];
            fileEndOffsets = new int[fileCount][columnCount + 1];
            for (int i = 0; i < fileCount; i++) {
                fileLastIds[i] = readLittleEndian(indexStream, 2);
                for (int col = 0; col < columnCount + 1; col++) {
                    fileEndOffsets[i][col] = readLittleEndian(indexStream, offsetBytes);
                }
                // Trailing offset per file is read and discarded to keep the stream aligned.
                readLittleEndian(indexStream, offsetBytes);
            }
            recordCount = readLittleEndian(indexStream, 2);
            // Flag bits round up to whole bytes: 10 columns need 2 bytes.
            int flagBytes = columnCount / 8;
            if (columnCount % 8 > 0) {
                flagBytes++;
            }
            recordFlags = new boolean[recordCount][columnCount];
            recordOffsets = new int[recordCount];
            recordValues = new int[recordCount][];
            for (int r = 0; r < recordCount; r++) {
                int flags = readLittleEndian(indexStream, flagBytes);
                int count = 0;
                for (int col = 0; col < columnCount; col++) {
                    recordFlags[r][col] = (flags & (1 << col)) != 0;
                    if (recordFlags[r][col]) {
                        count++;
                    }
                }
                recordOffsets[r] = readLittleEndian(indexStream, offsetBytes);
                recordValues[r] = new int[count];
                int filled = 0;
                for (int col = 0; col < columnCount; col++) {
                    if (recordFlags[r][col]) {
                        recordValues[r][filled++] = readLittleEndian(indexStream, offsetBytes);
                    }
                }
            }
            indexStream.close();
        } catch (IOException e) {
        }
        // Set even when reading failed, so the index is read at most once.
        indexLoaded = true;
    }

    /**
     * Returns {file, offset, length, variant}, with variant 0. File 0 is the default; file idx
     * above 0 is chosen when id lies in (fileLastIds[idx-1], fileLastIds[idx]]. With last ids {9,
     * 20}, id 15 picks file 1 and id 5 stays in file 0.
     */
    private static int[] locateRecord(int id) {
        int offset = recordOffsets[id];
        int file = 0;
        for (int idx = 0; idx < fileCount; idx++) {
            if (fileLastIds[idx] >= id && idx > 0 && fileLastIds[idx - 1] < id) {
                file = idx;
                break;
            }
        }
        int len = 0;
        if (id == fileLastIds[file]) {
            // The last record of a file ends at that file's first end offset; otherwise length runs
            // to the next record's offset.
            len = fileEndOffsets[file][0] - offset;
        } else {
            // Length runs to the next record: offset 300 with the next record at 420 gives 120.
            // The final record overall gets length 0.
            id++;
            if (id < recordCount) {
                len = recordOffsets[id] - offset;
            }
        }
        return new int[] { file, offset, len, 0 };
    }

    /**
     * After this the next entry opens its file from the start.
     */
    public static void closeCache() {
        if (cachedStream != null) {
            try {
                cachedStream.close();
            } catch (IOException e) {
            }
            cachedStream = null;
        }
    }

    public static byte[] readEntryBytes(int id) {
        try {
            PackedResourceStream stream;
            // Sized to the entry's whole length; closing hands the stream to the cache for the
            // next entry.
            byte[] data = new byte[(stream = new PackedResourceStream(id)).length];
            stream.read(data);
            stream.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public static ImageHolder readEntryImage(int id) {
        try {
            PackedResourceStream stream;
            ImageHolder holder = CharMap.readImage(stream = new PackedResourceStream(id));
            stream.close();
            return holder;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds one image per id: the first id equal to -1 uses entry 4's bytes unchanged, and every
     * other id has its bytes copied over entry 4's bytes near the first sectionMarker match;
     * patches write into the same buffer, so later images are built on earlier patches.
     */
    public static final ImageHolder[] readPatchedEntries(int count, int[] ids) {
        try {
            PackedResourceStream stream;
            byte[] headerBytes = new byte[(stream = new PackedResourceStream(4)).length];
            stream.read(headerBytes);
            stream.close();
            ImageHolder[] holders = new ImageHolder[ids.length];
            for (int idx = 0; idx < holders.length; idx++) {
                if (ids[idx] == -1) {
                    holders[idx] = CharMap.createImage(headerBytes, 0, headerBytes.length);
                    break;
                }
            }
            for (int idx = 0; idx < holders.length; idx++) {
                if (ids[idx] != -1) {
                    PackedResourceStream patchStream;
                    byte[] data = new byte[(patchStream = new PackedResourceStream(ids[idx])).length];
                    patchStream.read(data);
                    patchStream.close();
                    int p;
                    for (p = 0; p < headerBytes.length - 4; ++p) {
                        if (headerBytes[p] == sectionMarker[0] && headerBytes[p + 1] == sectionMarker[1]
                                && headerBytes[p + 2] == sectionMarker[2] && headerBytes[p + 3] == sectionMarker[3])
                            break;
                    }
                    // The copy starts four bytes before the marker: a marker at index 40 puts the
                    // entry's bytes from index 36.
                    p -= 4;
                    System.arraycopy(data, 0, headerBytes, p, data.length);
                    holders[idx] = CharMap.createImage(headerBytes, 0, headerBytes.length);
                }
            }
            return holders;
        } catch (IOException e) {
            return null;
        }
    }

    public PackedResourceStream(int id) throws IOException {
        if (!indexLoaded) {
            loadIndex();
        }
        int[] offsets = locateRecord(id);
        this.fileIndex = offsets[0];
        this.startOffset = offsets[1];
        this.length = offsets[2];
        this.variant = offsets[3];
        this.resourcePath = new StringBuffer().append("/").append(CharMap.resourceDir).append("df").append(this.fileIndex)
                .append("_").append(this.variant).toString();
        // Reuses the cache only for the same file and variant and a start at or past the cached
        // position, since the stream only moves forward; the slot is emptied while this instance
        // owns the stream.
        if (cachedStream != null && this.fileIndex == cachedFileIndex && cachedVariant == this.variant
                && cachedPosition <= this.startOffset) {
            this.source = cachedStream;
            cachedStream = null;
            CharMap.skip(this.source, this.startOffset - cachedPosition);
        } else {
            // File 2 with variant 0 opens "/" + resourceDir + "df2_0".
            this.source = SDKMIDlet.instance.getClass().getResourceAsStream(this.resourcePath);
            if (this.startOffset > 0) {
                CharMap.skip(this.source, this.startOffset);
            }
        }
        this.pos = 0;
    }

    /**
     * The source is not closed but becomes the cache, replacing and closing any other cached
     * stream; its position is recorded as startOffset + pos.
     */
    public final void close() throws IOException {
        if (cachedStream != null && cachedStream != this.source) {
            cachedStream.close();
        }
        cachedStream = this.source;
        cachedFileIndex = this.fileIndex;
        cachedPosition = this.startOffset + this.pos;
        cachedVariant = this.variant;
    }

    public final int read() throws IOException {
        // Returns -1 once length bytes are consumed, so reads do not run into the next entry.
        if (this.pos >= this.length) {
            return -1;
        }
        this.pos++;
        return this.source.read();
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (this.pos >= this.length) {
            return -1;
        }
        // Clips the request: length 100, pos 90 and a request of 32 read at most 10.
        if (this.pos + len > this.length) {
            len = this.length - this.pos;
        }
        int n;
        if ((n = CharMap.read(this.source, buf, off, len)) != -1) {
            this.pos += n;
        }
        return n;
    }

    public final short readLEShort() throws IOException {
        // Low byte first: 0x10 then 0x01 give 0x0110 = 272.
        return (short) (read() & 255 | (read() & 255) << 8);
    }

    public final int readLEInt() throws IOException {
        return read() | read() << 8 | read() << 16 | read() << 24;
    }

    public final int available() {
        return this.length - this.pos;
    }

    /**
     * Unlike read, skip is not clipped to the entry's length.
     */
    public final long skip(long bytes) throws IOException {
        long n;
        if ((n = CharMap.skip(this.source, bytes)) > 0L) {
            this.pos = (int) (this.pos + n);
        }
        return n;
    }

    /**
     * Reopens the file and skips to the entry start, since the source only moves forward.
     */
    public final void reset() throws IOException {
        this.source.close();
        this.source = SDKMIDlet.instance.getClass().getResourceAsStream(this.resourcePath);
        CharMap.skip(this.source, this.startOffset);
        this.pos = 0;
    }
}
