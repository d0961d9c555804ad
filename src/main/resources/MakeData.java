import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder it is given (run from the
 * project folder: java src/main/resources/MakeData.java src/main/resources).
 *
 * sr.ini    string table, locales de and en (English last, the fallback)
 * res.raw   resource pack: settings table 255, images, sounds, sprite sheets
 * res1.raw  level pack with levels 0-4 (records 32-36)
 * res2.raw  level pack with level 5, the ending (record 37)
 * _12.til, _14.til  map tile sets
 *
 * The art is a blank placeholder: flat-coloured images and sprites, one
 * colour per sprite type and per map tile; the sounds are short silent WAVs.
 */
public class MakeData {
    static final String[][] TEXTS = {
        // key, English, German
        { "0", "Resume game", "Spiel fortsetzen" },
        { "1", "High scores", "Bestenliste" },
        { "2", "Help", "Hilfe" },
        { "4", "Music", "Musik" },
        { "6", "Sound", "Ger\u00e4usche" },
        { "8", "Vibrate", "Vibration" },
        { "9", "Exit", "Beenden" },
        { "10", "About", "\u00dcber" },
        { "12", "Back", "Zur\u00fcck" },
        { "14", "Error", "Fehler" },
        { "15", "This screen size is not supported.", "Diese Bildschirmgr\u00f6\u00dfe wird nicht unterst\u00fctzt." },
        { "17", "The game cannot start.", "Das Spiel kann nicht starten." },
        { "18", "Your name", "Dein Name" },
        { "19", "Settings", "Einstellungen" },
        { "21", "OK", "OK" },
        { "22", "Cancel", "Abbrechen" },
        { "23", "The name needs at least 3 characters.", "Der Name braucht mindestens 3 Zeichen." },
        { "26", "The game data could not be saved.", "Die Spieldaten konnten nicht gespeichert werden." },
        { "31", "Start game", "Spiel starten" },
        { "35", "Main menu", "Hauptmen\u00fc" },
        { "98", "30", "30" },
        { "99", "The trial period has expired.", "Die Testzeit ist abgelaufen." },
        { "200", "Move the scope with the arrow keys or 1-9, fire with 5 or select, reload with 0 or the right soft key. "
            + "Hit the targets before the time runs out. The left soft key pauses the game.",
            "Bewege das Zielfernrohr mit den Pfeiltasten oder 1-9, schiesse mit 5 oder der Auswahltaste, lade mit 0 oder "
            + "der rechten Softtaste nach. Triff die Ziele, bevor die Zeit abgelaufen ist. Die linke Softtaste pausiert das Spiel." },
        { "201", "Level complete!", "Level geschafft!" },
        { "202", "Mission failed", "Mission gescheitert" },
        { "203", "Score: ", "Punkte: " },
        { "204", "Level ", "Level " },
        { "205", "Easy", "Leicht" },
        { "206", "Normal", "Normal" },
        { "207", "Hard", "Schwer" },
        { "208", "Continue", "Weiter" },
        { "209", "New game", "Neues Spiel" },
        { "210", "Select level", "Level waehlen" },
        { "211", "Level ", "Level " },
        { "212", "Difficulty: ", "Schwierigkeit: " },
        { "220", "Training camp./ /Targets pop up in front of your scope. Hit three of them before the time runs out./ /"
            + "Keys:/2 4 6 8 - move the scope/1 3 7 9 - move it diagonally/Arrows - move the scope/5 or select - fire/"
            + "0 or right soft key - reload/Left soft key - pause/ /Hold a key and the scope speeds up. Keep still and "
            + "your aim steadies./ /Your seven bullets are shown as hearts. Reloading takes two seconds./ /"
            + "2 and 8 scroll this text. Press fire to start.",
            "Ausbildungslager./ /Vor deinem Zielfernrohr tauchen Ziele auf. Triff drei davon, bevor die Zeit ablaeuft./ /"
            + "Tasten:/2 4 6 8 - Zielfernrohr bewegen/1 3 7 9 - schraeg bewegen/Pfeile - Zielfernrohr bewegen/"
            + "5 oder Auswahl - schiessen/0 oder rechte Softtaste - nachladen/Linke Softtaste - Pause/ /"
            + "Halte eine Taste und das Zielfernrohr wird schneller. Halte still und dein Ziel wird ruhig./ /"
            + "Deine sieben Kugeln sind Herzen. Nachladen dauert zwei Sekunden./ /"
            + "2 und 8 rollen diesen Text. Feuer startet." },
        { "221", "Snipers./Enemy snipers hide on the roofs. Hit them before they fire at you.",
            "Scharfschuetzen./Feindliche Schuetzen liegen auf den Daechern. Triff sie, bevor sie schiessen." },
        { "222", "The camp./Hit the alarm box and the guards give up. Do not hit the hostage!",
            "Das Lager./Triff den Alarmkasten und die Wachen geben auf. Triff nicht die Geisel!" },
        { "223", "The depot./Hit the barrels and the blast takes out the soldiers behind them.",
            "Das Depot./Triff die Faesser und die Explosion trifft die Soldaten dahinter." },
        { "224", "The commander./He crosses the square once. Hit him, and mind the snipers.",
            "Der Kommandant./Er ueberquert einmal den Platz. Triff ihn und achte auf die Schuetzen." },
        { "225", "Mission accomplished./The war is over. Thank you for playing!",
            "Mission erfuellt./Der Krieg ist vorbei. Danke fuers Spielen!" },
    };

