/*
 * Provides the game's shared static services: localized strings, save bytes kept in a record
 * store, anchored sprite and text drawing, a growable back buffer for shader effects, and a sound
 * queue. Sprites come through getBitmap, a 150-slot least-recently-used cache keyed by sprite id
 * and a tint kind. On a miss, decodeBitmap may recolor a packed palette and rebuild it into a PNG
 * stream, using the shared CRC register, before decoding. initGame must run before the save and
 * sound methods, because it creates saveData and cachedSounds. initFonts must run before text
 * calls, and ensureBackBuffer before drawScaledRect, drawRadialGlow or drawShine.
 */
package com.norlelix.millionaire;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.TextMetrics;
import app.storage.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class GameGraphics {

    /**
     * Read by initFonts to pick font sizes, so it must hold the final width before initFonts runs.
     */
    public static int screenWidth = 240;

    public static int screenHeight = 0;

    /**
     * Used region of the back bitmap, set by ensureBackBuffer; the bitmap itself can be larger
     * because it only grows.
     */
    public static int bufferWidth, bufferHeight;

    /**
     * Three entries created by initFonts; measureText and drawText map an index of 3 or more to 0,
     * but getFontHeight does not.
     */
    private static TextMetrics[] fonts;

    public static int currentState, nextState, pressedKey;

    public static int heldKey, pendingState, transitionTime;

    public static boolean pointerDown, pointerReleased, flagR;

    public static int pointerX, pointerY, lastPointerX, lastPointerY, pressPointerX, countX;

    public static boolean pointerPressed, flagZ;

    public static long stateTime, currentTime;

    public static int frameTime;

    public static int frameCounter;

    private static String statusText = "";

    /**
     * 1040 bytes created in initGame; when byte 2 equals 1, queueSound and playMusic return at
     * once.
     */
    public static byte[] saveData;

    public static boolean enabled = true;

    private static Random random = new Random();

    public static int[] touchPoint = new int[2];

    /**
     * tickCount tags queued sounds; colorIndex picks a paletteColors entry and is the cache kind
     * of sprites 146 and up.
     */
    public static int tickCount, colorIndex, langIndex;

    /**
     * RGB written into sprites 13 to 15 and stored as their cache kind, so changing it makes later
     * lookups miss the old tinted copies.
     */
    private static int tintColor;

    private static int[] LEVEL_RANGES = {7, 9, 11};

    private static int[] LEVEL_DEPTHS = {1, 2, 2};

    private static int[] EMPTY = new int[0];

    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};

    private static byte[] chunkIHDR = {73, 72, 68, 82};

    private static byte[] chunkPLTE = {80, 76, 84, 69};

    private static byte[] chunkIDAT = {73, 68, 65, 84};

    private static byte[] chunkIEND = {73, 69, 78, 68};

    private static byte[] chunkTRNS = {116, 82, 78, 83};

    /**
     * Running CRC register shared by every decodeBitmap call; takeCrc inverts it and resets it to
     * -1 so each chunk starts fresh.
     */
    private static int crcState = -1;

    private static int[] crcTable = new int[256];

    private static Clock graphics;

    private static Vector cachedSounds;

    private static SoundPlayer musicPlayer;

    private static int musicId;

    public static Graphics canvas;

    /**
     * Only grows (see ensureBackBuffer); drawScaledRect and the shader effects read its used
     * region.
     */
    private static Image backBitmap;

    private static String[] strings;

    private static int lastPressTime;

    /**
     * Parallel 150-slot arrays: bitmap, sprite id, last-use frameTime and tint kind per slot,
     * allocated on the first getBitmap call.
     */
    private static Image[] bitmapCache;

    private static int[] bitmapCacheIds;

    private static int[] bitmapCacheLastUse;

    private static int[] bitmapCacheKinds;

    private static int bitmapCacheSize;

    private static boolean initialized = false;

    // CRC-32 lookup table for the PNG chunks built in decodeBitmap
    static {
        // Each listed position p sets bit 31 minus p in the polynomial, matching the
        // right-shifting table loop below.
        byte[] CRC_POLY = {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
        int poly = 0;
        for (int i = 0; i < CRC_POLY.length; i++) {
            poly |= 1 << (31 - CRC_POLY[i]);
        }
        for (int k = 0; k < 256; k++) {
            int crc = k;
            for (int bit = 0; bit < 8; bit++) {
                // Masking after the signed shift makes it behave like an unsigned shift, so a set
                // top bit does not spread.
                int next = (crc >> 1) & 0x7fffffff;
                if ((crc & 1) != 0) next ^= poly;
                crc = next;
            }
            crcTable[k] = crc;
        }
    }

    public static int colorLight = 16777215, colorMid = 15505183, colorDark = 10518528;

    private static int colorLine = 2493526;

    public static int gameMode;

    public static boolean delayTimerRunning;

    public static int delayTimer, highlightTimer;

    public static int[] paletteColors = {16711935, 16711680, 16776960, 65280, 65535, 10526975};

    /**
     * Returns tintColor for ids 13 to 15, colorIndex for ids 146 and up, and -1 otherwise; -1
     * means the sprite is loaded unmodified and a cache hit ignores the stored kind.
     */
    private static int paletteFor(int spriteId) {
        return (spriteId >= 13 && spriteId < 16) ? tintColor : (spriteId >= 146) ? colorIndex : -1;
    }

    public static int measureText(String key, int font) {
        if (font >= 3) font = 0;
        return fonts[font].measureWidth(key);
    }

    /**
     * The asset name is id plus 186, so sound 3 reads "/189". Returns null when the asset is
     * missing or creation throws; otherwise the player has looping set and has been started, with
     * prepare failures ignored.
     */
    private static SoundPlayer playSound(int id, boolean loop) {
        SoundPlayer player = null;
        byte[] data = readAsset(Integer.toString(id + 186));
        if (data == null) return null;
        try {
            if (data != null && data.length != 0) player = SoundPlayer.create(data, "audio/mpeg");
        } catch (Throwable e) {
            player = null;
        }
        if (player != null) {
            try {
                player.setLooping(loop);
                try {
                    player.player.prepare();
                } catch (Exception e) {
                }
                player.player.start();
            } catch (Throwable e) {
            }
        }
        return player;
    }

    /**
     * Flag 8 anchors right, 1 centers horizontally, 0x20 anchors bottom and 2 centers vertically.
     * Rewriting flags clears the tested bit and sets 4 or 0x10, which no later test reads, so 8
     * and 1 can both apply. Example: width 40, x 100, flags 1 draws at x 80.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, int flags) {
        Image bmp = getBitmap(id);
        if ((flags & 8) != 0) {
            x -= bmp.bitmap.getWidth();
            flags = (flags & ~8) | 4;
        }
        if ((flags & 1) != 0) {
            x -= bmp.bitmap.getWidth() / 2;
            flags = (flags & ~1) | 4;
        }
        if ((flags & 0x20) != 0) {
            y -= bmp.bitmap.getHeight();
            flags = (flags & ~0x20) | 0x10;
        }
        if ((flags & 2) != 0) {
            y -= bmp.bitmap.getHeight() / 2;
        }
        // Drawn with a null paint, unlike the other draw helpers that pass g.paint.
        g.canvas.drawBitmap(bmp.bitmap, x, y, null);
    }

    /**
     * Stretches the used back-buffer region into a w by h box. Flag 1 takes precedence over 8, and
     * 2 over 0x20.
     */
    public static void drawScaledRect(Graphics g, int x, int y, int w, int h, int flags) {
        if ((flags & 1) != 0) {
            x -= w / 2;
        } else if ((flags & 8) != 0) {
            x -= w;
        }
        if ((flags & 2) != 0) {
            y -= h / 2;
        } else if ((flags & 0x20) != 0) {
            y -= h;
        }
        g.canvas.drawBitmap(backBitmap.bitmap, new Rect(0, 0, bufferWidth, bufferHeight), new Rect(x, y, x + w, y + h), g.paint);
    }

    /**
     * Draws a 6-pixel-wide white track left of x, then a 4-pixel thumb covering value to value
     * plus step out of max. Example: h 102, max 100, value 20, step 10 gives top y+21 and bottom
     * y+31. The clip bounds are read first and passed back to clipRect at the end.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int h, int value, int step, int max) {
        int clipX = g.canvas.getClipBounds().left;
        int clipY = g.canvas.getClipBounds().top;
        int clipW = g.canvas.getClipBounds().width();
        int clipH = g.canvas.getClipBounds().height();
        g.setColor(16777215);
        g.fillRect(x - 6, y, 6, h);
        g.clipRect(0, y + 1, screenWidth, h - 2);
        // Multiplication happens before the integer division, so small ranges do not collapse to
        // zero.
        int top = y + 1 + value * (h - 2) / max;
        int bottom = y + 1 + (h - 2) * (value + step) / max;
        g.setColor(colorLine);
        g.fillRect(x - 6 + 1, top, 4, bottom - top);
        g.clipRect(clipX, clipY, clipW, clipH);
    }

    /**
     * Scales the whole bitmap into a w by h box centered on cx, cy; odd sizes lose half a pixel to
     * integer halving.
     */
    public static void drawBitmapCentered(Graphics g, Image bmp, int cx, int cy, int w, int h) {
        g.canvas.drawBitmap(bmp.bitmap, new Rect(0, 0, bmp.bitmap.getWidth(), bmp.bitmap.getHeight()), new RectF(cx - w / 2, cy - h / 2, (cx - w / 2) + w, (cy - h / 2) + h), g.paint);
    }

    /**
     * Flag 2 lifts y by half of the 1.4x font height. Adding the text size makes y the top of the
     * text by default; 0x20 cancels that, and 0x40 subtracts the metrics top. Flags 8 and 1 shift
     * left by the full or half width and can both apply.
     */
    public static void drawText(Graphics g, String str, int x, int y, int flags, int font) {
        if (font >= 3) font = 0;
        g.applyFont(fonts[font]);
        if ((flags & 2) != 0) {
            y -= getFontHeight(font) / 2;
            flags = (flags & ~2) | 0x10;
        }
        y += g.paint.getTextSize();
        if ((flags & 0x20) != 0) {
            y -= g.paint.getTextSize();
        }
        if ((flags & 0x40) != 0) {
            y -= g.paint.getFontMetrics().top;
        }
        if ((flags & 8) != 0) {
            x -= g.paint.measureText(str);
        }
        if ((flags & 1) != 0) {
            x -= g.paint.measureText(str) / 2;
        }
        g.canvas.drawText(str, x, y, g.paint);
    }

    private static void updateCrcBytes(byte[] data) {
        updateCrcRange(data, 0, data.length);
    }

    private static void updateCrcRange(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) crcUpdateByte(data[i + offset]);
    }

    /**
     * A null player counts as pending so queue entries still waiting for loadSoundData are not
     * purged.
     */
    private static boolean isPendingOrPlaying(SoundPlayer player) {
        return player == null ? true : player.isPlaying();
    }

    /**
     * Prefixes "/" when missing and reads in 1024-byte blocks until read returns zero or less; any
     * exception, including failing to open, yields null.
     */
    private static byte[] readAsset(String name) {
        byte[] result = null;
        if (name.charAt(0) != '/') name = "/" + name;
        try (InputStream in = GameThread.openScaledAsset(name)) {
            byte[] block = new byte[1024];
            // Starts at 1 so the read loop runs at least once.
            int n = 1;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (n > 0) {
                n = in.read(block);
                if (n > 0) buf.write(block, 0, n);
            }
            result = buf.toByteArray();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A null array counts as empty, so appendInt(null, 5) returns {5}.
     */
    public static int[] appendInt(int[] arr, int value) {
        int[] copy = arr == null ? new int[1] : new int[arr.length + 1];
        if (arr != null) System.arraycopy(arr, 0, copy, 0, arr.length);
        copy[copy.length - 1] = value;
        return copy;
    }

    /**
     * first may be null, but second must not be; second lands at the end of the result.
     */
    public static int[] concatInts(int[] first, int[] second) {
        int[] arr = first == null ? new int[second.length] : new int[first.length + second.length];
        if (first != null) System.arraycopy(first, 0, arr, 0, first.length);
        System.arraycopy(second, 0, arr, arr.length - second.length, second.length);
        return arr;
    }

    /**
     * Applies the final inversion and resets the register. decodeBitmap also calls it once before
     * writing, to discard leftover state.
     */
    private static int takeCrc() {
        int crc = ~crcState;
        crcState = -1;
        return crc;
    }

    /**
     * Records a new value only when it differs or the second slot is not -1, and only then stamps
     * lastPressTime with frameTime.
     */
    public static void setTouch(int value) {
        if (value == touchPoint[0] && -1 == touchPoint[1]) {
        } else {
            lastPressTime = frameTime;
            touchPoint[0] = value;
            touchPoint[1] = -1;
        }
    }

    /**
     * Writes big-endian bytes at offset; an out-of-range offset makes arraycopy throw before
     * copying, and the catch leaves saveData as it was.
     */
    public static void writeIntToSave(int value, int offset) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new DataOutputStream(bout).writeInt(value);
            byte[] data = bout.toByteArray();
            System.arraycopy(data, 0, saveData, offset, Math.min(data.length, 4));
        } catch (Exception e) {
        }
    }

    /**
     * Scales sprite 24 so its width is 1.1 times the screen diagonal. For 240 by 320 the diagonal
     * is 400, so the width becomes 440. It turns once per 60000 ms in the negative direction and
     * is followed by the HUD.
     */
    public static void drawSpinningLogo(Graphics g) {
        Matrix matrix = new Matrix();
        float scale = integerSqrt(screenWidth * screenWidth + screenHeight * screenHeight) * 11.0f / 10.0f / getBitmapWidth(24);
        matrix.setTranslate((screenWidth - getBitmapWidth(24) * scale) / 2, (screenHeight - getBitmapHeight(24) * scale) / 2);
        matrix.preRotate(-((int) ((System.currentTimeMillis() * 360 / 60000) % 360)), getBitmapWidth(24) * scale / 2, getBitmapHeight(24) * scale / 2);
        // The pre-operations compose so the bitmap is scaled first, then rotated about its scaled
        // center, then translated to the screen center.
        matrix.preScale(scale, scale);
        g.canvas.drawBitmap(getBitmap(24).bitmap, matrix, g.paint);
        Hud.render(g);
    }

    public static void drawRotatingSprite(Graphics g, int id, int x, int y, int angleX) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(x - getBitmapWidth(id) / 2, y - getBitmapHeight(id) / 2);
        // One turn every 12000 ms multiplied by angleX, so 2 spins twice as fast and a negative
        // value reverses direction; the sprite stays centered on x, y.
        matrix.preRotate(-angleX * ((int) (System.currentTimeMillis() % 12000 * 360 / 12000)), getBitmapWidth(id) / 2, getBitmapHeight(id) / 2);
        g.canvas.drawBitmap(getBitmap(id).bitmap, matrix, g.paint);
    }

    /**
     * stop and release sit in separate try blocks so release still runs when stop throws.
     */
    private static void releasePlayer(SoundPlayer player) {
        if (player != null) {
            try {
                player.player.stop();
            } catch (Throwable e) {
            }
            try {
                player.player.release();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Big-endian read of 4 bytes; any failure returns 0.
     */
    public static int readIntFromSave(int offset) {
        int result = 0;
        try {
            result = new DataInputStream(new ByteArrayInputStream(saveData, offset, 4)).readInt();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Grows each side to the larger of the current and requested size and never shrinks: 240 by
     * 100 with a request of 200 by 150 becomes 240 by 150. The Graphics wrapper is recreated only
     * on growth, but the whole bitmap is cleared to one fixed color on every call.
     */
    public static void ensureBackBuffer(int w, int h) {
        if (backBitmap == null || w > backBitmap.bitmap.getWidth() || h > backBitmap.bitmap.getHeight()) {
            Image bmp = backBitmap = Image.createBlank(backBitmap == null ? w : Math.max(w, backBitmap.bitmap.getWidth()), backBitmap == null ? h : Math.max(h, backBitmap.bitmap.getHeight()));
            canvas = new Graphics(new Canvas(bmp.bitmap));
        }
        backBitmap.bitmap.eraseColor(16711935);
        bufferWidth = w;
        bufferHeight = h;
    }

    /**
     * Returns null before initGame has loaded strings or for an id out of range.
     */
    public static String getString(int id) {
        return id >= 0 && strings != null && id < strings.length ? strings[id] : null;
    }

    /**
     * A max of zero or less is returned unchanged, so randomInt(0) is 0 and randomInt(-3) is -3.
     */
    public static int randomInt(int max) {
        return max > 0 ? Math.abs(random.nextInt()) % max : max;
    }

    public static int getBitmapHeight(int id) {
        return getBitmap(id).bitmap.getHeight();
    }

    public static int getBitmapWidth(int id) {
        return getBitmap(id).bitmap.getWidth();
    }

    /**
     * Scans every slot for the id with a matching kind (kind -1 matches any) and notes the first
     * empty slot on the way. On a miss it decodes into that slot. The loop below evicts the
     * least-recently-used loaded slot while there is no free slot, the decode failed, or free
     * memory is under 50000 bytes. It stops when nothing is left to evict, so the result can be
     * null.
     */
    public static Image getBitmap(int id) {
        if (bitmapCache == null) {
            bitmapCache = new Image[150];
            bitmapCacheIds = new int[150];
            bitmapCacheLastUse = new int[150];
            bitmapCacheKinds = new int[150];
            bitmapCacheSize = 0;
        }
        int kind = paletteFor(id);
        int freeSlot = -1;
        for (int i = 0; i < 150; i++) {
            // frameTime serves as the use timestamp for eviction.
            if (bitmapCacheIds[i] == id && bitmapCache[i] != null && (kind < 0 || kind == bitmapCacheKinds[i])) {
                bitmapCacheLastUse[i] = frameTime;
                return bitmapCache[i];
            } else if (freeSlot < 0 && bitmapCache[i] == null) {
                freeSlot = i;
            }
        }
        if (freeSlot >= 0) {
            try {
                bitmapCache[freeSlot] = decodeBitmap(id);
            } catch (Throwable e) {
            }
        }
        // Evict least recently used entries until the bitmap loads and memory is sufficient
        for (int slot = 0; slot >= 0 && (freeSlot < 0 || bitmapCache[freeSlot] == null || Runtime.getRuntime().freeMemory() < 50000); ) {
            slot = -1;
            for (int i = 0; i < 150; i++) {
                // The slot being filled is never chosen as a victim.
                if (i == freeSlot || bitmapCache[i] == null) continue;
                // Keeps the smallest last-use time; on ties the lowest index wins.
                if (slot < 0 || bitmapCacheLastUse[slot] > bitmapCacheLastUse[i]) slot = i;
            }
            if (slot >= 0) {
                bitmapCache[slot] = null;
                if (freeSlot < 0) freeSlot = slot;
            }
            // Under low memory it requests a collection and yields so eviction can free space
            // before the next decode attempt.
            if (Runtime.getRuntime().freeMemory() < 50000) {
                System.gc();
                Thread.yield();
            }
            if (bitmapCache[freeSlot] == null) {
                try {
                    bitmapCache[freeSlot] = decodeBitmap(id);
                } catch (Throwable e) {
                }
            }
        }
        // Storing the kind keys tinted sprites by color as well as id; a copy with a stale tint
        // stays until evicted.
        bitmapCacheKinds[freeSlot] = kind;
        bitmapCacheIds[freeSlot] = id;
        bitmapCacheLastUse[freeSlot] = frameTime;
        return bitmapCache[freeSlot];
    }

    public void onUpdate() {
    }

    public void onTick(long now) {
    }

    public void onDraw(Graphics g) {
    }

    /**
     * Loads the strings asset for the language, then the last saved record, and creates the sound
     * queue. The asset holds a short count followed by that many UTF strings; a failure leaves
     * strings null or partly filled.
     */
    public static void initGame() {
        graphics = GameThread.clock;
        saveData = new byte[1040];
        try {
            langIndex = 0;
            String lang = Locale.getDefault().getLanguage();
            if (lang != null && lang.length() > 0) {
                // langIndex counts the spaces before the match: "fr" is found at index 6 with two
                // spaces before it, giving 2; an unlisted language stays 0.
                int idx = "en de fr it es".indexOf(lang);
                if (idx >= 0) {
                    while (idx > 0) {
                        if ("en de fr it es".charAt(idx) == ' ') langIndex++;
                        idx--;
                    }
                }
            }
            byte[] data = readAsset(Integer.toString(langIndex + 0));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) strings[i] = in.readUTF();
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.open("Millionaire_MCF", false);
            // The last record id is one less than getNextRecordId, the same record saveGame
            // overwrites.
            byte[] rec = store.getRecord(store.getNextRecordId() - 1);
            System.arraycopy(rec, 0, saveData, 0, Math.min(saveData.length, rec.length));
            store.save();
        } catch (Exception e) {
            // Any failure opening or reading the store writes these default bytes instead; byte 3
            // depends on whether the language index is 0.
            saveData[1] = 1;
            saveData[0] = 1;
            saveData[40] = -2;
            saveData[3] = (byte) (langIndex != 0 ? 2 : 0);
        }
        cachedSounds = new Vector();
    }

    /**
     * Keeps every bitmap but sets all last-use times to -1, so they become the first eviction
     * candidates; a later hit refreshes the time.
     */
    public static void clearBitmapCache() {
        if (bitmapCacheLastUse != null) {
            for (int i = 0; i < bitmapCacheLastUse.length; i++) bitmapCacheLastUse[i] = -1;
        }
    }

    public static byte[] loadResource(int id) {
        return readAsset(Integer.toString(id));
    }

    /**
     * Returns 1.4 times the font's text height, truncated; the font index is not clamped here.
     */
    public static int getFontHeight(int font) {
        return fonts[font].getTextHeight() * 14 / 10;
    }

    /**
     * Overwrites the last record when one exists, otherwise adds one; failures are silently
     * dropped.
     */
    public static void saveGame() {
        try {
            RecordStore store = RecordStore.open("Millionaire_MCF", true);
            if (store.getRecordCount() > 0) {
                store.setRecord(store.getNextRecordId() - 1, saveData, saveData.length);
            } else {
                store.addRecord(saveData, saveData.length);
            }
            store.save();
        } catch (Exception e) {
        }
    }

    protected static void initFonts() {
        fonts = new TextMetrics[3];
        int[] sizes = {11, 15, 19};
        // Widths up to 320 get the small set and widths of 800 or more the large set; others keep
        // 11, 15 and 19.
        if (screenWidth <= 320) sizes = new int[]{8, 11, 13};
        if (screenWidth >= 800) sizes = new int[]{20, 24, 28};
        for (int i = 0; i < 3; i++) fonts[i] = TextMetrics.create(sizes[i]);
    }

    /**
     * Entries are {id, tickCount at queue time, player}, and the player stays null until
     * loadSoundData fills it. A sound is not queued twice for the same tickCount, or while an
     * entry with the same id is pending or playing. Finished entries outside tickCount minus 30 to
     * tickCount are released and removed.
     */
    public static void queueSound(int soundId) {
        if (saveData[2] == 1) return;
        boolean shouldQueue = true;
        for (int i = 0; i < cachedSounds.size(); i++) {
            Object[] entry = (Object[]) cachedSounds.elementAt(i);
            int entryId = (Integer) entry[0];
            int entryQuestion = (Integer) entry[1];
            if (soundId == entryId && entryQuestion == tickCount) shouldQueue = false;
            // An entry is dropped when its question is more than 30 behind tickCount or ahead of
            // it. It is kept if isPendingOrPlaying is true, which holds for a null player or one
            // whose isPlaying is true.
            boolean tooOld = !((entryQuestion + 30 >= tickCount && entryQuestion <= tickCount) || isPendingOrPlaying((SoundPlayer) entry[2]));
            if (soundId == entryId && isPendingOrPlaying((SoundPlayer) entry[2])) shouldQueue = false;
            if (tooOld) {
                releasePlayer((SoundPlayer) entry[2]);
                cachedSounds.removeElementAt(i);
                i--;
            }
        }
        // Caps the queue at 10 entries; extra requests are dropped, not delayed.
        if (shouldQueue && cachedSounds.size() >= 10) shouldQueue = false;
        if (shouldQueue) cachedSounds.addElement(new Object[]{new Integer(soundId), new Integer(tickCount), null});
    }

    /**
     * Must follow queueSound for queued sounds to play. It creates and starts a player for each
     * entry still holding null and removes entries whose asset fails to load.
     */
    public static void loadSoundData() {
        for (int i = 0; i < cachedSounds.size(); i++) {
            Object[] entry = (Object[]) cachedSounds.elementAt(i);
            if (entry[2] == null) {
                SoundPlayer player = playSound((Integer) entry[0], false);
                if (player == null) {
                    cachedSounds.removeElementAt(i);
                    i--;
                } else {
                    entry[2] = player;
                }
            }
        }
    }

    public static void playMusic(int id) {
        if (saveData[2] == 1) return;
        // Restarts only for a different id or when no player exists, so repeated calls for the
        // current track leave it playing.
        if (musicId != id || musicPlayer == null) {
            if (musicPlayer != null) releasePlayer(musicPlayer);
            musicPlayer = playSound(id, true);
            musicId = id;
        }
    }

    public static void stopSounds() {
        try {
            if (musicPlayer != null) {
                releasePlayer(musicPlayer);
                musicPlayer = null;
                musicId = -1;
            }
            // Releases every queued player, including pending null ones, which releasePlayer
            // skips, then empties the queue.
            for (int i = 0; i < cachedSounds.size(); i++) releasePlayer((SoundPlayer) ((Object[]) cachedSounds.elementAt(i))[2]);
            cachedSounds.removeAllElements();
        } catch (Exception e) {
        }
    }

    public static String formatMoney(int amount) {
        String s = "" + amount;
        // Puts a space before each group of three digits from the right, so 1000000 becomes "1 000
        // 000". MillionaireGame.currency must be 0 to 3 to pick the prefix.
        for (int n = s.length() - 1 - (s.length() - 1) % 3; n > 0; n -= 3) {
            // n counts digits from the right end, so earlier spaces do not shift later insertion
            // points: "1234567" starts with n 6 to give "1 234567", then n 3 gives "1 234 567".
            s = s.substring(0, s.length() - n) + " " + s.substring(s.length() - n);
        }
        return new char[]{'£', '$', '€', '¥'}[MillionaireGame.currency] + s;
    }

    /**
     * Runs only while offsetX is below the HUD height. It draws a circle of radius half the HUD
     * height, centered on the buffer and shifted by offsetX, onto the back buffer's own canvas.
     * The fill is the buffer's pixels masked by a radial gradient through DST_IN.
     */
    public static void drawRadialGlow(int offsetX) {
        if (offsetX < Hud.getHeight()) {
            int radius = Hud.getHeight() / 2;
            int cx = bufferWidth / 2 + offsetX;
            int cy = bufferHeight / 2;
            Shader radial = new RadialGradient(cx, cy, radius, new int[]{-1, -1, 16777215}, null, Shader.TileMode.CLAMP);
            Shader bmp = new BitmapShader(backBitmap.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Shader clip = new ComposeShader(radial, bmp, PorterDuff.Mode.DST_IN);
            Paint paint = new Paint();
            paint.setShader(clip);
            canvas.canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public static void drawShine(int x) {
        if (x > 0) {
            int length = screenWidth / 5;
            // Maps the input to a position moving left as it grows: with width 240 and x 100,
            // 48000/533 is 90, so the band starts at 150, with length 48.
            x = screenWidth - (screenWidth * 2 * x) / 533;
            Shader linear = new LinearGradient(x, bufferHeight, x + length, bufferHeight + length / 2,
                    new int[]{16777215, -1, -1, 16777215}, null, Shader.TileMode.CLAMP);
            Shader bmp = new BitmapShader(backBitmap.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Shader clip = new ComposeShader(linear, bmp, PorterDuff.Mode.DST_IN);
            Paint paint = new Paint();
            paint.setShader(clip);
            canvas.canvas.drawRect(x, 0, x + length * 2 + bufferHeight / 2, bufferHeight, paint);
        }
    }

    // Loads a sprite; tinted sprites and packed palette data are rebuilt into a PNG stream first
    private static Image decodeBitmap(int spriteId) {
        byte[] png;
        // The packed format read here is: byte 0 bit depth, bytes 1 to 4 width and height, byte 5
        // entry count (0 means 256), then 4 bytes per entry in alpha, red, green, blue order
        // starting at offset 6, then image data to the end.
        if (paletteFor(spriteId) != -1) {
            try {
                if (spriteId >= 13 && spriteId < 16) {
                    png = readAsset(Integer.toString(spriteId));
                    int numEntries = png[5] == 0 ? 256 : (png[5] & 255);
                    int rt = (tintColor >> 16) & 255;
                    int gt = (tintColor >> 8) & 255;
                    int bt = tintColor & 255;
                    for (int i = 0; i < numEntries; i++) {
                        int idx = i * 4 + 6;
                        // Entries whose alpha byte or blue byte is zero keep their colors; every
                        // other entry gets the tint's RGB.
                        if (png[idx] == 0 || (png[idx + 3] & 255) <= 0) continue;
                        png[idx + 1] = (byte) rt;
                        png[idx + 2] = (byte) gt;
                        png[idx + 3] = (byte) bt;
                    }
                } else if (spriteId >= 146) {
                    png = readAsset(Integer.toString(spriteId));
                    int numEntries = png[5] == 0 ? 256 : (png[5] & 255);
                    // colorIndex must index paletteColors, so it must be 0 to 5.
                    int rt = (paletteColors[colorIndex] >> 16) & 255;
                    int gt = (paletteColors[colorIndex] >> 8) & 255;
                    int bt = paletteColors[colorIndex] & 255;
                    for (int i = 0; i < numEntries; i++) {
                        int idx = i * 4 + 6;
                        // Each entry's old green byte becomes its alpha, then its RGB becomes the
                        // palette color.
                        png[idx] = png[idx + 2];
                        png[idx + 1] = (byte) rt;
                        png[idx + 2] = (byte) gt;
                        png[idx + 3] = (byte) bt;
                    }
                } else {
                    png = readAsset(Integer.toString(spriteId));
                }
                // Data that already starts with the full signature is decoded as is; anything else
                // is treated as the packed format and rebuilt.
                int off = 0;
                while (off < png.length && off < pngSignature.length && png[off] == pngSignature[off]) off++;
                if (off < pngSignature.length) {
                    int bitDepth = png[0];
                    int width = ((png[1] & 255) << 8) + (png[2] & 255);
                    int height = ((png[3] & 255) << 8) + (png[4] & 255);
                    int paletteSize = png[5] == 0 ? 256 : (png[5] & 255);
                    int dataStart = paletteSize * 4 + 6;
                    // Holds (start, count) pairs; the single pair here covers the whole palette,
                    // so totalEntries equals paletteSize.
                    int[] ranges = new int[]{0, paletteSize};
                    int dataLen = png.length - dataStart;
                    int totalEntries = 0;
                    for (int i = 0; i != ranges.length; i += 2) totalEntries = totalEntries + ranges[i + 1];
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    takeCrc();
                    dout.write(pngSignature);
                    // 13 is the IHDR data length: two 4-byte ints plus five single bytes.
                    dout.writeInt(13);
                    dout.write(chunkIHDR);
                    updateCrcBytes(chunkIHDR);
                    dout.writeInt(width);
                    crcUpdateInt(width);
                    dout.writeInt(height);
                    crcUpdateInt(height);
                    dout.writeByte(bitDepth);
                    crcUpdateByte(bitDepth);
                    // Color type 3 is indexed color in the PNG standard; the three zeros that
                    // follow are compression, filter and interlace.
                    dout.writeByte(3);
                    crcUpdateByte(3);
                    dout.writeByte(0);
                    crcUpdateByte(0);
                    dout.writeByte(0);
                    crcUpdateByte(0);
                    dout.writeByte(0);
                    crcUpdateByte(0);
                    int crc = takeCrc();
                    dout.writeInt(crc);
                    // PLTE holds 3 bytes per entry; the tRNS chunk after it holds one alpha byte
                    // per entry.
                    dout.writeInt(totalEntries * 3);
                    dout.write(chunkPLTE);
                    updateCrcBytes(chunkPLTE);
                    for (int i = 0; i != ranges.length; i += 2) {
                        for (int j = ranges[i]; j != ranges[i] + ranges[i + 1]; j++) {
                            int r = png[j * 4 + 6 + 1] & 255;
                            int g = png[j * 4 + 6 + 2] & 255;
                            int b = png[j * 4 + 6 + 3] & 255;
                            dout.writeByte((byte) r);
                            crcUpdateByte((byte) r);
                            dout.writeByte((byte) g);
                            crcUpdateByte((byte) g);
                            dout.writeByte((byte) b);
                            crcUpdateByte((byte) b);
                        }
                    }
                    crc = takeCrc();
                    dout.writeInt(crc);
                    dout.writeInt(totalEntries);
                    dout.write(chunkTRNS);
                    updateCrcBytes(chunkTRNS);
                    for (int i = 0; i != ranges.length; i += 2) {
                        for (int j = ranges[i]; j != ranges[i] + ranges[i + 1]; j++) {
                            int a = png[j * 4 + 6] & 255;
                            dout.writeByte((byte) a);
                            crcUpdateByte((byte) a);
                        }
                    }
                    crc = takeCrc();
                    dout.writeInt(crc);
                    dout.writeInt(dataLen);
                    dout.write(chunkIDAT);
                    updateCrcBytes(chunkIDAT);
                    // The packed image data is copied unchanged as the IDAT payload, so it must
                    // already be in the form PNG expects.
                    dout.write(png, dataStart, dataLen);
                    updateCrcRange(png, dataStart, dataLen);
                    crc = takeCrc();
                    dout.writeInt(crc);
                    // IEND has no data, so its CRC covers only the type bytes.
                    dout.writeInt(0);
                    dout.write(chunkIEND);
                    updateCrcBytes(chunkIEND);
                    crc = takeCrc();
                    dout.writeInt(crc);
                    dout.close();
                    png = bout.toByteArray();
                }
            } catch (Exception e) {
                png = null;
            }
        } else {
            png = readAsset(Integer.toString(spriteId));
        }
        // An empty asset yields a null image rather than a decode attempt.
        return png.length == 0 ? null : Image.decode(png, png.length);
    }

    private static void crcUpdateByte(int b) {
        // Looks up the table by the low byte of the state XORed with the input, then XORs in the
        // state shifted right 8 with the top bits masked.
        crcState = crcTable[(crcState ^ (byte) b) & 0xff] ^ ((crcState >> 8) & 0xffffff);
    }

    private static void crcUpdateInt(int v) {
        // Feeds bytes high to low, matching the big-endian order of writeInt.
        crcUpdateByte((byte) (v >> 24));
        crcUpdateByte((byte) (v >> 16));
        crcUpdateByte((byte) (v >> 8));
        crcUpdateByte((byte) v);
    }

    // Integer square root by Newton iteration
    private static int integerSqrt(int value) {
        // The first loop raises bound by powers of 4 while result doubles, giving a starting guess
        // of at least the root. For 400 the guess is 32, then Newton steps give 22 and 20, and the
        // next delta is 0. The bound > 0 test stops the loop if the shift overflows.
        if (value <= 0) return 0;
        int bound = 1;
        int result = 1;
        while (bound < value && bound > 0) {
            bound <<= 2;
            result <<= 1;
        }
        int delta = 1;
        while (delta != 0) {
            delta = (value / result - result) / 2;
            result += delta;
        }
        // Integer Newton can settle one above the floor root. For example, 7 settles at 3 and is
        // corrected to 2.
        if (result * result > value) result--;
        return result;
    }
}
