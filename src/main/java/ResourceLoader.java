/** Reads entries of the archives shipped with the game. */
final class ResourceLoader {
    static void open(String name, String archive) {
    }

    static byte[] read(int index) {
        return null;
    }

    static void close() {
    }
}
