import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the real RaceMidlet on MicroEmulator's headless device, in this JVM, as a player would:
 * menu choices, key presses on the shown screen and its ticks. Record stores live in memory.
 */
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    public MIDlet midlet;

    /** Starts the emulator with a fresh memory record store and the MIDlet on it. */
    public Phone() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // waitForMidlet then polls until the new RaceMidlet is current.
        Headless.main(new String[] {"--usesystemclassloader", "RaceMidlet"});
        this.waitForMidlet(before);
    }

    /** Starts the MIDlet again on the same emulator, so the record store is kept. */
    public void restart() throws Exception {
        final MIDlet before = this.midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.waitForMidlet(before);
    }

    private void waitForMidlet(final MIDlet before) throws Exception {
        // Waits at most 250 x 20 ms = 5 s for a RaceMidlet other than before, since the old one
        // may still be current. A timeout does not fail here; later checks do.
        for (int i = 0; i < 250 && !(MIDletBridge.getCurrentMIDlet() instanceof RaceMidlet && MIDletBridge.getCurrentMIDlet() != before); ++i) {
            Thread.sleep(20);
        }
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.waitForMenu();
    }

    public void waitForMenu() throws Exception {
        for (int i = 0; i < 250 && !(this.current() instanceof List); ++i) {
            Thread.sleep(20);
        }
    }

    public void destroy() throws Exception {
        // Destroys only a MIDlet that is still current, so one that left through Exit is not
        // destroyed twice.
        if (MIDletBridge.getCurrentMIDlet() == this.midlet) {
            MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        }
    }

    public Displayable current() {
        return this.midlet == null ? null : Display.getDisplay(this.midlet).getCurrent();
    }

    public List menu() {
        return (List) this.current();
    }

    /** Picks the main-menu item with this label. */
    public void choose(final String label) {
        final List menu = this.menu();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                // Delivers SELECT_COMMAND through the display, as the phone's select key would.
                MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    public RaceScreen screen() {
        return (RaceScreen) this.current();
    }

    public void key(final int keyCode) {
        this.screen().keyPressed(keyCode);
        this.screen().keyReleased(keyCode);
    }

    public void keys(final int keyCode, final int times) {
        for (int i = 0; i < times; ++i) {
            this.key(keyCode);
        }
    }

    /** Pages the shown dialog forward with FIRE until it is left, then ticks to the state. */
    public void pageUntil(final int state) throws Exception {
        final int dialog = this.state();
        // At most 10 FIRE presses. A longer dialog leaves the state unchanged, and tickUntil then
        // fails.
        for (int i = 0; i < 10 && this.state() == dialog; ++i) {
            this.key(FIRE);
        }
        this.tickUntil(state, false);
    }

    public int state() throws Exception {
        return (Integer) get(this.screen(), "screenState");
    }

    /** Ticks the screen (100 ms a tick) until it reaches the state; steers while racing. */
    public void tickUntil(final int state, final boolean steer) throws Exception {
        // Up to 6000 ticks of 100 ms, i.e. ten minutes of game time. The loop counter is passed as
        // the frame number.
        for (int i = 0; i < 6000 && this.state() != state; ++i) {
            // State 2 is the race itself.
            if (steer && this.state() == 2) {
                this.steer();
            }
            this.screen().tick(100, i);
        }
        if (this.state() != state) {
            throw new AssertionError("state " + this.state() + " instead of " + state);
        }
    }

    /** Keeps the car off the walls and away from the car ahead, braking when close behind it. */
    public void steer() throws Exception {
        final int[] position = (int[]) get(this.screen(), "carPosition");
        final int[] offset = (int[]) get(this.screen(), "carOffsetX");
        int target = 0;
        boolean close = false;
        for (int k = 1; k < 3; ++k) {
            // Distance from car 0 to car k along a lap of 38400, wrapped into -19200..19199.
            // Example: k at 100 and car 0 at 38300 give (-38200 + 57600) % 38400 - 19200 = 200, so
            // k is 200 ahead.
            final int ahead = ((position[k] - position[0]) % 38400 + 57600) % 38400 - 19200;
            // A car counts from 128 behind to 768 ahead and within 11520 sideways. The target is
            // then 9000 to the side away from it.
            if (ahead > -128 && ahead < 768 && Math.abs(offset[k] - offset[0]) < 11520) {
                target = offset[k] > 0 ? -9000 : 9000;
                // Brakes only when the car is 1..383 ahead and within 8192 sideways.
                close |= ahead > 0 && ahead < 384 && Math.abs(offset[k] - offset[0]) < 8192;
            }
        }
        final RaceScreen screen = this.screen();
        // All keys are released first, so only this pass's choice stays held.
        screen.keyReleased(LEFT);
        screen.keyReleased(RIGHT);
        screen.keyReleased(DOWN);
        if (close) {
            screen.keyPressed(DOWN);
        }
        // carSpin[0] x 4 is added to the offset before comparing with the target.
        screen.keyPressed(offset[0] + ((int[]) get(screen, "carSpin"))[0] * 4 > target ? LEFT : RIGHT);
    }

    /** Plays from the start of a new game through the intro and driver choice to the shop. */
    public void newGameToShop() throws Exception {
        this.choose("New game");
        this.tickUntil(110, false);
        this.pageUntil(100);
        this.key(FIRE);
        this.tickUntil(101, false);
    }

    /** Plays from the start of a new game to the event screen, buying nothing. */
    public void newGameToEvents() throws Exception {
        this.newGameToShop();
        this.shopToEvents();
    }

    /** Leaves the upgrade shop for the event screen. */
    public void shopToEvents() throws Exception {
        // Four RIGHT presses reach the item on which FIRE leaves the shop.
        this.keys(RIGHT, 4);
        this.key(FIRE);
        this.tickUntil(102, false);
    }

    /** From the event screen, skips the card and starts the race with a key. */
    public void startRace() throws Exception {
        this.key(RIGHT);
        this.key(FIRE);
        this.tickUntil(1, false);
        this.key(FIRE);
    }

    /** Writes a save record in the game's field order: 13 ints, then 20 scores. */
    public static void writeSave(final int... fields) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // 33 big-endian ints: 13 fields, then 20 scores. Fields not given are written as 0.
        for (int i = 0; i < 33; ++i) {
            out.writeInt(i < fields.length ? fields[i] : 0);
        }
        final RecordStore store = RecordStore.openRecordStore("SaveData", true);
        // Adds a record. saveExists accepts exactly one, so writing into a store that already
        // holds one makes it read as no save.
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    public static boolean saveExists() {
        try {
            final RecordStore store = RecordStore.openRecordStore("SaveData", false);
            // Only a store with exactly one record counts as a save.
            final boolean one = store.getNumRecords() == 1;
            store.closeRecordStore();
            return one;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The loop count of the playing tune: -1 loops for ever, 1 plays once, 0 when none plays. */
    public static int tune() throws Exception {
        final Player player = (Player) tunePlayer();
        // A player that is not started reads as 0, the same as none.
        if (player == null || player.getState() != Player.STARTED) {
            return 0;
        }
        return (Integer) get(player, "iLoopCount");
    }

    public static Object tunePlayer() throws Exception {
        final Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(null);
    }

    public static Object get(final Object o, final String name) throws Exception {
        // getDeclaredField searches only the object's own class. A field declared in GameScreen
        // fails here with NoSuchFieldException.
        final Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    public static void set(final Object o, final String name, final Object value) throws Exception {
        final Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(o, value);
    }
}
