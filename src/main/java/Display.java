/*
 * Loads the language list and the chosen language's text lines from resources. It wraps and draws
 * text in one of three host system fonts with a one-pixel outline. Sound runs through one shared
 * placeholder clip, and the save is kept as a single record-store record. Every wrap fills the
 * shared line arrays that wrapText, drawBox and countLines read, so those hold only until the next
 * wrap. Sound needs setup and prepareSounds before initSounds, and playSound, startMusic and
 * silence all decide through audible what may sound.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's texts, fonts, sounds, save record and the archives' names.
 *
 * Texts: /texts/languages.txt lists the languages, one "code name" a line, and a language's id is
 * its line number. /texts/code.txt holds that language's texts in UTF-8, one a line, and the line
 * number (from 0) is the text id. A text as glyphs is a short[] with one char per short.
 */
final class Display {
    static String spriteArchive = "/s.bin";
    static String imageArchive = "/i.bin";
    static String levelArchive = "/l.bin";
    /**
     * This is the height of the font setFont chose last. setFont also runs the first time
     * current() has to fall back to font 1.
     */
    static int lineHeight;
    static int languageCount;
    /**
     * Holds each language's own name as glyphs, indexed by language id, and is filled by
     * prepareTexts.
     */
    static short[][] languageGlyphs;

