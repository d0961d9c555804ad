/*
 * Plays the packaged game through an emulated phone, one test per task the player can do. Each
 * test builds a Phone, steps it to the main menu or into play, then presses keys, chooses list
 * entries or gives commands, and checks the screens, the game fields read by reflection, and the
 * saved records. The field phone holds the running emulator so that the @After method can close it
 * even when an assertion fails. The helpers playing and reached give the two common starting
 * points: a first level under play, and a restarted game whose saved settings already name a later
 * level and score.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Locale;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** One test for each job in JOBS.md, played through MicroEmulator on the shipped data files. */
public class JobsTest {
    /**
     * Stays null until a test builds its Phone, so quit has nothing to close when construction
     * itself threw.
     */
    Phone phone;

    @After
    public void quit() {
        if (phone != null)
            phone.quit();
    }

    /**
     * Joins the entries with "|": a list of Music, Sound and Vibrate gives "Music|Sound|Vibrate",
     * the form the menu assertions compare.
     */
    static String entries(List list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
            text.append(i > 0 ? "|" : "").append(list.getString(i));
        return text.toString();
    }

    /**
     * Concatenates the item texts with no separator, so any line breaks come from the items, as in
     * "BERT 340\nANNA 120\n". Every item must be a StringItem or the cast throws.
     */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            text.append(((StringItem)form.get(i)).getText());
        return text.toString();
    }

    /** A started game, past the difficulty menu (normal) and the briefing, at play. */
    static Phone playing() {
        Phone phone = new Phone().toMenu();
        phone.play();
        // Mode 5 is the difficulty menu and '5' takes the entry under the cursor. Mode 1 is the
        // briefing, and the next '5' starts play in mode 0.
        phone.waitMode(5);
        phone.press('5');
        phone.waitMode(1);
        phone.press('5');
        phone.waitMode(0);
        return phone;
    }

    /** A game whose saved progress has reached the given level, started again. */
    static Phone reached(int level, int score) {
        Phone phone = new Phone().toMenu();
        // The settings are written before quitting, so the restart, which keeps the record stores,
        // reads them.
        Phone.call(phone.midlet, "putSetting", "Level", "" + level, true);
        Phone.call(phone.midlet, "putSetting", "Score", "" + score, true);
        phone.quit();
        return phone.start().toMenu();
    }

    @Test
    public void startShowsLoadingThenMainMenu() {
        phone = new Phone();
        // The loading screen is the game canvas, shown before toMenu presses its key.
        phone.waitFor("loading screen", () -> phone.current() == phone.canvas());
        phone.toMenu();
        assertNotNull("trial start stamp", phone.record("TS"));
    }

    @Test
    public void mainMenuListsItsEntries() {
        phone = new Phone().toMenu();
        assertEquals("Start game|Help|Settings|High scores|About|Exit", entries((List)phone.current()));
        ((List)phone.current()).set(1, new String("Help"), null);
        phone.choose("Help");
        assertTrue("an entry equal to the label, not the same string", phone.current() instanceof Form);
    }

    @Test
    public void helpAndAboutFormsGoBack() {
        phone = new Phone().toMenu();
        phone.choose("Help");
        assertTrue(text((Form)phone.current()).startsWith("Move the scope"));
        phone.command("backCommand");
        phone.choose("About");
        String about = text((Form)phone.current());
        assertTrue(about, about.contains("Sample Games GmbH") && about.endsWith("Version: 1.0.0"));
        phone.command("backCommand");
        assertSame(Phone.get(phone.midlet, "mainMenu"), phone.current());
    }

    @Test
    public void settingsAreAppliedSavedAndReadAtNextStart() {
        phone = new Phone().toMenu();
        // Five sound ids are held while all three settings are on.
        assertEquals(5, ((java.util.Vector)Phone.get(phone.canvas(), "soundIds")).size());
        phone.choose("Settings");
        List settings = (List)phone.current();
        assertEquals("Music|Sound|Vibrate", entries(settings));
        assertTrue(settings.isSelected(0) && settings.isSelected(1) && settings.isSelected(2));
        // Unticks Music only. Back applies it at once, and the restart below must neither load any
        // sound nor show Music ticked.
        settings.setSelectedIndex(0, false);
        phone.command("backCommand");
        assertFalse((Boolean)Phone.get(phone.midlet, "musicEnabled"));
        phone.quit();
        phone.start().toMenu();
        assertEquals("no sound loaded or played", 0, ((java.util.Vector)Phone.get(phone.canvas(), "soundIds")).size());
        phone.choose("Settings");
        settings = (List)phone.current();
        assertFalse(settings.isSelected(0));
        assertTrue(settings.isSelected(1) && settings.isSelected(2));
    }

    @Test
    public void highScoresAreKeptAcrossStarts() {
        phone = new Phone().toMenu();
        Phone.call(phone.midlet, "insertScore", 120, "ANNA");
        Phone.call(phone.midlet, "insertScore", 340, "BERT");
        Phone.call(phone.midlet, "saveProgress");
        phone.quit();
        phone.start().toMenu();
        phone.choose("High scores");
        assertEquals("BERT 340\nANNA 120\n", text((Form)phone.current()));
    }

    @Test
    public void newGameChoosesDifficultyThenShowsTheScrollableBriefing() {
        phone = new Phone().toMenu();
        phone.play();
        phone.waitMode(5);
        // One entry down from where the cursor starts gives difficulty 2.
        phone.press('8');
        phone.press('5');
        phone.waitMode(1);
        assertEquals(2, phone.gameInt("difficulty"));
        assertEquals(0, phone.gameInt("currentLevel"));
        phone.waitFor("briefing", () -> Phone.get(phone.game(), "lines") != null);
        // The lines hold the briefing from string 220 in the game's own text form, as the expected
        // value shows.
        assertEquals("TRAINING@CAMP=/", ((String[])Phone.get(phone.game(), "lines"))[0]);
        phone.press('8');
        phone.waitFor("scrolled down", () -> phone.gameInt("firstLine") > 0);
        int first = phone.gameInt("firstLine");
        phone.press('2');
        phone.waitFor("scrolled up", () -> phone.gameInt("firstLine") < first);
        phone.press('5');
        phone.waitMode(0);
    }

    @Test
    public void playingShootsScoresReloadsMovesAndCountsDown() {
        phone = playing();
        // The first training soldier stands under the scope. One hit adds 100, spends one of the
        // seven bullets, and raises levelProgress to 34, about a third.
        phone.fire();
        phone.waitFor("hit", () -> phone.gameInt("score") == 100);
        assertEquals(6, phone.gameInt("ammo"));
        phone.waitFor("progress", () -> phone.gameInt("levelProgress") == 34);
        phone.press('0');
        // Ammo reads -1 while reloading, then 7 again.
        phone.waitFor("reloading", () -> phone.gameInt("ammo") == -1);
        phone.waitFor("reloaded", () -> phone.gameInt("ammo") == 7);
        int x = phone.gameInt("scrollX");
        phone.hold('6', 300);
        phone.waitFor("scope moved right", () -> phone.gameInt("scrollX") > x);
        phone.display().keyPressed('4');
        phone.press('5');
        // Pressing and releasing 5 while 4 is down must leave the state that 4 set, which reads
        // 16.
        assertEquals("4 still held after 5 is let go", 16L, Phone.call(phone.canvas(), "getKeyState"));
        phone.display().keyReleased('4');
        // The third training spawn comes at second 3. So spawnIndex 3 implies at least 3000 ms
        // elapsed.
        phone.waitFor("second soldier on schedule", () -> phone.gameInt("spawnIndex") >= 3);
        assertTrue(phone.gameInt("elapsed") >= 3000);
    }

    @Test
    public void winningALevelSavesProgressAndGoesOn() {
        phone = playing();
        phone.fire();
        // Training soldiers appear at seconds 0, 3 and 6. Firing 100 ms after each gives three
        // hits, enough progress to win and reach mode 2.
        for (int second = 3; second <= 6; second += 3) {
            int at = second * 1000;
            phone.waitFor("next soldier", () -> phone.gameInt("elapsed") > at + 100);
            phone.fire();
        }
        phone.waitMode(2);
        int score = phone.gameInt("score");
        // Three hits make 300, and the time bonus must push the score past that.
        assertTrue("hits and time bonus", score > 300);
        assertEquals(score, phone.gameInt("totalScore"));
        assertEquals("1", Phone.call(phone.midlet, "getSetting", "Level"));
        assertEquals("" + score, Phone.call(phone.midlet, "getSetting", "Score"));
        // "1" is the saved difficulty of the game started through playing.
        assertEquals("1", Phone.call(phone.midlet, "getSetting", "Difficult"));
        phone.press('5');
        phone.waitMode(1);
        assertEquals(1, phone.gameInt("currentLevel"));
    }

    @Test
    public void runningOutOfTimeFailsAndFireRetries() {
        phone = playing();
        // Ten milliseconds before level 0's 60-second time-out, so mode 3 (failed) follows at
        // once, and fire restarts level 0.
        Phone.set(phone.game(), "elapsed", 59990);
        phone.waitMode(3);
        phone.press('5');
        phone.waitMode(1);
        assertEquals(0, phone.gameInt("currentLevel"));
    }

    @Test
    public void leftSoftKeyPausesAndPlayResumes() {
        phone = playing();
        phone.waitFor("playing", () -> phone.gameInt("elapsed") > 300);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("main menu", () -> phone.current() == Phone.get(phone.midlet, "mainMenu"));
        assertEquals("Resume game", ((List)phone.current()).getString(0));
        // Waits for the pause to take hold, then checks that elapsed stays still for 300 ms.
        Phone.sleep(100);
        int elapsed = phone.gameInt("elapsed");
        Phone.sleep(300);
        assertEquals(elapsed, phone.gameInt("elapsed"));
        phone.play();
        // Resuming returns straight to play, with no briefing.
        assertEquals(0, phone.mode());
        phone.waitFor("time goes on", () -> phone.gameInt("elapsed") > elapsed);
    }

    @Test
    public void continueAndSelectLevelAfterProgress() {
        phone = reached(2, 0);
        phone.play();
        // With saved progress, play opens mode 4, and its first entry continues at the saved level
        // 2.
        phone.waitMode(4);
        phone.press('5');
        phone.waitMode(1);
        assertEquals(2, phone.gameInt("currentLevel"));
        phone.quit();
        phone.start().toMenu().play();
        phone.waitMode(4);
        phone.press('8');
        phone.press('8');
        phone.press('5');
        // Two steps down then fire opens level selection, mode 6, with the cursor on 1. One step
        // up picks level 0.
        phone.waitMode(6);
        assertEquals(1, phone.gameInt("menuCursor"));
        phone.press('2');
        phone.press('5');
        phone.waitMode(1);
        assertEquals(0, phone.gameInt("currentLevel"));
    }

    @Test
    public void finishingTheGameAsksTheNameAndShowsTheHighScores() {
        // Level 5 is the ending. Its text is shown, then the name box, and the carried score of
        // 420 appears as "ACE 420". bestLevel ends at -1.
        phone = reached(5, 420);
        phone.play();
        phone.waitMode(4);
        phone.press('5');
        phone.waitMode(1);
        phone.waitFor("ending text", () -> Phone.get(phone.game(), "lines") != null);
        assertTrue(((String[])Phone.get(phone.game(), "lines"))[0].startsWith("MISSION@ACCOMPLISHED"));
        phone.press('5');
        phone.waitFor("name box", () -> phone.current() instanceof TextBox);
        ((TextBox)phone.current()).setString("ACE");
        phone.command("startCommand");
        phone.waitFor("high scores", () -> phone.current() instanceof Form);
        assertEquals("ACE 420\n", text((Form)phone.current()));
        assertEquals(-1, phone.gameInt("bestLevel"));
    }

    @Test
    public void theStringTableFollowsThePhonesLocale() {
        Locale locale = Locale.getDefault();
        // The locale is changed only while the Phone starts, when the string table is chosen, and
        // restored in finally so later tests keep the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            phone = new Phone().toMenu();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Spiel starten", ((List)phone.current()).getString(0));
    }

    @Test
    public void exitSavesAndClosesTheMidlet() {
        phone = new Phone().toMenu();
        phone.choose("Settings");
        ((List)phone.current()).setSelectedIndex(2, false);
        phone.command("backCommand");
        phone.choose("Exit");
        // Phone.current returns null once the MIDlet has been closed.
        assertNull("closed", phone.current());
        DataInputStream settings = phone.record("RSAD8");
        try {
            // The record holds a count of 1, then the key "cfg" and its value.
            assertEquals(1, settings.readInt());
            assertEquals("cfg", settings.readUTF());
            assertEquals("110", settings.readUTF());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
