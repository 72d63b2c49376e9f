/*
 * Reads numbered byte entries from archives found on the classpath, keeping one shared static
 * stream open between calls. open only records the path and drops any earlier stream. read opens
 * the archive lazily, skips forward entry by entry using each length prefix, and reopens from the
 * start when asked for an index behind the stream. All state is static, so only one archive is
 * read at a time, and a failed read closes it so that the next read starts over.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads entries of the archives shipped with the game. An archive is a big-endian int entry
 * count, then for each entry an int length and that many bytes; an unused index is an entry of
 * length 0. Entries are read forward from one open stream; asking for an earlier index opens the
 * archive again.
 */
final class ResourceLoader {
    private static String archivePath;
    private static DataInputStream input;
    /** Entries in the open archive, and the index of the entry the stream stands before. */
    private static int entryCount;
    private static int nextEntry;

    /** Opens archive, a resource path; name, the archive's short name, is not needed to read it. */
    static void open(String name, String archive) {
        // Closing first drops the previous archive's stream and counters, so the next read reopens
        // from the new path.
        close();
        archivePath = archive;
    }

    /** Entry index as bytes, or null when the archive is missing, too short or the entry empty. */
    static byte[] read(int index) {
        if (archivePath == null || index < 0) {
            return null;
        }
        try {
            // The stream only moves forward, so a missing stream or an earlier index forces a
            // reopen. For example, after reading entry 5 nextEntry is 6, so a read of entry 2
            // rewinds.
            if (input == null || index < nextEntry) {
                rewind();
                if (input == null) {
                    return null;
                }
            }
            if (index >= entryCount) {
                return null;
            }
            // Each skipped entry is passed over by its own length prefix, so reaching entry n
            // costs n - nextEntry length reads.
            while (nextEntry < index) {
                skipFully(input.readInt());
                nextEntry++;
            }
            int length = input.readInt();
            // This is counted before the length check, so an empty entry still moves the position
            // past itself.
            nextEntry++;
            if (length <= 0) {
                return null;
            }
            byte[] data = new byte[length];
            input.readFully(data);
            return data;
        } catch (IOException e) {
            // Any read failure, such as the stream ending early, resets everything, so the next
            // read reopens the archive.
            close();
            return null;
        }
    }

    static void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        input = null;
        entryCount = 0;
        nextEntry = 0;
    }

    private static void rewind() throws IOException {
        close();
        InputStream stream = ResourceLoader.class.getResourceAsStream(archivePath);
        if (stream == null) {
            return;
        }
        input = new DataInputStream(stream);
        entryCount = input.readInt();
        nextEntry = 0;
    }

    private static void skipFully(int count) throws IOException {
        // skipBytes may skip fewer bytes than asked, or none. Reading a single byte then either
        // makes progress or throws EOFException at the end, so the loop cannot spin forever. A
        // count of zero or less skips nothing.
        while (count > 0) {
            int skipped = input.skipBytes(count);
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