    // sprite types: type, frame width, frame height, frames, ARGB 4444 colour
    static final int[][] SPRITES = {
        { 60, 8, 8, 1, 0xFEEE },   // shot puff, progress and time-out markers
        { 61, 12, 12, 1, 0xFF00 }, // enemy shot flash, hostage hit
        { 64, 16, 24, 2, 0xF682 }, // soldier
        { 65, 24, 12, 1, 0xF341 }, // soldier down
        { 66, 12, 12, 1, 0xFFE0 }, // alarm box
        { 70, 16, 16, 2, 0xF853 }, // enemy sniper
        { 77, 24, 24, 2, 0xFF80 }, // explosion
        { 78, 12, 16, 1, 0xFA30 }, // barrel
        { 100, 16, 24, 1, 0xF228 }, // commander
        { 109, 16, 24, 2, 0xF679 }, // guard
        { 110, 16, 24, 1, 0xFFCA }, // hostage
    };

    static final int MAP_W = 16;
    static final int MAP_H = 14;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".");
        write(new File(dir, "sr.ini"), stringTable());
        write(new File(dir, "res.raw"), mainPack());
        Vector levels = new Vector();
        for (int level = 0; level < 5; level++)
            levels.addElement(new Object[] { new Integer(32 + level), new Integer(0), level(level) });
        write(new File(dir, "res1.raw"), pack(levels));
        levels.removeAllElements();
        levels.addElement(new Object[] { new Integer(37), new Integer(0), level(5) });
        write(new File(dir, "res2.raw"), pack(levels));
        write(new File(dir, "_12.til"), tileSet(new int[] { 0xF8AD, 0xFCB8, 0xFA96, 0xF975, 0xF864, 0xF753, 0xF9A6, 0xF785 }));
        write(new File(dir, "_14.til"), tileSet(new int[] { 0xF9CE, 0xFBBB, 0xF999, 0xF888, 0xF777, 0xF666, 0xF6A5, 0xF594 }));
    }

    static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Locale count; name and table offset per locale; each table: count, highest key, (key, text) pairs. */
    static byte[] stringTable() throws IOException {
        byte[][] tables = { table(2), table(1) };
        String[] names = { "de", "en" };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = 4;
        for (int i = 0; i < names.length; i++)
            offset += 2 + names[i].length() + 4;
        out.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(offset);
            offset += tables[i].length;
        }
        for (int i = 0; i < tables.length; i++)
            out.write(tables[i]);
        return bytes.toByteArray();
    }

    static byte[] table(int column) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int highest = 0;
        for (int i = 0; i < TEXTS.length; i++)
            highest = Math.max(highest, Integer.parseInt(TEXTS[i][0]));
        out.writeInt(TEXTS.length);
        out.writeInt(highest);
        for (int i = 0; i < TEXTS.length; i++) {
            out.writeInt(Integer.parseInt(TEXTS[i][0]));
            out.writeUTF(TEXTS[i][column]);
        }
        return bytes.toByteArray();
    }

    /** Int length of the rest; count; count x (id, type, offset, length), offsets from the table's end; data. */
    static byte[] pack(Vector items) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(items.size());
        int offset = 0;
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[])items.elementAt(i);
            byte[] data = (byte[])item[2];
            out.writeByte(((Integer)item[0]).intValue());
            out.writeByte(((Integer)item[1]).intValue());
            out.writeInt(offset);
            out.writeInt(data.length);
            offset += data.length;
        }
        for (int i = 0; i < items.size(); i++)
            out.write((byte[])((Object[])items.elementAt(i))[2]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(body.size());
        body.writeTo(file);
        return file.toByteArray();
    }

    static void add(Vector items, int id, int type, byte[] data) {
        items.addElement(new Object[] { new Integer(id), new Integer(type), data });
    }

    static byte[] mainPack() throws IOException {
        Vector items = new Vector();
        // 255: (unsigned 16-bit key, signed 16-bit value) rows read by findValue
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] values = { 5000, -6, 5001, -7, 5009, 7, 10, 5 };
        for (int i = 0; i < values.length; i++)
            out.writeShort(values[i]);
        add(items, 255, 0, bytes.toByteArray());
        add(items, 0, 1, png(176, 220, 0x203040));  // splash
        add(items, 2, 1, png(176, 220, 0x405030));  // background, the screen's size
        add(items, 21, 1, png(8, 8, 0xC02020));     // ammo heart
        add(items, 22, 1, png(22 * 8, 2 * 12, 0xF0F0F0)); // bitmap font, '0' to '['
        int[] sounds = { 128, 129, 130, 133, 134, 135 };
        for (int i = 0; i < sounds.length; i++)
            add(items, sounds[i], 4, silentWav());
        for (int i = 0; i < SPRITES.length; i++)
            add(items, SPRITES[i][0], 3, spriteSheet(SPRITES[i][1] * SPRITES[i][3], SPRITES[i][2], SPRITES[i][4]));
        return pack(items);
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** 50 ms of 8-bit mono silence at 8 kHz. */
    static byte[] silentWav() throws IOException {
        int samples = 400;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            out.writeByte(128);
        return bytes.toByteArray();
    }

    /**
     * SpriteSheet's extended format: one image of two colours (0 transparent,
     * 1 the sprite's colour) filled with colour 1, no animations.
     */
    static byte[] spriteSheet(int width, int height, int color) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x21524110);
        out.writeShort(4096);
        out.writeBoolean(true);  // single image
        out.writeBoolean(true);  // shared palette
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(color);
        out.writeShort(1);       // one image
        out.writeByte(width);
        out.writeByte(height);
        for (int i = 0; i < (width + 1) / 2 * height; i++)
            out.writeByte(0x11);
        out.writeByte(0);        // no animations
        return bytes.toByteArray();
    }

    /** Columns, rows, tile count, palette count; palette index per tile; palettes; 4-bit pixels per tile. */
    static byte[] tileSet(int[] colors) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(24);
        out.writeByte(24);
        out.writeByte(colors.length);
        out.writeByte(1);
        for (int i = 0; i < colors.length; i++)
            out.writeByte(0);
        for (int i = 0; i < 16; i++)
            out.writeShort(i < colors.length ? colors[i] : 0xF000);
        for (int i = 0; i < colors.length; i++)
            for (int p = 0; p < 24 * 24 / 2; p++)
                out.writeByte(i << 4 | i);
        return bytes.toByteArray();
    }

    /** Flags word of an entry: hittable, speeds, frames across, frame time, first and last frame, layer. */
    static int flags(boolean hittable, int speedX, int speedY, int frames, int frameTime, int first, int last, int layer) {
        return (hittable ? 8 : 0) | (speedX + 8) << 4 | (speedY + 8) << 8 | frames << 12
            | frameTime << 16 | first << 20 | last << 24 | layer << 28;
    }

    static int[] entry(int type, int dx, int dy, int effect, int next1, int next2, int hit, int life, int flags) {
        return new int[] { type, (dx & 0xFFFF) | dy << 16, effect & 0xFFFF, next1, next2, hit, life, flags };
    }

    static int frames(int type) {
        for (int i = 0; i < SPRITES.length; i++)
            if (SPRITES[i][0] == type)
                return SPRITES[i][3];
        return 1;
    }

    static int[] still(int type, int effect, int next, int hit, int life, boolean hittable, int layer) {
        int n = frames(type);
        return entry(type, 0, 0, effect, next, -1, hit, life, flags(hittable, 0, 0, n, 5, 0, n - 1, layer));
    }

    /**
     * A level record: map size, map tiles (1 up), little-endian entry count,
     * 8 ints per entry, spawn count, 4 ints per spawn (entry, x, y, second);
     * the last spawn is the time-out and its second the time limit.
     */
    static byte[] level(int level) throws IOException {
        Vector entries = new Vector();
        entries.addElement(still(60, 0, -1, -1, 300, false, 6));      // 0: the shot
        entries.addElement(still(60, -9999, -1, -1, 1000, false, 6)); // 1: time out
        int[] spawns;
        int time;
        boolean marker = false;
        switch (level) {
        case 0: // training: soldiers pop up in front of the scope; each hit scores and brings a third of the progress
            entries.addElement(still(64, 0, -1, 3, -1, true, 3));      // 2 soldier
            entries.addElement(still(65, 100, 4, -1, 800, false, 3));  // 3 down, +100
            entries.addElement(still(60, 10034, -1, -1, 1, false, 6)); // 4 progress
            entries.addElement(entry(64, 0, 0, 0, -1, -1, 3, 12000, flags(true, 1, 0, 2, 5, 0, 1, 3))); // 5 walker
            spawns = new int[] { 2, 246, 208, 0, 5, 150, 250, 2, 2, 246, 208, 3, 2, 246, 208, 6, 2, 330, 250, 8 };
            time = 60;
            break;
        case 1: // snipers (type 70) fire at the player when their time ends
            entries.addElement(still(70, 0, 3, 4, 5000, true, 3));      // 2 sniper
            entries.addElement(still(61, -10050, -1, -1, 300, false, 6)); // 3 its shot: damage 50
            entries.addElement(still(65, 150, 5, -1, 600, false, 3));   // 4 down, +150
            entries.addElement(still(60, 10050, -1, -1, 1, false, 6));  // 5 progress
            spawns = new int[] { 2, 250, 205, 1, 2, 170, 185, 2, 2, 340, 255, 12, 2, 220, 250, 18, 2, 300, 190, 24 };
            time = 60;
            break;
        case 2: // guards (type 109) give up when the alarm (7777) is hit; the hostage must live
            entries.addElement(still(109, 0, -1, 3, -1, true, 3));     // 2 guard
            entries.addElement(still(65, 50, 4, -1, 600, false, 3));   // 3 down, +50
            entries.addElement(still(60, 10025, -1, -1, 1, false, 6)); // 4 progress
            entries.addElement(still(66, 0, -1, 6, -1, true, 4));      // 5 alarm box
            entries.addElement(still(60, 7777, -1, -1, 300, false, 6)); // 6 alarm
            entries.addElement(still(110, 0, -1, 8, -1, true, 3));     // 7 hostage
            entries.addElement(still(61, -9999, -1, -1, 500, false, 6)); // 8 hostage hit
            spawns = new int[] { 5, 250, 212, 0, 2, 160, 185, 0, 2, 200, 250, 0, 2, 310, 195, 0, 2, 350, 260, 0,
                7, 290, 230, 3 };
            time = 90;
            marker = true;
            break;
        case 3: // barrels: their blast (type 77) hits the soldier standing above
            entries.addElement(still(78, 0, -1, 3, -1, true, 2));      // 2 barrel
            entries.addElement(entry(77, 0, -20, 20, -1, -1, -1, 600, flags(false, 0, 0, 2, 2, 0, 1, 2))); // 3 blast
            entries.addElement(still(64, 0, -1, 5, -1, true, 3));      // 4 soldier
            entries.addElement(still(65, 100, 6, -1, 600, false, 3));  // 5 down, +100
            entries.addElement(still(60, 10050, -1, -1, 1, false, 6)); // 6 progress
            spawns = new int[] { 2, 250, 220, 0, 4, 246, 186, 0, 2, 180, 250, 2, 4, 176, 216, 2, 4, 320, 190, 5 };
            time = 75;
            break;
        case 4: // the commander (9999) crosses the square; snipers shoot back
            entries.addElement(entry(100, 0, 0, 0, -1, -1, 3, 20000, flags(true, 1, 0, 1, 5, 0, 0, 3))); // 2 commander
            entries.addElement(still(65, 9999, -1, -1, 800, false, 3)); // 3 down: level won
            entries.addElement(still(70, 0, 5, 6, 5000, true, 4));      // 4 sniper
            entries.addElement(still(61, -10040, -1, -1, 300, false, 6)); // 5 its shot: damage 40
            entries.addElement(still(65, 150, 7, -1, 600, false, 4));   // 6 down, +150
            entries.addElement(still(60, 10030, -1, -1, 1, false, 6));  // 7 progress
            entries.addElement(entry(100, 0, 0, 0, -1, -1, 3, 20000, flags(true, -1, 0, 1, 5, 0, 0, 3))); // 8 walking left
            spawns = new int[] { 4, 250, 205, 0, 2, 150, 190, 3, 4, 330, 250, 8, 4, 190, 255, 14, 8, 360, 230, 20 };
            time = 90;
            marker = true;
            break;
        default: // the ending: only its text is shown
            spawns = new int[0];
            time = 60;
            break;
        }
        if (marker)
            entries.addElement(still(18, 0, -1, -1, -1, false, 0)); // selects the tile set _12.til

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(MAP_W);
        bytes.write(MAP_H);
        for (int row = 0; row < MAP_H; row++)
            for (int col = 0; col < MAP_W; col++)
                bytes.write(tile(level, row, col));
        writeLE(bytes, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[])entries.elementAt(i);
            for (int j = 0; j < 8; j++)
                writeLE(bytes, entry[j]);
        }
        writeLE(bytes, spawns.length / 4 + 1);
        for (int i = 0; i < spawns.length; i++)
            writeLE(bytes, spawns[i]);
        int[] timeOut = { 1, 256, 224, time };
        for (int i = 0; i < 4; i++)
            writeLE(bytes, timeOut[i]);
        return bytes.toByteArray();
    }

    /** Sky on top, a row of houses, ground below; each level shifts the pattern. */
    static int tile(int level, int row, int col) {
        if (row < 3)
            return 1;
        if (row < 10)
            return 2 + (col / 2 + row / 3 + level) % 4;
        return 7 + (col + row) % 2;
    }

    static void writeLE(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++)
            out.write(value >> (8 * i) & 255);
    }
}