    /** The app property naming the outbound link of main menu item 306; absent hides the item. */
    private static final String LINK_PROPERTY = "AC-Link-URL";
    private static final String SAVE_STORE = "save";
    /** The one placeholder sound every id plays. */
    private static final String SOUND_FILE = "/sounds/blank.wav";
    /** Font n is the host font of style FONT_STYLES[n] and size FONT_SIZES[n]. */
    private static final int[] FONT_STYLES = {Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD};
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM};
    /** Colour 0 is dark text for light panels, 1 light highlight text, 2 a warm accent. */
    private static final int[] FONT_COLORS = {0x202020, 0xFFF0C0, 0xE05030};
    /** Each colour's outline, so a text reads on light panels and on the dark loading screen. */
    private static final int[] OUTLINE_COLORS = {0xD8D0B8, 0x202020, 0x202020};

    /**
     * The code of each language, which names its texts resource: code "fr" reads /texts/fr.txt.
     */
    private static String[] languageCodes;
    /**
     * The id of the language whose texts loadTexts reads. setLanguage keeps it in range through
     * languageId.
     */
    private static int language;
    /**
     * The lines of the loaded language, indexed by text id. It is null before loadTexts and after
     * freeTexts, and then getText returns empty strings.
     */
    private static String[] texts;

    /**
     * Fonts by number, each created lazily by loadFont the first time setFont asks for it.
     */
    private static Font[] fonts;
    private static Font font;
    /**
     * This indexes FONT_COLORS and OUTLINE_COLORS, so only 0, 1 and 2 can be drawn with.
     */
    private static int fontColor;

    /** The lines of the last wrap: first glyph, end (exclusive) and pixel width of each. */
    private static int[] lineStarts = new int[32];
    private static int[] lineEnds = new int[32];
    private static int[] lineWidths = new int[32];
    /**
     * The widest line of the last wrap, which wrapText copies into its header.
     */
    private static int lineMaxWidth;

    /** Players by sound id. Ids with bit 0x8000 are music, the others effects. */
    private static Hashtable players;
    /**
     * The bytes of the placeholder clip. Every player, whatever its id, is created from these same
     * bytes.
     */
    private static byte[] soundData;
    /**
     * Set by initSounds. While it is false startPlayer does nothing, though music ids still become
     * current in playSound.
     */
    private static boolean audioReady;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean effectsOn;
    /** The music playSound asked for last and nothing stopped since, or -1. */
    private static int currentMusic = -1;
    /**
     * The loop count given with the current music, which startMusic reuses.
     */
    private static int musicLoops;

    /**
     * Must run before any sound can start: startPlayer, stopPlayer and silence all return early
     * while players is null.
     */
    static void setup() {
        players = new Hashtable();
        currentMusic = -1;
    }

    /** Sets which outputs the audio mode allows; what was switched off stops. */
    static void configureOutput(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        // This only stops players. Turning an output back on starts nothing; startMusic does that.
        silence();
    }

    /** The third output has no counterpart on this host, so only music and effects are set. */
    static void configureOutput(boolean music, boolean effects, boolean third) {
        configureOutput(music, effects);
    }

    static void loadFonts() {
        fonts = new Font[FONT_SIZES.length];
    }

    static void loadFont(int font) {
        if (fonts == null) {
            loadFonts();
        }
        // n must be 0, 1 or 2, since the style and size arrays are indexed by it.
        fonts[font] = Font.getFont(Font.FACE_SYSTEM, FONT_STYLES[font], FONT_SIZES[font]);
    }

    static void setFont(int font) {
        if (fonts == null || fonts[font] == null) {
            loadFont(font);
        }
        Display.font = fonts[font];
        // lineHeight follows the chosen font, so callers can step rows by it.
        lineHeight = Display.font.getHeight();
    }

    static void setFontColor(int color) {
        fontColor = color;
    }

    /** Reads the list of languages and each one's own name. */
    static void prepareTexts() {
        String[] lines = readLines("/texts/languages.txt");
        languageCount = lines.length;
        languageCodes = new String[languageCount];
        languageGlyphs = new short[languageCount][];
        // A line without a space serves as both code and shown name. Otherwise the text before the
        // first space is the code, and the trimmed rest is the name, so "fr Français" gives code
        // fr and name Français.
        for (int i = 0; i < languageCount; i++) {
            int space = lines[i].indexOf(' ');
            if (space < 0) {
                languageCodes[i] = lines[i];
                languageGlyphs[i] = toGlyphs(lines[i]);
            } else {
                languageCodes[i] = lines[i].substring(0, space);
                languageGlyphs[i] = toGlyphs(lines[i].substring(space + 1).trim());
            }
        }
    }

    static void loadTexts() {
        if (languageCodes == null) {
            prepareTexts();
        }
        // With no languages listed there is no code to name a file by, so texts keeps its old
        // value.
        if (languageCount > 0) {
            texts = readLines("/texts/" + languageCodes[language] + ".txt");
        }
    }

    static void freeTexts() {
        texts = null;
    }

    /** Menu index to language id: the list's order, with an index out of range giving 0. */
    static int languageId(int index) {
        if (index < 0 || index >= languageCount) {
            return 0;
        }
        return index;
    }

    static void setLanguage(int language) {
        Display.language = languageId(language);
    }

    /** The text, or "" for an id the language has no line for. */
    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    static short[] toGlyphs(String text) {
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            // A char fits a short bit for bit, so the casts back to char in width and drawRun
            // restore the same char, even above 0x7FFF.
            glyphs[i] = (short) text.charAt(i);
        }
        return glyphs;
    }

    static int glyphWidth(short[] glyphs) {
        return width(glyphs, 0, glyphs.length);
    }

    static int stringWidth(String text) {
        return glyphWidth(toGlyphs(text));
    }

    static int textWidth(int id) {
        return stringWidth(getText(id));
    }

    /** The number of lines the text takes wrapped at width in the current font. */
    static int countLines(int id, int width) {
        return wrap(toGlyphs(getText(id)), width);
    }

    /**
     * Wraps glyphs at width. The result holds four shorts (line count, widest line, line height,
     * glyph count) and then two a line: the offset where the line ends and its pixel width. A line
     * breaks at a space, which the next line skips, or is cut at the width when one word is wider
     * than that; the next line starts one past the end offset, which is the breaking space or the
     * line's last glyph.
     */
    static short[] wrapText(short[] glyphs, int width) {
        int count = wrap(glyphs, width);
        short[] layout = new short[4 + 2 * count];
        layout[0] = (short) count;
        layout[1] = (short) lineMaxWidth;
        layout[2] = (short) current().getHeight();
        layout[3] = (short) glyphs.length;
        for (int i = 0; i < count; i++) {
            // The end offset is the next line's start minus one, or the last glyph for the last
            // line. At 10 px a glyph and width 50, "ab cdef" wraps into "ab" (20 px) and "cdef"
            // (40 px), with stored ends 2 (the space) and 6.
            layout[4 + 2 * i] = (short) ((i + 1 < count ? lineStarts[i + 1] : glyphs.length) - 1);
            layout[5 + 2 * i] = (short) lineWidths[i];
        }
        return layout;
    }

    static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawGlyphs(graphics, toGlyphs(text), x, y, anchor);
    }

    static void drawGlyphs(Graphics graphics, short[] glyphs, int x, int y, int anchor) {
        drawText(graphics, glyphs, x, y, 0, glyphs.length - 1, anchor);
    }

    static void drawText(Graphics graphics, int id, int x, int y, int anchor) {
        drawString(graphics, getText(id), x, y, anchor);
    }

    /** Draws glyphs[start..end], end included, as one line placed by the anchor. */
    static void drawText(Graphics graphics, short[] glyphs, int x, int y, int start, int end, int anchor) {
        // end becomes exclusive here. An empty array, which drawGlyphs passes as start 0 and end
        // -1, draws nothing.
        end++;
        if (start >= end) {
            return;
        }
        // Centring and right alignment measure the run in the current font. Only BOTTOM moves the
        // text vertically, so other vertical anchors are drawn as TOP.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(glyphs, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(glyphs, start, end);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= current().getHeight();
        }
        drawRun(graphics, glyphs, start, end, x, y);
    }

    /** Draws the text wrapped at width, from line firstLine, as many lines as fit in height. */
    static void drawTextBox(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
        drawBox(graphics, toGlyphs(getText(id)), x, y, width, height, firstLine, anchor);
    }

    static void drawGlyphBox(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int anchor) {
        drawBox(graphics, glyphs, x, y, width, height, 0, anchor);
    }

    /** Checks that the host can play the placeholder; if it cannot, sounds only keep their state. */
    static void initSounds() {
        // createPlayer needs soundData, so if prepareSounds has not run, audio stays off.
        Player player = createPlayer();
        audioReady = player != null;
        if (player != null) {
            player.close();
        }
    }

    static void prepareSounds() {
        soundData = readResource(SOUND_FILE);
    }

    /** Stops and frees every player; no music is current afterwards. */
    static void releaseSounds() {
        if (players != null) {
            // An error closing one player is ignored so the rest still close.
            for (Enumeration all = players.elements(); all.hasMoreElements();) {
                try {
                    ((Player) all.nextElement()).close();
                } catch (Throwable e) {
                }
            }
            players.clear();
        }
        currentMusic = -1;
    }

    /**
     * Plays a sound, loops times or forever for -1. Music becomes the current music even while it
     * may not sound, so startMusic can bring it back; it plays only with the master switch on and
     * music in the audio mode, and effects only with the switch on and effects in the mode.
     */
    static void playSound(int id, int loops) {
        if ((id & 0x8000) != 0) {
            // Switching to other music stops the old music first. Asking again for the current
            // music leaves its player alone, and startPlayer then lets it keep playing.
            if (id != currentMusic && currentMusic != -1) {
                stopPlayer(currentMusic);
            }
            currentMusic = id;
            musicLoops = loops;
        }
        if (audible(id)) {
            startPlayer(id, loops);
        }
    }

    static void stopSound(int id) {
        stopPlayer(id);
        // Stopping any other id leaves the current music as it is.
        if (id == currentMusic) {
            currentMusic = -1;
        }
    }

    /** Plays the current music again if the master switch and the audio mode allow it. */
    static void startMusic() {
        if (currentMusic != -1 && audible(currentMusic)) {
            startPlayer(currentMusic, musicLoops);
        }
    }

    static boolean isSoundOn() {
        return soundOn;
    }

    /** The master switch: off stops everything that plays, the current music stays current. */
    static void setSoundOn(boolean on) {
        soundOn = on;
        silence();
    }

    /** The saved record, or null when there is none. */
    static ByteArrayInputStream readSave() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record is read. When no store exists, openRecordStore with create
            // false throws, and this ends as null.
            byte[] data = records.hasNextElement() ? records.nextRecord() : null;
            records.destroy();
            if (data != null) {
                return new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        return null;
    }

    /** Stores the buffer as the one record of the save store. */
    static void writeSave(ByteArrayOutputStream buffer) {
        byte[] data = buffer.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Overwriting the first record keeps the store at one record, the one readSave reads.
            // Any exception is swallowed, so the caller never hears of a failed save.
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            records.destroy();
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** Item 306 is shown when the MIDlet names a link in its app property. */
    static boolean isItemEnabled() {
        return link() != null;
    }

    /** Stops the sounds, drops texts and fonts, and hands the link of item 306 to the platform. */
    static void shutdown() {
        releaseSounds();
        freeTexts();
        fonts = null;
        font = null;
        String link = link();
        if (link != null) {
            try {
                Game.midlet.platformRequest(link);
            } catch (Exception e) {
            }
        }
    }

    static void quit() {
        Game.midlet.quit();
    }

    private static String link() {
        try {
            String link = Game.midlet.getAppProperty(LINK_PROPERTY);
            // An absent or blank property both count as no link, and the link handed out is
            // trimmed.
            if (link != null && link.trim().length() > 0) {
                return link.trim();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static Font current() {
        if (font == null) {
            // Falls back to font 1, which also sets lineHeight, so measuring works before any
            // setFont call.
            setFont(1);
        }
        return font;
    }

    private static int width(short[] glyphs, int start, int end) {
        Font f = current();
        int width = 0;
        for (int i = start; i < end; i++) {
            width += f.charWidth((char) glyphs[i]);
        }
        return width;
    }

    /** Draws glyphs[start..end) with its top left at x, y in the current font and colour. */
    private static void drawRun(Graphics graphics, short[] glyphs, int start, int end, int x, int y) {
        char[] chars = new char[end - start];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) glyphs[start + i];
        }
        Font oldFont = graphics.getFont();
        int oldColor = graphics.getColor();
        // A clip the text lies wholly outside of is left from the drawing before it (the garage
        // clips a bar, then draws the next bar's label): the text is not cut by it.
        int width = current().charsWidth(chars, 0, chars.length);
        if (x + width <= graphics.getClipX() || x >= graphics.getClipX() + graphics.getClipWidth()
                || y + current().getHeight() <= graphics.getClipY() || y >= graphics.getClipY() + graphics.getClipHeight()) {
            // The clip stays full screen after this; drawRun does not put the old clip back.
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
        graphics.setFont(current());
        graphics.setColor(OUTLINE_COLORS[fontColor]);
        // Java's signed remainder makes (side - 1) % 2 and (side - 2) % 2 give (-1, 0), (0, -1),
        // (1, 0) and (0, 1) for sides 0 to 3. These are the four neighbours, drawn in the outline
        // colour before the text itself is drawn on top.
        for (int side = 0; side < 4; side++) {
            graphics.drawChars(chars, 0, chars.length, x + (side - 1) % 2, y + (side - 2) % 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(FONT_COLORS[fontColor]);
        graphics.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
        // The caller's font and colour are restored, so drawing text leaves the graphics state as
        // it found it, apart from a widened clip.
        graphics.setFont(oldFont);
        graphics.setColor(oldColor);
    }

    private static void drawBox(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int firstLine, int anchor) {
        int count = wrap(glyphs, width);
        int step = current().getHeight();
        int rows = height / step;
        if (rows < 1) {
            rows = 1;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        int last = firstLine + rows < count ? firstLine + rows : count;
        if (firstLine >= last) {
            return;
        }
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + height - (last - firstLine) * step;
        }
        for (int line = firstLine; line < last; line++) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + (width - lineWidths[line]) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + width - lineWidths[line];
            }
            // This keeps drawRun from being handed an empty run.
            if (lineEnds[line] > lineStarts[line]) {
                drawRun(graphics, glyphs, lineStarts[line], lineEnds[line], left, top + (line - firstLine) * step);
            }
        }
    }

    /** Wraps glyphs at width in the current font into lineStarts, lineEnds and lineWidths. */
    private static int wrap(short[] glyphs, int width) {
        Font f = current();
        int count = 0;
        int pos = 0;
        lineMaxWidth = 0;
        while (pos < glyphs.length) {
            int start = pos;
            int end = glyphs.length;
            int next = glyphs.length;
            int space = -1;
            int lineWidth = 0;
            for (int i = start; i < glyphs.length; i++) {
                char c = (char) glyphs[i];
                // Only a space is a break point, and the last one seen before the overflow wins. A
                // space at the line's first position is not used, so the line is cut instead.
                if (c == ' ') {
                    space = i;
                }
                lineWidth += f.charWidth(c);
                // The check i > start keeps at least one glyph on every line. A glyph wider than
                // width therefore still moves pos on, and the loop ends.
                if (lineWidth > width && i > start) {
                    if (space > start) {
                        end = space;
                        next = space + 1;
                    } else {
                        // A word wider than width is cut before the glyph that overflowed, and
                        // that glyph starts the next line.
                        end = i;
                        next = i;
                    }
                    break;
                }
            }
            // The three line arrays double together, 32 to 64 and so on, and keep their size for
            // later wraps.
            if (count == lineEnds.length) {
                lineStarts = grow(lineStarts);
                lineEnds = grow(lineEnds);
                lineWidths = grow(lineWidths);
            }
            lineStarts[count] = start;
            lineEnds[count] = end;
            // Measuring again over start..end leaves out the breaking space and anything scanned
            // after it.
            lineWidths[count] = width(glyphs, start, end);
            if (lineWidths[count] > lineMaxWidth) {
                lineMaxWidth = lineWidths[count];
            }
            count++;
            pos = next;
        }
        return count;
    }

    private static int[] grow(int[] array) {
        int[] larger = new int[array.length * 2];
        System.arraycopy(array, 0, larger, 0, array.length);
        return larger;
    }

    private static Player createPlayer() {
        if (soundData == null) {
            return null;
        }
        try {
            // Each call makes a new player from the same bytes, realized and prefetched so that
            // start has little left to do. Any failure yields null.
            Player player = Manager.createPlayer(new ByteArrayInputStream(soundData), "audio/x-wav");
            player.realize();
            player.prefetch();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Whether the master switch and the audio mode let the id sound. */
    private static boolean audible(int id) {
        // Bit 0x8000 picks the music switch: 32773 has it and is music, while an id below 0x8000
        // is an effect.
        return soundOn && ((id & 0x8000) != 0 ? musicOn : effectsOn);
    }

    /** Stops every player that may not sound now. */
    private static void silence() {
        if (players == null) {
            return;
        }
        for (Enumeration ids = players.keys(); ids.hasMoreElements();) {
            // Hashtable keys are the Integer ids that startPlayer stored.
            int id = ((Integer) ids.nextElement()).intValue();
            if (!audible(id)) {
                stopPlayer(id);
            }
        }
    }

    /** Starts the id's player from the beginning; music that is already playing goes on. */
    private static void startPlayer(int id, int loops) {
        if (!audioReady || players == null) {
            return;
        }
        Integer key = new Integer(id);
        Player player = (Player) players.get(key);
        if (player == null) {
            player = createPlayer();
            if (player == null) {
                return;
            }
            players.put(key, player);
        }
        try {
            // Music already playing goes on without a rewind, so calling playSound for it again
            // does not restart it. An effect is stopped and rewound so it plays again.
            if (player.getState() == Player.STARTED) {
                if ((id & 0x8000) != 0) {
                    return;
                }
                player.stop();
            }
            // -1 repeats forever, 0 or anything below 1 plays once, and other counts pass through.
            player.setLoopCount(loops == -1 ? -1 : (loops < 1 ? 1 : loops));
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
        // The start is in a try of its own, so it is still tried when the setup above failed.
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    private static void stopPlayer(int id) {
        if (players == null) {
            return;
        }
        Player player = (Player) players.get(new Integer(id));
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    private static byte[] readResource(String name) {
        InputStream in = Display.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read reports no more bytes.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The lines of a UTF-8 resource, without line ends; none when it is missing. */
    private static String[] readLines(String name) {
        byte[] data = readResource(name);
        // A missing resource becomes the empty text, so the result has no lines.
        String all = "";
        if (data != null) {
            try {
                all = new String(data, "UTF-8");
            } catch (Exception e) {
                // Without UTF-8 support the platform's default encoding is used.
                all = new String(data);
            }
        }
        Vector lines = new Vector();
        // A leading byte order mark is skipped, so the first line's text or language code does not
        // start with it.
        int start = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // Both CRLF and LF ends are accepted. Empty lines inside the text are kept, so line
            // numbers stay equal to text ids, and a final line end adds no empty line.
            int cut = end > start && all.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(all.substring(start, cut));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
