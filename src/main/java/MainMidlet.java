/*
 * Runs a MIDP game shell. On first start it loads a locale string table from /sr.ini, restores
 * profile, score and settings data from three record stores, and reads a packed resource file for
 * images and a numeric lookup table. It then runs startup checks and builds the menus, forms and
 * settings list. Screen codes go through navigate to showScreen, which stops and restarts the
 * GameCanvas thread around each switch. Name-box commands set inputResult, which showNameInput
 * polls when a game ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet class
 */
public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Compared in loadData with the owner name stored in the profile; a stored non-empty name that
     * differs, including when this is null, causes a full progress reset.
     */
    public String ownerName = null;
    public String aboutText = "\n(c) 2003\nSample Games GmbH\n\nwww.sample-games.example\n\nVersion: ";    
    /**
     * Record store names by index: 0 holds the profile (owner, device id, level flags, energy), 1
     * the progress and score table, 2 the settings table.
     */
    private final String[] storeNames = { "RSF6", "RSHS7", "RSAD8" };
    /**
     * One byte per level, 1 meaning unlocked; written and read whole in the profile record, so its
     * length fixes that record's layout.
     */
    public byte[] levelFlags = new byte[10];
    
    public Display display;
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    public boolean vibrateEnabled = true;
    /**
     * Set by saveRecord after each write attempt, so it reflects only the latest save;
     * checkStartup reports it as an error.
     */
    boolean saveFailed = false;
    /**
     * Turned into keyBytes on the first xorCrypt call and then set to null, so later calls reuse
     * the cached bytes.
     */
    private String xorKey = "KEY_PLACEHOLDER";
    public Command quitCommand;    
    Hashtable settings = new Hashtable();
    Alert alertBox;
    /**
     * Localized text indexed by key number; loadConfig grows it to the highest key in the chosen
     * locale, and keys it does not set stay null.
     */
    public String[] strings = new String[0];
    byte[] lookupTable;
    byte[] keyBytes;
    static Object resourceOwner;
    static String resourcePath;
    /**
     * Length of the resource last found by openResourceStream; loadResourceBytes sizes its buffer
     * from it.
     */
    static int resourceSize;
    static int lastResourceValue;
    /**
     * Whole resource file minus its 4-byte length prefix, so index 0 holds the directory entry
     * count.
     */
    static byte[] cachedResource;
    /**
     * Byte triples (id, value, record id) searched when resourceStore is set.
     */
    static byte[] resourceIndex;
    static RecordStore resourceStore;
    /**
     * Starts true in the static block, but the constructor sets it false, so setResourceOwner
     * skips preloading unless it is turned on again.
     */
    static boolean cacheEnabled;    
    static long randomSeed;

    public String playerName;
    
    public int maxEntries = 5;
    public int entryCount;
    /**
     * Milliseconds in memory but persisted as whole seconds, so the sub-second part is lost on
     * each save and load.
     */
    public long playTime;
    public String[] entryNames;
    public int[] entryScores;
    public int coinCount;
    public int highestLevel;
	/**
	 * hasEnergy refills this to 10 when it reaches zero and consumeEnergy decrements it; both
	 * persist it through saveProfile.
	 */
	int energy;    
    public boolean firstRun = true;
    public Command okCommand;
    public Command startCommand;
    public Command cancelCommand;
    private TextBox nameBox;
	/**
	 * Set on the command thread and polled by showNameInput: 0 pending, 1 OK, 2 start, 3 cancel.
	 */
	private int inputResult;
	int gameMode = 1;    
    GameCanvas gameCanvas = null;
    public Command playCommand;
    public Command resumeCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command mainMenuCommand;
    public Command backCommand;
    public Command settingsCommand;
    public Command scoreCommand;
    public Command exitCommand;
    Form aboutForm;
    public Form helpForm;    
    List settingsList;
    public List mainMenu;
    public int previousScreen;
    /**
     * Screen code as used by showScreen; 7 is the start canvas.
     */
    public int currentScreen = 7;
    public boolean gameRunning = false;    
    boolean assetsLoaded = false;
    boolean firstStart = true;
	public boolean scoresEnabled = true;
    public boolean optionsEnabled = true;
    public boolean aboutEnabled = true;
    /**
     * Position of each option in settingsList, or -1 when that option was not added.
     */
    int musicIndex = -1;
    int soundIndex = -1;
    int vibrateIndex = -1;
	GameCanvas lastGameCanvas = null;

    static {
        // Seeds nextRandom from the clock at class load, so the sequence differs between runs.
        System.gc();
        cacheEnabled = true;
        randomSeed = System.currentTimeMillis();
    }

    public final boolean isValid() { return true; }

	/**
     * Checks if the specified level is unlockable.
     */
    public boolean isLevelUnlockable(int level) { return true; }
    
    /**
     * Checks if the application has a secondary command.
     */
	public boolean hasSecondaryCommand() { return false; }
    
    /**
     * Lets the user advance to the specified level.
     */
    public final boolean canAdvance(int level) { return true; }
    
    public void onCommand(Command command, Displayable d) { }
    public String getErrorMessage() { return null; }

	/**
	 * Loads the configuration file.
	 * 
	 * <p>The config file can contain multiple locales, e.g
	 * en, de, ...</p>
	 * 
	 * <p>If a matching locale is found, the string list from this
	 * locale is used for the application.</p>
	 */
	public void loadConfig(DataInputStream stream) {
		// Layout: an int locale count, then per locale a UTF name and an int absolute offset of
		// its table. Each table holds an int entry count, an int highest key, then an int key and
		// a UTF string per entry. The first locale whose name prefixes the device locale wins;
		// with no match the last one read is used. A read error ends loading silently and keeps
		// the strings read so far.
		try {
			String locale;
			if ((locale = System.getProperty("microedition.locale")) == null)
				locale = "";
			
			int count = stream.readInt();
			String s;
			int index = 0;
			int c;
			int length = 4;
			
			do {
				s = stream.readUTF();
				c = stream.readInt();
				// Counts bytes consumed: 4 for the count, then 4 for the offset, 2 for the UTF
				// length and one per character of each name. Example: device "de-DE", locales
				// "en"(100) and "de"(200): length is 12 after "en" and 20 after "de", which
				// matches, so skip(180) lands at byte 200.
				length += 4 + s.length() + 2;
			} while (++index < count && !locale.startsWith(s));
			/**
			 * Skip to the start of the selected locale's table.
			 */
			stream.skip(c - length);
			int entryCount = stream.readInt();
			int maxIndex = stream.readInt();
			
			// Only grows the array and copies the old entries, so strings from an earlier load
			// survive unless the new table overwrites the same keys.
			if (maxIndex > strings.length - 1) {
				String[] tmp = strings;
				strings = new String[maxIndex + 1];
				System.arraycopy(tmp, 0, strings, 0, tmp.length);
			}
		
			int i;    

            for (i = 0; i < entryCount; i++) {
                c = stream.readInt();
                strings[c] = stream.readUTF();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Loads the table lazily on first use. A key above the highest loaded index throws
     * ArrayIndexOutOfBoundsException, and a key the locale did not define returns null.
     */
    public String getText(int key) {
        if (strings.length == 0)
            loadConfig(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        return strings[key];
    }

    /**
     * Loads a resource record.
     */
    public void loadRecord(int index) {
        lookupTable = loadResourceBytes(index);
    }        
    
    /**
     * Fetches a value from the resource record associated
     * with the specified key.
     */
    public int findValue(int key) {
        // Each entry is a big-endian unsigned 16-bit key followed by a signed 16-bit value. For
        // example, hex bytes 13 91 00 07 map key 5009 to 7, the key startApp reads as its options
        // mask. A stored -1 looks the same as a missing key. lookupTable must already be loaded.
        for (int i = 0; i < lookupTable.length; i += 4) {
            if (key == (((lookupTable[i] & 255) << 8) + 
                    (lookupTable[i + 1] & 255)))
                return ((short)(((lookupTable[i + 2] & 255) << 8) + 
                        (lookupTable[i + 3] & 255)));
        }
            
        return -1;
    }
    
    /**
     * Reloads the string table and restores saved data only while entryNames is still null, then
     * points the resource reader at /res.raw.
     */
    public void initResources() {
        loadConfig(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        
        if (entryNames == null)
            loadData();
        
        setResourceOwner(this, "/res.raw");
    }
    
    /**
     * Unlocks the specified level.
     */
	public boolean unlockLevel(int level) {
		// Indexes past the flag array are refused, and a negative index throws. Level 0 is set
		// without saving; hasEnergy saves it itself.
		if (level >= levelFlags.length)
			return false;
        if (isLevelUnlockable(level)) {
            levelFlags[level] = 1;		
            if (level > 0)
                saveProfile();            
            return true;
    	}
        return false;
    }

    public void putSetting(String key, String value, boolean saveNow) {
        // Hashtable rejects null values, so a null value removes the key.
        if (value == null)
            settings.remove(key);
        else
            settings.put(key, value);
        
        // When saveNow is false the change stays in memory until the next saveSettings call.
        if (saveNow)
            saveSettings();
    }
    
    public String getSetting(String key) {
        return (String)settings.get(key);
    }
    
    public DataInputStream openRecord(String name) {
        try {
            // Passing false makes a missing store throw, which ends in the null return instead of
            // creating the store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            
            if (store.getNumRecords() > 0) {
                // Each store holds a single record that saveRecord overwrites, so this reads the
                // highest record id issued.
                byte[] data = store.getRecord(store.getNextRecordID() - 1);
    	        store.closeRecordStore();
                xorCrypt(data);
                return new DataInputStream(new ByteArrayInputStream(data));   
            }
	        store.closeRecordStore();
        } catch (Exception ex) {
        }
        
        return null;    
    }
    
    /**
     * Loads the user data store.
     */
    public void loadData() {
        // reset stays true unless the profile is read as far as its device check, and it turns
        // false only when that check passes. A missing or unreadable profile, an owner mismatch or
        // a device mismatch therefore all wipe progress.
        boolean reset = true;
        RecordStore store = null;
        // Must run first: through resetScores it allocates entryNames and entryScores, which the
        // score loop below fills.
        createNameForm();
        DataInputStream stream;
        
        /**
         * Load the profile data store.
         */
        try {
            if ((stream = openRecord(storeNames[0])) != null) {
        	    // Profile layout, matching saveProfile: UTF owner, UTF device id,
        	    // levelFlags.length raw bytes, int energy.
        	    String s = stream.readUTF();
                if (s.length() > 0 && !s.equals(ownerName))
                    throw new IOException();

            	s = stream.readUTF();
                String imei = System.getProperty("com.siemens.IMEI");
                // The device id is compared only when the IMEI property exists; without it, a
                // profile saved on any device is accepted.
                reset = (imei != null) && !s.equals(imei);
                stream.readFully(levelFlags);
                energy = stream.readInt();
            }
        } catch (Exception ex) {
        }    
        
        /**
         * Load the game score store.
         */
        try {
            if ((stream = openRecord(storeNames[1])) != null) {
                // Progress layout, matching saveProgress: int seconds, int entry count, int
                // highest level, int coins, then per entry a UTF name and an int score, boolean
                // firstRun and UTF player name. A stored count above maxEntries throws inside the
                // loop, and the rest of this record is ignored.
                playTime = stream.readInt() * 1000L;
        		entryCount = stream.readInt();
        		highestLevel = stream.readInt();
                coinCount = stream.readInt();
                
                for (int i = 0; i < entryCount; i++) {
            		entryNames[i] = stream.readUTF();
            		entryScores[i] = stream.readInt();
                }			
    
                firstRun = stream.readBoolean();
            	playerName = stream.readUTF();
            }
        } catch (Exception ex) {}    
    
        /**
         * Load the settings data store.
         */
        try {
            if ((stream = openRecord(storeNames[2])) != null) {
                // Layout: an int count, then that many UTF key and value pairs, added over any
                // pairs already in the table.
                int count = stream.readInt();
                
                for (int i = 0; i < count; i++)
            		settings.put(stream.readUTF(), stream.readUTF());
            }
        } catch (Exception ex) {
        }    

        /**
         * If no valid profile was loaded or it was saved
         * on another device, we do a reset.
         */
        if (reset) {
        	try {
        		store.closeRecordStore();
        	} catch (Exception ex) {}
        
        	// Clears the scores and level flags, then writes both stores so the next start finds a
        	// profile bound to this owner and device. Settings are kept.
        	resetScores();
            
        	for (int i = 0; i < levelFlags.length; i++)
                levelFlags[i] = 0;
            saveProfile();
            saveProgress();       
        }        
    }    
    
    public void saveRecord(String name, byte[] data) {
        RecordStore store = null;        

        try {
            // Masks data in place before writing, so the caller's array is left masked.
            xorCrypt(data);
    		store = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record; otherwise the last record is replaced, keeping
            // one record per store.
            if (store.getNumRecords() == 0)
        	    store.addRecord(data, 0, data.length);
            else
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
    		store.closeRecordStore();
            saveFailed = false;
            
        } catch (Exception ex) {
            saveFailed = true;
            try {
            	if (store != null)
            	  	store.closeRecordStore();
            }
            catch (RecordStoreException exc) {
            }            
        }    
    }
    /**
     * Writes the profile in the layout loadData reads, with an absent owner or device id written
     * as "".
     */
    public void saveProfile() {
        try {
            ByteArrayOutputStream bsOut = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bsOut);
            
            stream.writeUTF(ownerName != null ? ownerName : "");
            String imei = System.getProperty("com.siemens.IMEI");
            stream.writeUTF(imei != null ? imei : "");
        	stream.write(levelFlags);
            stream.writeInt(energy);
            saveRecord(storeNames[0], bsOut.toByteArray());
        } catch (Exception ex) {
        }
    }

    public void saveProgress() {
        try {
            ByteArrayOutputStream bsOut = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bsOut);

            // playTime goes out as whole seconds, e.g. 125400 ms is stored as 125.
            stream.writeInt((int)(playTime / 1000));
            stream.writeInt(entryCount);
        	stream.writeInt(highestLevel);
            stream.writeInt(coinCount);
			
            for (int i = 0; i < entryCount; i++) {
        		stream.writeUTF(entryNames[i]);
            	stream.writeInt(entryScores[i]);            	
            }            

        	stream.writeBoolean(firstRun);
        	stream.writeUTF(playerName != null ? playerName : "");             
            
            saveRecord(storeNames[1], bsOut.toByteArray());
        } catch (Exception ex) {
        }
    }
    
    public void saveSettings() {
        try {
            ByteArrayOutputStream bsOut = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bsOut);
            
            // Writes the pair count, then each key with the matching value from a parallel
            // enumeration of the same table.
            stream.writeInt(settings.size());
            
            if (!settings.isEmpty()) {
    	        Enumeration keys = settings.keys();
        	    Enumeration elements = settings.elements();
                
    	        while(keys.hasMoreElements()) {
    	        	stream.writeUTF((String)keys.nextElement());
        	        stream.writeUTF((String)elements.nextElement());
                }
    	    }
            saveRecord(storeNames[2], bsOut.toByteArray());
        } catch (Exception ex) {
        }
    }
    /**
     * Symmetric mask: byte i is XORed with key byte i mod key length and with the low 8 bits of i,
     * so applying it twice restores the data. Example: byte 3 becomes b ^ key[3 % len] ^ 3.
     */
    private final void xorCrypt(byte[] array) {
        if (xorKey != null) {
            keyBytes = xorKey.getBytes();
            xorKey = null;
        }
        for (int i = 0; i < array.length; i++)
            array[i] ^= keyBytes[i % keyBytes.length] ^ i;        
    }

    /**
     * Returns true while energy remains. At zero it tries to unlock level 0 and, if that works,
     * refills to 10 and saves; only a failed unlock returns false.
     */
    boolean hasEnergy() {
		if(energy == 0) {
			if(!unlockLevel(0)) {
				return false;
			}
			energy = 10;
			saveProfile();
		}
		return true;
	}

    void consumeEnergy(){
		energy--;
		saveProfile();		
	}
    /**
     * Checks if a player name is required.
     */
	public boolean isNameRequired() { return true; }
    
    /**
     * Shows an alert with the specified text.
     */
    public void showAlert(String text) {
        // The alert stays up to 60 seconds and then returns to the screen that was current.
        alertBox = new Alert(getText(25), text, null, null);
        alertBox.setTimeout(60000);
        Display.getDisplay(this).setCurrent(alertBox);    
    }
    public boolean checkTrial() {
        // Text key 98 holds the allowed number of days, and null means no limit. A non-numeric
        // value throws NumberFormatException out of this method.
        final String key = getText(98);
        
        if (key == null)
            return true;

        int max = Integer.parseInt(key);        
        // last defaults to now, so a first run or an unreadable "TS" record passes with a zero
        // gap.
        long now = System.currentTimeMillis(), last = now;
        long age = 0;
        DataInputStream stream = openRecord("TS");
        
        try {
            if (stream != null) {
                last = stream.readLong();
                age = stream.readLong();
            }
        } catch (Exception ex) {
            last = now;
        }
        
        age += Math.max(0, now - last);
        ByteArrayOutputStream bsOut = new ByteArrayOutputStream();
        
        try {
            DataOutputStream out = new DataOutputStream(bsOut);        
            out.writeLong(now);
            out.writeLong(age);
        } catch (Exception ex) {
        }
        
        // "TS" is rewritten before the decision, so each call measures from the previous call. The
        // check passes when the clock has not gone back and the gap is at most max days. Example:
        // with max 7, a gap of 8 days is 691200000 ms, which exceeds 604800000 and fails.
        saveRecord("TS", bsOut.toByteArray());

        /**
         * Check if max age (in days) has expired.
         */
        return (last <= now && now - last <= 86400000L * max);        
    }
    /**
     * Runs the checks in order and reports only the first failure: screen size, validity, trial
     * period, then the last save. quitCommand is built either way because handleNameCommand
     * compares against it.
     */
    public boolean checkStartup(Canvas canvas) {
        display = Display.getDisplay(this);
        String error = null;
        
        if (!isScreenSizeOk(canvas)) {
            error = getText(15) + " " + getText(17);
        }
        else if (!isValid()) {
            if ((error = getErrorMessage()) == null)
                error = getText(16) + " " + getText(17);
        }
        else if (!checkTrial()) {
            error = getText(99);
        }
        else if (saveFailed) {
            error = getText(26);
        }
        quitCommand = new Command(getText(9), Command.CANCEL, 10);        

        if (error != null) {
    	    // An error form already showing is left in place, and false is returned regardless.
    	    if (!(display.getCurrent() instanceof Form)) {
        		Form errorForm = new Form(getText(14));
                errorForm.append(error);
                errorForm.setCommandListener(this);
                errorForm.addCommand(quitCommand);
        		display.setCurrent(errorForm);
    	    }

            return false;
        }
        
        return true;
    }
    /**
     * Expects a 4-byte big-endian length followed by that many bytes. Any Throwable, including a
     * missing resource or lack of memory, yields null.
     */
    public static byte[] readResource(Object robj, String rname) {
        try {
            DataInputStream resourceIn = 
                new DataInputStream(robj.getClass().getResourceAsStream(rname));
            int length = resourceIn.readInt();
	        System.gc();
            byte[] data = new byte[length];
            resourceIn.readFully(data);
            resourceIn.close();
            return data;
        }
        catch (Throwable ex) {
            return null;
        }
    }
    public int getResourceValue() {
        return lastResourceValue;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }
    
    /**
     * Drops any earlier cache before switching source. With caching on, the whole file minus its
     * length prefix is read into memory.
     */
    public static void setResourceOwner(Object obj, String path) {
        clearResourceCache();
        resourceOwner = obj;
        resourcePath = path;
        
        if (cacheEnabled)
            cachedResource = readResource(path, path);        
    }
    
    public static void clearResourceCache() { 
        cachedResource = null;
        resourceIndex = null;
            
        if (resourceStore != null) {
            try {
                resourceStore.closeRecordStore();                
            } catch (Exception ex) {            
            }
        }
        
        System.gc();        
    }

    /**
     * Opens a stream positioned at the data of the resource
     * with the specified id, or returns null if it is not found.
     */
    public static InputStream openResourceStream(int idVal) {
        // Tries the cached bytes, then the record store index, then the resource file, skipping
        // its 4-byte prefix. For the cache and the file, the stream is advanced to the matched
        // entry's data, and resourceSize and lastResourceValue are set for loadResourceBytes to
        // read next.
        try {
            DataInputStream resourceStream;
            
            if (cachedResource != null) {
                resourceStream = 
                    new DataInputStream(new ByteArrayInputStream(cachedResource));
            } 
            else {            
                if (resourceStore != null) {                    
                    int i;
                    
                    // The record store index is scanned in steps of 3 for the id byte, and the
                    // triple found gives the value and the record id.
                    for (i = 0; (resourceIndex[i] & 255) != idVal &&
                            i < resourceIndex.length; i += 3)
                        ;
                        
                    if (i >= resourceIndex.length) 
                        return null;
                    
                    lastResourceValue = resourceIndex[i + 1] & 255;                    
    				return new DataInputStream(
                        new ByteArrayInputStream(
                            resourceStore.getRecord(resourceIndex[i + 2] & 255)));                        
                }
                else {
                    resourceStream = new DataInputStream(
                           resourceOwner.getClass().getResourceAsStream(resourcePath));
                    resourceStream.skip(4);    
                }
            }
            
            // Directory: one count byte, then count entries of 10 bytes (id byte, value byte, int
            // data offset, int data length). Offsets count from the end of the directory.
            int count = resourceStream.read() & 255;
            int id, value, offset, length;
            int i = 0;
            
            do {
                id = resourceStream.readByte() & 255;
                value = resourceStream.readByte() & 255;                
                offset = resourceStream.readInt();
                length = resourceStream.readInt();
            } while (++i < count && idVal != id);
    
            if (idVal != id)
                return null;
            
            // After i entries, (count - i) * 10 bytes of directory remain, so skipping them plus
            // offset reaches the data. Example: count 3, match on entry 2, offset 40 gives a skip
            // of 10 + 40. Only ids 0 to 255 can match because ids are read as unsigned bytes.
            resourceStream.skip(offset + ((count - i) * 10));
            
            resourceSize = length;                    
            lastResourceValue = value;                    
            return resourceStream;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns one resource's data from the record store, the cached copy or the file stream, in
     * that order, and null on any failure.
     */
    public static byte[] loadResourceBytes(int idVal) {
        try {    
            if (resourceStore != null) {
                int i;
            
                for (i = 0; (resourceIndex[i] & 255) != idVal &&
                        i < resourceIndex.length; i += 3)
                    ;
                    
                if (i >= resourceIndex.length) 
                    return null;
                
                lastResourceValue = resourceIndex[i + 1] & 255;                    
                return resourceStore.getRecord(resourceIndex[i + 2] & 255);
            }
            
            if (cachedResource != null) { 
                int count = cachedResource[0] & 255;
                int offset = 1;
    
                int i = 0, id, value;
                int startOffset, length;
            
                do {
                    id = cachedResource[offset] & 255;
                    value = cachedResource[offset + 1] & 255;
    
                    startOffset = ((cachedResource[offset + 2] & 255) << 24) |
                        ((cachedResource[offset + 3] & 255) << 16) |
                        ((cachedResource[offset + 4] & 255) << 8) |
                        (cachedResource[offset + 5] & 255);
                        
                    length = ((cachedResource[offset + 6] & 255) << 24) |
                        ((cachedResource[offset + 7] & 255) << 16) |
                        ((cachedResource[offset + 8] & 255) << 8) |
                        (cachedResource[offset + 9] & 255);
                    
                    i++;
                    offset += 10;
                } while (i < count && idVal != id);
    
                if (idVal != id)
                    return null;

                lastResourceValue = value;
    
                // offset already stands at 1 + 10 * i, so adding the rest of the directory and
                // startOffset gives 1 + 10 * count + startOffset. Example: count 3, match on entry
                // 1, startOffset 50: 11 + 20 + 50 = 81.
                offset += startOffset + ((count - i) * 10); 			
    			byte[] data = new byte[length];
                System.arraycopy(cachedResource, offset, data, 0, length);
                return data;
            }         
            
            // Depends on openResourceStream having set resourceSize for this id. A missing id
            // gives a null stream, and the exception path returns null.
            DataInputStream resourceStream = (DataInputStream)openResourceStream(idVal);
            byte[] data = new byte[resourceSize];
            resourceStream.readFully(data);
            resourceStream.close();
            return data;
        } catch (Exception ex) {
            return null;
        }    
    }

	
    /**
     * Returns a pseudo-random number in the range [0, max).
     */
    public static int nextRandom(int max) {
   		// 64-bit linear congruential step. Bits 16 to 31 give v in 0 to 65535, and the result is v
   		// * max / 65536; for max 10 and v 32768 it returns 5.
   		randomSeed = (randomSeed * 1091289595L + 2542161L) & ~0L;
    	return (int)((((randomSeed >> 16) & 0xFFFFL) * max) / 0x10000L);
   	}    
    
    /**
     * Rebuilds the name box, capped at 12 characters, with its commands. The OK command exists
     * only when hasSecondaryCommand is true. The score table is also cleared here.
     */
    public void createNameForm() {
        playerName = "";
		nameBox = new TextBox(getText(18), playerName, 12, TextField.ANY);

        if (hasSecondaryCommand()) {
            okCommand = new Command(getText(20), Command.OK, 0);
            nameBox.addCommand(okCommand);
        }

        startCommand = new Command(getText(21), Command.OK, 0);
        cancelCommand = new Command(getText(22), Command.BACK, 0);         
        nameBox.addCommand(startCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        
        resetScores();    
    }

    public void resetScores() {
    	entryNames = new String[maxEntries];		
		entryScores = new int[maxEntries];
	    entryCount = 0;    
        // Sets playTime to the current clock time in milliseconds.
        playTime = System.currentTimeMillis();
    }

	/**
	 * Only a strictly higher level counts, and reaching one clears firstRun.
	 */
	public final boolean updateHighestLevel(int level) {    
    	if (level > highestLevel) {
        	highestLevel = level;
        	firstRun = false;
            return true;    
        }
        
        return false;        
    }
    
    /**
     * Blocks the calling thread, polling every 250 ms, until handleNameCommand sets inputResult,
     * so it must run on a thread other than the one delivering commands. Returns true for OK or
     * start, and false for cancel or an interrupted wait.
     */
    public boolean showNameInput(Alert preAlert) {
        inputResult = 0;
        nameBox.setString(playerName != null ? playerName : "");                    

        if (preAlert != null) {
            display.setCurrent(preAlert, nameBox);
        }
        else
            display.setCurrent(nameBox);    
            
        try {
            while (inputResult == 0) {
                Thread.sleep(250);
            }
        } catch (Exception ex) {
            return false;
        }
        
        return inputResult < 3;        
    }
    
    public void handleNameCommand(Command c, Displayable s) {
        if (c == okCommand || c == startCommand) {
            playerName = trimName(nameBox.getString());
            
			// Names shorter than 3 characters show an alert and leave inputResult at 0, so
			// showNameInput keeps waiting for another try.
			if (playerName.length() < 3)
				display.setCurrent(new Alert("Info", getText(23), null, null));
			else if (c == startCommand)
                inputResult = 2;
            else
                inputResult = 1;
		}
        else if (c == cancelCommand)
            inputResult = 3;            
        else if (c == quitCommand) {
        	try {
        		destroyApp(true);
		    	notifyDestroyed();
		    } catch (Exception ex) {}                          
        }
        else
            onCommand(c, s);
	}
    
    /**
     * Caps the name at the same 12 characters as the text box.
     */
    public String trimName(String name) {
        if (name.length() > 12)
            name = name.substring(0, 12);
        return name;
    }
	
    /**
     * onGameOver passes the total score as levelIndex, so one number serves as both the
     * highest-level candidate and the score entry.
     */
    public final boolean finishLevel(int levelIndex) {
		updateHighestLevel(levelIndex);
        boolean result;
        String error;
        
    	// Cancelling the name box returns false before the score is inserted or progress is saved.
    	if (isNameRequired() && !showNameInput(null))
        	return false;

        getErrorMessage();

		insertScore(levelIndex, playerName);

        // inputResult 1 comes only from the OK command, which exists only when hasSecondaryCommand
        // is true. That path spends energy, asks canAdvance, and shows an alert on refusal or
        // error.
        if (hasSecondaryCommand() && inputResult == 1) {
            if(!hasEnergy()){ 
                return false;
            }
            result = canAdvance(levelIndex);
            error = getErrorMessage();

            if (error == null) {
                if (result) {
                    firstRun = true;
                    consumeEnergy();
                }
                else {
                    error = getText(124);
                }
            }
            
            if (error != null)
               showAlert(error);
        }
        else {
            result = true;
        }
        
		// Saves the score table and firstRun whichever path was taken.
		saveProgress();
        
        return result;
	}
      
    /**
     * Keeps scores in descending order, with a tie placed after existing equal scores. Example: a
     * full table 90, 70, 50, 30, 10 and score 60 gives i = 2; entries shift down, 10 drops off,
     * and the table becomes 90, 70, 60, 50, 30. A score not above the last entry of a full table
     * gives i == maxEntries and returns false.
     */
    public boolean insertScore(int score, String name) {
        int i = 0;
        
        while (i < entryCount && score <= entryScores[i]) {
            i++;
        }
        
        if (i == maxEntries)
            return false;
        else 
    		if (entryCount < maxEntries)
	    		entryCount++;

		
        for (int j = entryCount - 1; j > i; j--) {
            entryNames[j] = entryNames[j - 1];
	        entryScores[j] = entryScores[j - 1];
        }
        
        entryScores[i] = score;	
        entryNames[i] = name;	
        
        return true;
    }    
    
    /**
     * Tries the packed resources first, then a PNG named from the id in upper-case hex, e.g. id 26
     * opens "/_1A.png". Returns null if both fail.
     */
    public Image loadImage(int id) {
        byte[] data = loadResourceBytes(id);

        if (data != null)
            return Image.createImage(data, 0, data.length);
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");        
		} catch(Exception ex) {
            return null;
        }
    }
    /**
     * Record 255 becomes lookupTable, which startApp queries for its options mask. The "cfg"
     * setting holds three characters for music, sound and vibrate, each '1' for on; with no
     * setting, all three are on.
     */
    public void initGame() {
        initResources();
        loadRecord(255);
        String s = getSetting("cfg");
        
        if (s == null)
            s = "111";
        
        setOptions(s.charAt(0) == '1', 
            s.charAt(1) == '1',
            s.charAt(2) == '1');	
	}

    /**
     * Writes the flags in the order initGame reads them, e.g. music on, sound off, vibrate on
     * gives "101", and saves at once.
     */
    public void saveOptions(boolean saveNow) {        
        putSetting("cfg", (musicEnabled ? "1" : "0") +
             (soundEnabled ? "1" : "0") + (vibrateEnabled ? "1" : "0"), true);
    }

    public void setOptions(boolean musicVal, boolean soundVal, boolean vibrateVal) {
        musicEnabled = musicVal;
        soundEnabled = soundVal;
        vibrateEnabled = vibrateVal;
    }
             
	/**
	 * Passes only when image 2 matches the canvas size exactly.
	 */
	public boolean isScreenSizeOk(Canvas canvas) { 
		Image img = loadImage(2);
		return (canvas.getWidth() == img.getWidth() && canvas.getHeight() == img.getHeight());
	}

    public GameCanvas getGameCanvas() {
        return gameCanvas;
    }

    /**
     * This initializes the game.
     */
    public void startApp() {
	    // Only the first call runs setup; later calls, for example after pauseApp, reshow
	    // currentScreen.
	    if (firstStart) {
            firstStart = false;
            initGame();
			gameCanvas = createGameCanvas();
            
    	    if (!checkStartup(gameCanvas))
   			    return;
                    
            int options;
            
            // The mask comes from key 5009 of lookupTable: bit 1 music, bit 2 sound, bit 4
            // vibrate. Without that key, all three are shown if optionsEnabled and none otherwise.
            // A mask of 0 also removes settings from the main menu.
            if ((options = findValue(5009)) == -1)
                options = (optionsEnabled ? 7 : 0);
            
            if (options == 0)
                optionsEnabled = false;
            
            playCommand = new Command(getText(31), Command.SCREEN, 0);        
            resumeCommand = new Command(getText(0), Command.SCREEN, 0);
            helpCommand = new Command(getText(2), Command.SCREEN, 1);
            settingsCommand = new Command(getText(19), Command.SCREEN, 2);        
            scoreCommand = new Command(getText(1), Command.SCREEN, 5);            
            aboutCommand = new Command(getText(10), Command.SCREEN, 6);
            exitCommand = new Command(getText(9), Command.SCREEN, 7);            
            mainMenuCommand = new Command(getText(35), Command.OK, 0);            
            backCommand = new Command(getText(12), Command.BACK, 0);
            
            String version;            
            helpForm = new Form(getText(2));
            helpForm.append(getText(200));
            helpForm.setCommandListener(this);
			helpForm.addCommand(backCommand);
            aboutForm = new Form(getText(10));
            aboutForm.append(aboutText);            
            if ((version = getAppProperty("MIDlet-Version")) != null)
                aboutForm.append(version);
            
            aboutForm.setCommandListener(this);
			aboutForm.addCommand(backCommand);
		    settingsList = new List(getText(19), List.MULTIPLE);
            // index counts the items added so each option records its own position; mask 5, for
            // example, puts music at 0 and vibrate at 1 and leaves soundIndex at -1.
            int index = 0;
            
            if ((options & 1) != 0) {
                settingsList.append(getText(4), null);  
                settingsList.setSelectedIndex(index, musicEnabled);
                musicIndex = index++;            
            }
            
            if ((options & 2) != 0) {
                settingsList.append(getText(6), null); 
                settingsList.setSelectedIndex(index, soundEnabled);
                soundIndex = index++;            
            }

			if ((options & 4) != 0) {
                settingsList.append(getText(8), null);
                settingsList.setSelectedIndex(index, vibrateEnabled);
                vibrateIndex = index++;            
            }            

		    settingsList.setCommandListener(this);
			settingsList.addCommand(backCommand);
            navigate(7);
        }
        else {
            previousScreen = -1;
            navigate(currentScreen);        
        }
    }
    /**
     * Screen codes: 1 main menu, 2 game, 3 scores, 4 help, 5 about, 6 settings, 7 start canvas.
     * The canvas thread is stopped on each switch and restarted only for 2 and 7. keyState is
     * cleared so no key stays pressed across screens.
     */
    public void showScreen(int screen) {
        previousScreen = currentScreen;
        
        if (gameCanvas != null) {
            gameCanvas.stopThread();
        }
        
        gameCanvas.keyState = 0;
        
        switch (screen) {
            case 1:
				display.setCurrent(gameCanvas);     
                showMainMenu();
                break;
            case 2:
                if (previousScreen != 2)
                	display.setCurrent(gameCanvas);                
                // A game that is not yet running opens on its game menu; gameRunning then stays
                // true until onGameOver.
                if (!gameRunning) {
                    display.setCurrent(gameCanvas);
                    gameCanvas.showGameMenu();
                }
            	gameCanvas.startThread();
                gameRunning = true;
               	break;
			case 3:
                Form scoreForm = new Form(getText(1));
               	
                for (int i = 0; i < entryCount; i++) {
                    scoreForm.append(
                        new StringItem("", entryNames[i] + " " + entryScores[i] + "\n"));
                }
                
                scoreForm.addCommand(backCommand);                
				scoreForm.setCommandListener(this);
                display.setCurrent(scoreForm);
                break;
            case 4:
                display.setCurrent(helpForm);
                break;
            case 5:
                display.setCurrent(aboutForm);
                break;
            case 6:
                display.setCurrent(settingsList);
                break;
            case 7:
                gameCanvas.firstStart = true;
                display.setCurrent(gameCanvas);
                gameCanvas.startThread();
                break;
        }
        
        currentScreen = screen;
    }
    /**
     * Rebuilt on each visit from the command labels, which commandAction matches by text. Resume
     * replaces play while a game runs.
     */
    public void showMainMenu() {
        mainMenu = new List("", List.IMPLICIT);
        
        if (gameRunning) {
        	mainMenu.append(resumeCommand.getLabel(), null);  
        }
        else {
			mainMenu.append(playCommand.getLabel(), null);        
        }
        
		mainMenu.append(helpCommand.getLabel(), null);     
        
		if (optionsEnabled)
         	mainMenu.append(settingsCommand.getLabel(), null);
			 
		if (scoresEnabled)
         	mainMenu.append(scoreCommand.getLabel(), null);
			
		if (aboutEnabled)
         	mainMenu.append(aboutCommand.getLabel(), null);

		mainMenu.append(exitCommand.getLabel(), null);     
	        
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);    
	}

	/**
     * Handles the command event.
     */
    public void commandAction(Command c, Displayable s) {
        // Commands are matched by identity first. Main-menu selections are then matched by label,
        // and commands from other screens go to handleNameCommand, which covers the name box and
        // quit.
        if (c == exitCommand) {
        	destroyApp(false);
        	notifyDestroyed();
        } else if (c == playCommand || c == resumeCommand){
        	navigate(2);
        } else if (c == resumeCommand){
        	navigate(2);        
        } else if (c == helpCommand){
           	navigate(4);        
        } else if (c == scoreCommand) {
            navigate(3);            
        } else if (c == aboutCommand) {
            navigate(5);                        
        } else if (c == backCommand) {
            // Leaving settings applies the checked items, and an option not in the list is set
            // off. Vibration goes to the canvas, and sounds stop when music is turned off.
            if (s == settingsList) {
                setOptions(musicIndex != -1 ? settingsList.isSelected(musicIndex) : false,    
                    soundIndex != -1 ? settingsList.isSelected(soundIndex) : false, 
                    vibrateIndex != -1 ? settingsList.isSelected(vibrateIndex) : false);
			
                if (vibrateIndex != -1)
				    gameCanvas.setVibrate(settingsList.isSelected(vibrateIndex));                
                
    			if (!musicEnabled)
            		gameCanvas.stopSounds();                    
            }
		
        	navigate(1);                    
        } else if (c == mainMenuCommand) {
        	navigate(1);                                
        } else if (c == settingsCommand) {
            navigate(6);            
        }                
        
        // An implicit list reports a selection as a command of its own, so the chosen label
        // decides the target screen.
        if (s == mainMenu) { 
            String str = mainMenu.getString(mainMenu.getSelectedIndex());
            
            if (str.equals(resumeCommand.getLabel()) || str.equals(playCommand.getLabel())) {                    
            	navigate(2);
            }
            if (str.equals(helpCommand.getLabel())) {            
            	navigate(4);        
            }
            if (str.equals(scoreCommand.getLabel())) {
            	navigate(3);            
            }
            if (str.equals(aboutCommand.getLabel())) {
               	navigate(5);            
            }
            if (str.equals(settingsCommand.getLabel())) {
               	navigate(6);            
            }
            if (str.equals(exitCommand.getLabel())) {
                destroyApp(false);
			   	notifyDestroyed();
            }                            
        } else {
            handleNameCommand(c, s);
        }
        
    }
    
    /**
     * Called when the MIDlet is destroyed.
     */        
    public void destroyApp(boolean forceUnload) {
   	    // Stops the canvas thread, clears the display and saves the option flags.
   	    if (gameCanvas != null)
            gameCanvas.stopThread();
        if (getGameCanvas() != null)
        	getGameCanvas().stopThread();
        display.setCurrent(null);
    	saveOptions(forceUnload);
    }
    
    /**
     * Called when the MIDlet is paused.
     */    
    public void pauseApp() {
    	// Pausing takes the same path as destroying, and startApp later reshows currentScreen.
    	destroyApp(false);
    }
    
    /**
     * Called when the game is over.
     */    
    public void onGameOver() {
        gameRunning = false;

        if (scoresEnabled) {
        	// May block in showNameInput until the player names the score.
        	finishLevel(gameCanvas.getTotalScore());        
	    	navigate(3);
            // Set after navigate, so it overrides the value showScreen just stored.
            previousScreen = 1;
        }
        else
       		navigate(7);        
    }
    
	/**
	 * Turns caching off, so setResourceOwner does not preload the resource file and reads go
	 * through the stream or the record store.
	 */
	public MainMidlet() {     
        setCacheEnabled(false);
    }

    /**
     * Called to create a reference to a GameCanvas class.
     */    
	public GameCanvas createGameCanvas() {
        // Keeps the new canvas in lastGameCanvas as well as returning it.
        return lastGameCanvas = new GameCanvas(this);            
	}

    public void navigate(int pScreen) {
        showScreen(pScreen);
    }
}
