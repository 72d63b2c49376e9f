import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/** The game's texts, fonts, sounds, save record and the archives' names. */
final class Display {
    static String spriteArchive = "/s.bin";
    static String imageArchive = "/i.bin";
    static String levelArchive = "/l.bin";
    static int lineHeight;
    static int languageCount;
    static short[][] languageGlyphs;

    static void setup() {
    }

    static void configureOutput(boolean music, boolean effects) {
    }

    static void configureOutput(boolean music, boolean effects, boolean third) {
    }

    static void loadFonts() {
    }

    static void loadFont(int font) {
    }

    static void setFont(int font) {
    }

    static void setFontColor(int color) {
    }

    static void prepareTexts() {
    }

    static void loadTexts() {
    }

    static void freeTexts() {
    }

    static int languageId(int index) {
        return index;
    }

    static void setLanguage(int language) {
    }

    static String getText(int id) {
        return "";
    }

    static short[] toGlyphs(String text) {
        return new short[0];
    }

    static int glyphWidth(short[] glyphs) {
        return 0;
    }

    static int stringWidth(String text) {
        return 0;
    }

    static int textWidth(int id) {
        return 0;
    }

    static int countLines(int id, int width) {
        return 0;
    }

    static short[] wrapText(short[] glyphs, int width) {
        return new short[4];
    }

    static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    }

    static void drawGlyphs(Graphics graphics, short[] glyphs, int x, int y, int anchor) {
    }

    static void drawText(Graphics graphics, int id, int x, int y, int anchor) {
    }

    static void drawText(Graphics graphics, short[] glyphs, int x, int y, int start, int end, int anchor) {
    }

    static void drawTextBox(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
    }

    static void drawGlyphBox(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int anchor) {
    }

    static void initSounds() {
    }

    static void prepareSounds() {
    }

    static void releaseSounds() {
    }

    static void playSound(int id, int loops) {
    }

    static void stopSound(int id) {
    }

    static void startMusic() {
    }

    static boolean isSoundOn() {
        return false;
    }

    static void setSoundOn(boolean on) {
    }

    static ByteArrayInputStream readSave() {
        return null;
    }

    static void writeSave(ByteArrayOutputStream buffer) {
    }

    static boolean isItemEnabled() {
        return false;
    }

    static void shutdown() {
    }

    static void quit() {
    }
}
