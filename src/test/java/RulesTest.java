/*
 * Runs the game's own midlet, canvas and sprite classes inside an emulated phone and checks its
 * rules by what they visibly produce. Members are reached through Phone's get, set and call
 * helpers, which take a member name as a string. Each test builds a fresh Phone, usually advanced
 * to the main menu, and the @After hook quits it. The helpers entry, entries, level, spawn and
 * sprites build level tables of eight ints per entry, load level 0 with them, and read sprite
 * layers back as "index@x,y" text. The helpers pack, bytes and frame build resource packs in
 * memory that replace the cached resource.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside MicroEmulator. */
public class RulesTest {
    /**
     * Each test assigns this, and quit() closes it afterwards, even when an assertion has failed.
     */
    Phone phone;

    @After
    public void quit() {
        // A test that failed before its phone was built leaves this null, so there is nothing to
        // quit.
        if (phone != null)
            phone.quit();
    }

    Object midlet() {
        return phone.midlet;
    }

    /**
     * Static members of the midlet are reached through its class and instance members through
     * midlet(), so the two helpers are not interchangeable.
     */
    Class<?> midletClass() {
        return phone.midlet.getClass();
    }

    @Test
    public void anUnknownLocaleFallsBackToTheLastTable() {
        Locale locale = Locale.getDefault();
        // The game starts under German. Switching to French and emptying strings then makes
        // getText look up entry 31 again under a locale that the expected English text shows has
        // no table of its own.
        Locale.setDefault(Locale.GERMANY);
        try {
            phone = new Phone().toMenu();
            Locale.setDefault(Locale.FRENCH);
            Phone.set(midlet(), "strings", new String[0]);
            assertEquals("Start game", Phone.call(midlet(), "getText", 31));
        } finally {
            // The default locale is global to the JVM, so it is restored even if the assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void resourcePackLookupImageFallbackAndSettingsTable() throws Exception {
        // The temporary directory becomes an extra application classpath, so a loose file can be
        // found outside the resource pack.
        File files = Files.createTempDirectory("sniper").toFile();
        // Id 0x7F is absent from the pack, and loadImage is expected to fall back to this file.
        // The 3-pixel width checked below proves the file was the one loaded.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", new File(files, "_7F.png"));
        phone = new Phone("--appclasspath", files.getPath()).toMenu();
        byte[] heart = (byte[])Phone.call(midletClass(), "loadResourceBytes", 21);
        // Bytes 1 to 3 of every PNG signature spell "PNG", so this shows resource 21 is an intact
        // PNG.
        assertEquals("PNG", new String(heart, 1, 3));
        assertEquals(1, Phone.call(midlet(), "getResourceValue"));
        assertNull(Phone.call(midletClass(), "loadResourceBytes", 99));
        assertNull("neither in the pack nor a file", Phone.call(midlet(), "loadImage", 99));
        Image file = (Image)Phone.call(midlet(), "loadImage", 0x7F);
        assertEquals(3, file.getWidth());
        // Four settings lookups: two keys with negative values, one with a positive value, and one
        // missing key, which gives -1.
        assertEquals(-6, Phone.call(midlet(), "findValue", 5000));
        assertEquals(-7, Phone.call(midlet(), "findValue", 5001));
        assertEquals(5, Phone.call(midlet(), "findValue", 10));
        assertEquals(-1, Phone.call(midlet(), "findValue", 4242));

        // Once caching is on and an owner is set, the whole pack is held in cachedResource.
        // Lookups must then return the same bytes as the uncached path above, and a missing id
        // must still give null.
        Phone.call(midletClass(), "setCacheEnabled", true);
        Phone.call(midletClass(), "setResourceOwner", midlet(), "/res.raw");
        assertNotNull("the whole pack read through String.class", Phone.get(midletClass(), "cachedResource"));
        assertArrayEquals(heart, (byte[])Phone.call(midletClass(), "loadResourceBytes", 21));
        assertNull(Phone.call(midletClass(), "loadResourceBytes", 99));
    }

    @Test
    public void recordStoresAreEncryptedAndResetOnAnotherPhone() throws Exception {
        phone = new Phone().toMenu();
        ((byte[])Phone.get(midlet(), "levelFlags"))[3] = 1;
        Phone.call(midlet(), "saveProfile");
        Phone.call(midlet(), "insertScore", 50, "XAVER");
        Phone.call(midlet(), "saveProgress");
        // The newest record is the latest save, and its ID is one below the next ID the store will
        // assign.
        RecordStore store = RecordStore.openRecordStore("RSF6", false);
        byte[] raw = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("empty owner name, xor 'K' ^ 0", 'K', raw[0]);
        assertEquals('E' ^ 1, raw[1]);

        ((byte[])Phone.get(midlet(), "levelFlags"))[3] = 0;
        // The flag is cleared in memory first, so only a successful read from storage can bring it
        // back, along with the single score.
        Phone.call(midlet(), "loadData");
        assertEquals(1, ((byte[])Phone.get(midlet(), "levelFlags"))[3]);
        assertEquals(1, Phone.get(midlet(), "entryCount"));

        // The device identity is changed between save and load, and the zero checks below expect
        // loadData to drop progress and scores rather than reuse them. The finally block clears
        // the property for later tests.
        System.setProperty("com.siemens.IMEI", "350000000000001");
        try {
            Phone.call(midlet(), "saveProfile");
            System.setProperty("com.siemens.IMEI", "350000000000002");
            Phone.call(midlet(), "loadData");
        } finally {
            System.clearProperty("com.siemens.IMEI");
        }
        assertEquals(0, ((byte[])Phone.get(midlet(), "levelFlags"))[3]);
        assertEquals(0, Phone.get(midlet(), "entryCount"));
    }

    @Test
    public void anExpiredTrialShowsTheErrorFormAndQuits() throws IOException {
        phone = new Phone().toMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This trial start lies 31 days in the past, at 86400000 ms per day. Restarting makes
        // startup read the TS record.
        out.writeLong(System.currentTimeMillis() - 31 * 86400000L);
        out.writeLong(0);
        Phone.call(midlet(), "saveRecord", "TS", bytes.toByteArray());
        phone.quit();
        // Quitting and starting again reruns the midlet's startup, which is where the stored trial
        // record is read.
        phone.start();
        phone.waitFor("error form", () -> phone.current() instanceof Form);
        assertEquals("The trial period has expired.", ((StringItem)((Form)phone.current()).get(0)).getText());
        // quitCommand closes the midlet, so no displayable is left current.
        phone.command("quitCommand");
        assertNull("closed", phone.current());
    }

    @Test
    public void aScreenOfAnotherSizeShowsTheErrorForm() {
        // Every other test runs on the default screen. A resizable 200 by 300 device is expected
        // to stop startup at the error form.
        phone = new Phone("--resizableDevice", "200", "300");
        phone.waitFor("error form", () -> phone.current() instanceof Form);
        assertEquals("This screen size is not supported. The game cannot start.",
            ((StringItem)((Form)phone.current()).get(0)).getText());
    }

    @Test
    public void insertScoreKeepsTheBestFiveInOrder() {
        phone = new Phone().toMenu();
        // Traced: 50, 80, 50, 10 and 90 fill five slots as 90 80 50 50 10. Then 60 enters and
        // pushes 10 out, and 5 is below the lowest 50, so it returns false. The tied 50s stay in
        // insertion order, P0 before P2.
        int[] scores = { 50, 80, 50, 10, 90, 60 };
        for (int i = 0; i < scores.length; i++)
            assertEquals(true, Phone.call(midlet(), "insertScore", scores[i], "P" + i));
        assertEquals(false, Phone.call(midlet(), "insertScore", 5, "LOW"));
        String[] names = (String[])Phone.get(midlet(), "entryNames");
        int[] kept = (int[])Phone.get(midlet(), "entryScores");
        assertEquals(5, Phone.get(midlet(), "entryCount"));
        assertArrayEquals(new int[] { 90, 80, 60, 50, 50 }, kept);
        assertArrayEquals(new String[] { "P4", "P1", "P5", "P0", "P2" }, names);
    }

    @Test
    public void aShortNameWarnsAndCancelStoresNothing() throws Exception {
        phone = new Phone().toMenu();
        Object[] result = new Object[1];
        // finishLevel waits on the name box, so it runs on its own thread, and result[0] carries
        // its return value back.
        Thread game = new Thread(() -> result[0] = Phone.call(midlet(), "finishLevel", 500));
        game.start();
        phone.waitFor("name box", () -> phone.current() instanceof TextBox);
        TextBox box = (TextBox)phone.current();
        box.setString("AB");
        // startCommand with a two-letter name brings up the warning instead of storing the score.
        phone.display().commandAction((Command)Phone.get(midlet(), "startCommand"), box);
        phone.waitFor("warning", () -> phone.current() instanceof Alert);
        assertEquals("The name needs at least 3 characters.", ((Alert)phone.current()).getString());
        phone.display().commandAction((Command)Phone.get(midlet(), "cancelCommand"), box);
        // The join is bounded at 5 seconds, so a finishLevel that never returns fails the
        // assertions instead of hanging the run.
        game.join(5000);
        assertEquals(false, result[0]);
        assertEquals(0, Phone.get(midlet(), "entryCount"));
    }

    /** An entry: type, effect, entries at its end, hit entry, lifetime, hittable, speeds and layer. */
    static int[] entry(int type, int effect, int next1, int next2, int hit, int life, boolean hittable,
            int speedX, int speedY, int layer) {
        // Types 64 and 77 get two frames. The last int packs the flags: bit 3 is hittable, bits
        // 4-7 hold speedX+8, bits 8-11 speedY+8, bits 12-15 the frame count, bit 16 is always set,
        // and bits 28 up hold the layer. Speeds therefore range from -8 to 7; for example, speedX
        // 2 and speedY -1 store 10 and 7. Effects keep only their low 16 bits, so -300 is stored
        // as 65236.
        int frames = type == 64 || type == 77 ? 2 : 1;
        return new int[] { type, 0, effect & 0xFFFF, next1, next2, hit, life,
            (hittable ? 8 : 0) | (speedX + 8) << 4 | (speedY + 8) << 8 | frames << 12 | 1 << 16 | layer << 28 };
    }

    static int[] entries(int[]... entries) {
        // Entries are laid end to end eight ints apart, so an entry's position in the argument
        // list is its index in the level table.
        int[] all = new int[entries.length * 8];
        for (int i = 0; i < entries.length; i++)
            System.arraycopy(entries[i], 0, all, i * 8, 8);
        return all;
    }

    /** Level 0 loaded at the main menu (no game thread runs), with these entries and sheets for their types. */
    void level(int[] entries, int... types) {
        // startLevel runs at the menu, so no game thread moves sprites between calls. Sheets are
        // loaded only for the listed types, and mode is reset to 0, the value the tests treat as
        // neither won nor failed.
        phone = new Phone().toMenu();
        Object canvas = phone.canvas();
        Phone.call(canvas, "startLevel", 0);
        Object[] tiles = (Object[])Phone.get(canvas, "tiles");
        for (int type : types)
            tiles[type] = Phone.call(phone.type("SpriteSheet"), "load", midlet(), type);
        Phone.set(phone.game(), "entries", entries);
        Phone.set(phone.game(), "mode", 0);
    }

    Object spawn(int x, int y, int entry) {
        // The assertions run straight after spawn, so building a sprite applies its entry's effect
        // at once.
        return phone.make("Sprite", phone.canvas(), x, y, entry);
    }

    Vector<?> layer(int layer) {
        // Sprite keeps one static list per layer, shared by every sprite on the canvas.
        return ((Vector[])Phone.get(phone.type("Sprite"), "layers"))[layer];
    }

    String sprites(int layer) {
        StringBuilder text = new StringBuilder();
        // Sprites are listed in the layer's own list order, joined by spaces, and an empty layer
        // gives "".
        for (Object sprite : layer(layer))
            text.append(Phone.get(sprite, "dataIndex")).append('@').append(Phone.get(sprite, "x")).append(',')
                .append(Phone.get(sprite, "y")).append(' ');
        return text.toString().trim();
    }

    @Test
    public void effectsScoreByDifficultyAndWinOrFailAtTheirLimits() {
        level(entries(entry(60, 100, -1, -1, -1, -1, false, 0, 0, 6), entry(60, -300, -1, -1, -1, -1, false, 0, 0, 6),
            entry(60, 10060, -1, -1, -1, -1, false, 0, 0, 6), entry(60, -10040, -1, -1, -1, -1, false, 0, 0, 6)));
        Class<?> game = phone.game();
        // Effect 100 scores 150 at difficulty 2 and 50 at difficulty 0, giving 150 then 200. The
        // two -300 effects would take it below zero, but it stops at 0.
        Phone.set(game, "difficulty", 2);
        spawn(0, 0, 0);
        assertEquals(150, phone.gameInt("score"));
        Phone.set(game, "difficulty", 0);
        spawn(0, 0, 0);
        assertEquals(200, phone.gameInt("score"));
        spawn(0, 0, 1);
        spawn(0, 0, 1);
        assertEquals("never below 0", 0, phone.gameInt("score"));
        assertTrue((Boolean)Phone.get(game, "scoreDirty"));

        // Effect 10060 adds 60 progress. One leaves the game running, and the second, at 120,
        // wins.
        spawn(0, 0, 2);
        assertEquals(0, phone.mode());
        spawn(0, 0, 2);
        assertEquals("progress 120: won", 2, phone.mode());

        Phone.set(game, "mode", 0);
        // Effect -10040 deals 40 damage. On difficulty 0, four make 160; on difficulty 1, two make
        // 80 and the third makes 120.
        for (int i = 0; i < 4; i++)
            spawn(0, 0, 3);
        assertEquals("damage 160 is below 200 on easy", 0, phone.mode());
        spawn(0, 0, 3);
        assertEquals(3, phone.mode());
        Phone.set(game, "mode", 0);
        // Mode and damage are reset so the second difficulty counts from zero.
        Phone.set(game, "damage", 0);
        Phone.set(game, "difficulty", 1);
        spawn(0, 0, 3);
        spawn(0, 0, 3);
        assertEquals(0, phone.mode());
        spawn(0, 0, 3);
        assertEquals("damage 120 reaches 100 on normal", 3, phone.mode());
    }

    @Test
    public void winFailAndTheAlarmThatClearsType109() {
        level(entries(entry(60, 9999, -1, -1, -1, -1, false, 0, 0, 6), entry(60, -9999, -1, -1, -1, -1, false, 0, 0, 6),
            entry(109, 0, -1, -1, 3, -1, true, 0, 0, 3), entry(65, 10, -1, -1, -1, 600, false, 0, 0, 3),
            entry(60, 7777, -1, -1, -1, 300, false, 0, 0, 6), entry(64, 0, -1, -1, 3, -1, true, 0, 0, 3),
            entry(109, 0, -1, -1, -1, -1, true, 0, 0, 3)), 109);
        // Effects 9999 and -9999 win and fail outright, with no progress or damage built up.
        spawn(0, 0, 0);
        assertEquals(2, phone.mode());
        Phone.set(phone.game(), "mode", 0);
        spawn(0, 0, 1);
        assertEquals(3, phone.mode());
        Phone.set(phone.game(), "mode", 0);

        spawn(100, 120, 2);
        spawn(300, 220, 5);
        spawn(200, 150, 2);
        // Score is zeroed so only what the alarm sets off is counted.
        Phone.set(phone.game(), "score", 0);
        // Entry 4's effect 7777 is the alarm. Each type-109 sprite becomes its hit entry 3, whose
        // effect 10 scores once per sprite, 20 for two. The type-64 sprite from entry 5 is left
        // alone.
        spawn(0, 0, 4);
        assertEquals("3@100,120 3@200,150 5@300,220", sprites(3));
        assertEquals(20, phone.gameInt("score"));

        layer(3).clear();
        // Entry 6 is type 109 with hit entry -1, so the alarm removes these sprites outright.
        spawn(100, 120, 6);
        spawn(200, 150, 6);
        spawn(0, 0, 4);
        assertEquals("side by side, with no entry to follow", "", sprites(3));
    }

    @Test
    public void spritesMoveEndIntoTheirNextEntriesAndAreHit() {
        level(entries(entry(60, 0, -1, -1, -1, 300, false, 0, 0, 6), entry(60, 0, 2, 3, -1, 1000, false, 2, -1, 4),
            entry(65, 0, -1, -1, -1, -1, false, 0, 0, 4), entry(64, 0, -1, -1, -1, -1, false, 0, 0, 4),
            entry(64, 0, -1, -1, 5, -1, true, 0, 0, 3), entry(65, 0, -1, -1, -1, -1, false, 0, 0, 3),
            entry(77, 0, -1, -1, -1, 600, false, 0, 0, 2), entry(64, 0, -1, -1, 5, -1, false, 0, 0, 3)), 77);
        Class<?> sprite = phone.type("Sprite");
        Object canvas = phone.canvas();
        spawn(100, 100, 1);
        // elapsed is the game clock that update reads. It is set directly because no game thread
        // runs.
        Phone.set(phone.game(), "elapsed", 500);
        Phone.call(sprite, "update", canvas);
        // Speed 2,-1 over 500 ms moved the sprite from 100,100 to 110,95, that is 10 pixels per
        // speed unit per second.
        assertEquals("1@110,95", sprites(4));
        Phone.set(phone.game(), "elapsed", 1000);
        Phone.call(sprite, "update", canvas);
        // At 1000 ms the lifetime ends, and the sprite gives way to its next entries 2 and 3 at
        // its last position.
        assertEquals("3@110,95 2@110,95", sprites(4));

        spawn(100, 100, 7);
        spawn(100, 100, 4);
        // Both sprites sit at 100,100 on layer 3. Only entry 4 is hittable, and only the second
        // point reaches it.
        assertEquals(false, Phone.call(sprite, "handleHit", canvas, 3, 99, 110));
        assertEquals(true, Phone.call(sprite, "handleHit", canvas, 3, 105, 110));
        assertEquals("not hittable: stays", "5@100,100 7@100,100", sprites(3));
        // The hit turned entry 4 into 5, which is not hittable, so the same point now hits
        // nothing.
        assertEquals(false, Phone.call(sprite, "handleHit", canvas, 3, 105, 110));

        layer(3).clear();
        spawn(200, 200, 4);
        // Entry 6 is a type-77 blast on layer 2, below the target on layer 3. Spawning it resolves
        // the hit at once, with no update call.
        spawn(195, 195, 6);
        assertEquals("the blast hits the target above it", "5@200,200", sprites(3));
        assertEquals("and puts a shot there", "0@202,202", sprites(6));
    }

    @Test
    public void reloadingTakesTwoSecondsAndStopsFire() {
        phone = JobsTest.playing();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("a full gun is not reloaded", 7, phone.gameInt("ammo"));
        phone.fire();
        phone.waitFor("shot", () -> phone.gameInt("ammo") == 6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("reloading", () -> phone.gameInt("ammo") == -1);
        int start = phone.gameInt("lastShot");
        phone.waitFor("gun would be ready", () -> phone.gameInt("elapsed") > start + 600);
        phone.press('5');
        assertEquals("no shot while reloading", start, phone.gameInt("lastShot"));
        phone.waitFor("reloaded", () -> phone.gameInt("ammo") == 7);
        assertTrue(phone.gameInt("elapsed") >= start + 2000);
    }

    static byte[] pack(Object... items) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // The pack starts with a count byte. Each item then gets a 10-byte table record: its id,
        // the constant byte 3, its data offset and its length. After the table come the data
        // blocks in order, with offsets counted from the end of the table. For example, items of
        // 10 and 4 bytes get offsets 0 and 10.
        out.writeByte(items.length / 2);
        int offset = 0;
        for (int i = 0; i < items.length; i += 2) {
            out.writeByte((Integer)items[i]);
            out.writeByte(3);
            out.writeInt(offset);
            out.writeInt(((byte[])items[i + 1]).length);
            offset += ((byte[])items[i + 1]).length;
        }
        for (int i = 1; i < items.length; i += 2)
            out.write((byte[])items[i]);
        return body.toByteArray();
    }

    /**
     * The writer may throw IOException, which a plain Consumer lambda could not.
     */
    interface Writer { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static void frame(DataOutputStream out, int tile, int dx, int dy, int duration, boolean flipX) throws IOException {
        // Each frame takes 10 bytes: tile, dx, dy and duration as shorts, then flipX and a second
        // flag that is always false here.
        out.writeShort(tile);
        out.writeShort(dx);
        out.writeShort(dy);
        out.writeShort(duration);
        out.writeBoolean(flipX);
        out.writeBoolean(false);
    }

    @Test
    public void spriteSheetFormatsAndTheMapLoadAnimateAndDraw() throws IOException {
        phone = new Phone().toMenu();
        Object canvas = phone.canvas();
        Phone.call(canvas, "startLevel", 0);
        // The canvas is given its full 176 by 220 bounds and a fresh pixel buffer, so the draws
        // below can be read back from pixels.
        Phone.call(canvas, "setBounds", 0, 0, 176, 220);
        short[] pixels = new short[176 * 220];
        Phone.set(canvas, "pixels", pixels);
        // A 2 by 1 map. Cell 0 is empty, and index 24 on row 0 is expected to be painted by cell
        // 1.
        Phone.call(canvas, "drawMap", 0, 0, new byte[] { 0, 1 }, 2, 1);
        assertEquals("an empty cell is left as it was", 0, pixels[0]);
        assertNotEquals(0, pixels[24]);

        byte[] heart = (byte[])Phone.call(midletClass(), "loadResourceBytes", 21);
        byte[] extended = bytes(out -> {
            out.writeInt(0x21524110);
            out.writeShort(4096);
            out.writeBoolean(true);
            out.writeBoolean(false);
            out.writeShort(2);
            out.write(new byte[] { 4, 2, 2 });
            out.writeShort(0);
            out.writeShort(0xF123);
            out.write(new byte[] { 0x10, 0x11, 0x01, 0x00 });
            out.write(new byte[] { 3, 1, 17 });
            for (int i = 0; i < 17; i++)
                out.writeShort(0xF000 + i);
            out.write(new byte[] { 1, 2, 16 });
            out.write(new byte[] { 1, 1, 2 });
            frame(out, 0, 1, 2, 100, false);
            frame(out, 1, 0, 0, 50, true);
        });
        byte[] packed = bytes(out -> {
            out.writeInt(21 << 24 | 4 << 16 | 8 << 8 | 1);
            out.write(new byte[] { 0, 2, 1, 0, 100, 0, 0, 100 });
        });
        byte[] images = bytes(out -> {
            out.writeInt(0x21524110);
            out.writeShort(4096);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.write(new byte[] { 1, 21, 4, 4, 1, 0, 1, 0, 3 });
            out.write(new byte[] { 0, 0, 0, 0, 0, 100, 0, 1 });
        });
        // The pack replaces the whole cached resource, so the PNG from id 21 is packed again
        // alongside sheets 1 to 3.
        Phone.set(midletClass(), "cachedResource", pack(1, extended, 2, packed, 3, images, 21, heart));
        Class<?> type = phone.type("SpriteSheet");

        Object sheet = Phone.call(type, "load", midlet(), 1);
        assertEquals(4, Phone.call(sheet, "getWidth"));
        assertEquals(2, Phone.call(sheet, "getHeight"));
        assertArrayEquals(new boolean[] { true, false }, (boolean[])Phone.get(sheet, "smallPalette"));
        short[] small = ((short[][])Phone.get(sheet, "palettes"))[0];
        assertEquals("colour 1 also under its high nibble", (short)0xF123, small[1 << 4]);
        Phone.call(sheet, "draw", canvas, null, 10, 10, false, 0, 0, 176, 220);
        // Frame 0 has dx 1 and dy 2, so drawing at 10,10 puts its first row on y 12 from x 11.
        assertArrayEquals("row 1 0 1 1 at the frame's offset", new short[] { 0, (short)0xF123, 0, (short)0xF123, (short)0xF123, 0 },
            java.util.Arrays.copyOfRange(pixels, 12 * 176 + 10, 12 * 176 + 16));
        Phone.set(sheet, "scale", 512);
        // The canvas now covers only rows 55 to 109, so absolute y 64 (60 plus dy 2 doubled) is
        // row 9 of strip. Likewise x 12 is 10 plus dx 1 doubled.
        Phone.call(canvas, "setBounds", 0, 55, 176, 55);
        short[] strip = new short[176 * 55];
        Phone.set(canvas, "pixels", strip);
        Phone.call(sheet, "draw", canvas, null, 10, 60, false, 0, 0, 176, 220);
        short c = (short)0xF123;
        assertArrayEquals("twice the size, in the strip that starts at row 55", new short[] { c, c, 0, 0, c, c, c, c },
            java.util.Arrays.copyOfRange(strip, 9 * 176 + 12, 9 * 176 + 20));
        Phone.set(sheet, "scale", 256);
        Phone.call(canvas, "setBounds", 0, 0, 176, 220);
        Phone.set(canvas, "pixels", pixels);
        // Frame 0 lasts 100 ms, so advancing 100 moves to frame 1 (tile 1, flipped), which is 3
        // wide.
        Phone.call(sheet, "advance", 100L);
        assertEquals(3, Phone.call(sheet, "getWidth"));
        Phone.call(sheet, "draw", canvas, null, 20, 20, false, 0, 0, 176, 220);
        assertArrayEquals("17 colours, a byte a pixel, flipped", new short[] { (short)0xF010, (short)0xF002, (short)0xF001 },
            java.util.Arrays.copyOfRange(pixels, 20 * 176 + 20, 20 * 176 + 23));
        // Frame 1 lasts 50 ms, so 50 more ends it and the sheet returns to frame 0.
        Phone.call(sheet, "advance", 50L);
        assertEquals("the animation loops", 4, Phone.call(sheet, "getWidth"));

        sheet = Phone.call(type, "load", midlet(), 2);
        assertEquals(8, ((Image[])Phone.get(sheet, "images"))[0].getWidth());
        assertEquals(2, ((int[])Phone.get(sheet, "columns"))[0]);
        Image screen = Image.createImage(176, 220);
        Graphics graphics = screen.getGraphics();
        // Sheet 2 draws through Graphics instead of the pixel buffer. The two draws at different
        // places must both land, which is checked at one pixel inside each.
        Phone.call(sheet, "draw", canvas, graphics, 10, 10, true, 10, 10, 4, 8);
        Phone.call(sheet, "draw", canvas, graphics, 40, 40, true, 40, 40, 4, 8);
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 1, 11, 11, 1, 1);
        screen.getRGB(rgb, 1, 1, 41, 41, 1, 1);
        assertArrayEquals("the second sprite is drawn too", new int[] { 0xFFC02020, 0xFFC02020 }, rgb);
        // play(0) starts at tile 1, and after 100 ms reaches tile 0, its last frame.
        Phone.call(sheet, "play", 0);
        assertEquals(1, Phone.get(sheet, "currentTile"));
        Phone.call(sheet, "advance", 100L);
        assertEquals(0, Phone.get(sheet, "currentTile"));
        Phone.call(sheet, "advance", 100L);
        assertEquals("no loop: stays at the last frame", 0, Phone.get(sheet, "currentTile"));

        sheet = Phone.call(type, "load", midlet(), 3);
        assertEquals(4, Phone.call(sheet, "getHeight"));
        assertEquals(3, Phone.get(sheet, "currentTile"));
        // Id 4 is not in the pack, so load gives null instead of failing.
        assertNull("no such sheet", Phone.call(type, "load", midlet(), 4));
    }

    @Test
    public void canvasTextsMapToTheFontAndWrapAtBreakPoints() {
        phone = new Phone().toMenu();
        Object canvas = phone.canvas();
        ((String[])Phone.get(midlet(), "strings"))[204] = "Z\u00fcrich, 1-2. Go!";
        // Lower case becomes upper case. Comma, dash, period and exclamation become ; < = and :,
        // while space and ü both become @.
        assertEquals("Z@RICH;@1<2=@GO:", Phone.call(canvas, "getLocalizedString", 204));

        // Width 70 and height 26. The lines break after @, after / and after <, each kept at the
        // end of its line. The height holds two visible lines even when three are wrapped.
        Phone.call(canvas, "wrapText", "AAAA@BBBB@CCCC", 70, 26);
        String[] lines = (String[])Phone.get(phone.game(), "lines");
        assertEquals("AAAA@BBBB@|CCCC", lines[0] + "|" + lines[1]);
        assertEquals(2, phone.gameInt("visibleLines"));
        Phone.call(canvas, "wrapText", "AB/CD/EF", 70, 26);
        lines = (String[])Phone.get(phone.game(), "lines");
        assertEquals("AB/|CD/|EF", lines[0] + "|" + lines[1] + "|" + lines[2]);
        assertEquals(3, phone.gameInt("lineCount"));
        assertEquals("as many as the height holds", 2, phone.gameInt("visibleLines"));
        Phone.call(canvas, "wrapText", "AAAA<BBBBBBB", 70, 26);
        lines = (String[])Phone.get(phone.game(), "lines");
        assertEquals("AAAA<|BBBBBBB", lines[0] + "|" + lines[1]);
    }
}
