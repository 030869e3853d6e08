/*
 * Plays the game end to end on the emulator, each test with a fresh Phone whose MIDlet is
 * destroyed afterwards. Tests reach RaceScreen's numbered states with menu choices, keys and
 * ticks. They read or plant fields to check money, upgrades, saves, collisions, tunes and the
 * menu. continueFrom plants a save and restarts the same emulator so the record store survives,
 * and raceFromUpgrades runs from the shop to the result state 104.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of JOBS.md, each from the real start: RaceMidlet on the headless device.
 */
public class RaceMidletTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        this.phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        this.phone.destroy();
    }

    /** Writes the save, restarts the program and continues the career into the upgrade screen. */
    private RaceScreen continueFrom(final int... save) throws Exception {
        Phone.writeSave(save);
        // The save must be written before the restart, because the menu and its Continue entry are
        // built when the new MIDlet starts.
        this.phone.destroy();
        this.phone.restart();
        this.phone.choose("Continue");
        this.phone.tickUntil(101, false);
        return this.phone.screen();
    }

    /** From the upgrade screen, skips the event card and drives the race to its result. */
    private void raceFromUpgrades(final boolean steer) throws Exception {
        this.phone.shopToEvents();
        this.phone.startRace();
        this.phone.tickUntil(104, steer);
    }

    @Test
    public void startShowsTheMainMenuWithoutContinue() {
        // A fresh memory store holds no save, so only two items show.
        final List menu = this.phone.menu();
        assertEquals("Racing Career", menu.getTitle());
        assertEquals(2, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(1));
    }

    @Test
    public void newGamePagesTheIntroThenTheDriverChoiceThenTheShop() throws Exception {
        this.phone.choose("New game");
        this.phone.tickUntil(110, false);
        final RaceScreen screen = this.phone.screen();
        // The intro is longer than one page, so one FIRE scrolls it by exactly one page.
        assertTrue(screen.lineCount > screen.visibleLines);
        this.phone.key(Phone.FIRE);
        assertEquals(screen.visibleLines, screen.scrollOffset);
        this.phone.pageUntil(100);
        this.phone.key(Phone.FIRE);
        this.phone.tickUntil(101, false);
        assertEquals(100000, screen.money);
        // Engine level is stored shifted left by 10, so 50 is held as 51200.
        assertEquals(50, screen.engineLevel >> 10);
        assertEquals(50, screen.tireLevel);
        assertEquals(50, screen.bodyLevel);
    }

    @Test
    public void shopBuysAndSellsFivePointsAndRefusesToContinueOnBareTires() throws Exception {
        // Save fields: track 1, season 1, money 100000, points 0, engine 50 << 10, tires 0, body
        // 50, research 0, gears 0, then 50, picture 3, event -1 and seed 7. With tires at 0 the
        // shop must refuse to leave.
        RaceScreen screen = this.continueFrom(1, 1, 100000, 0, 51200, 0, 50, 0, 0, 50, 3, -1, 7);
        this.phone.keys(Phone.RIGHT, 4);
        this.phone.key(Phone.FIRE);
        assertEquals(101, this.phone.state());
        // Back on the first item, ten UP presses buy only eight steps of five points at 7500 each:
        // 40 points for 60000.
        this.phone.keys(Phone.LEFT, 4);
        this.phone.keys(Phone.UP, 10);
        assertEquals(40, screen.tireAdjust);
        assertEquals(100000 - 8 * 7500, screen.money);
        // One DOWN sells a step back at its full price.
        this.phone.key(Phone.DOWN);
        assertEquals(35, screen.tireAdjust);
        assertEquals(100000 - 7 * 7500, screen.money);
        this.phone.shopToEvents();
        // Leaving the shop applies the adjustment: 0 plus 35.
        assertEquals(35, screen.tireLevel);
    }

    @Test
    public void eventCardShowsItsEffect() throws Exception {
        this.phone.newGameToEvents();
        final RaceScreen screen = this.phone.screen();
        this.phone.key(Phone.FIRE);
        this.phone.tickUntil(103, false);
        // Text number for each event type, indexed by eventType; types 6 and 7 share text 39.
        final int[] texts = {32, 33, 34, 35, 36, 37, 39, 39, 40, 41, 42, 43, 82, 83, 84};
        assertTrue(screen.textContent.startsWith(TextBundle.getString(texts[screen.eventType])));
        // Event 0 pays money and event 8 takes some, so the new game's 100000 moves up or down.
        if (screen.eventType == 0) {
            assertTrue(screen.money > 100000);
        }
        if (screen.eventType == 8) {
            assertTrue(screen.money < 100000);
        }
        this.phone.pageUntil(1);
    }

    @Test
    public void raceRunsLapsAgainstTheClockAndWearsTheCar() throws Exception {
        this.phone.newGameToEvents();
        final RaceScreen screen = this.phone.screen();
        // After thirty seconds of ticks, the total must lie between 0 and 60000, the lap count
        // must still be 0 and raceState must be 1.
        screen.raceTimeTotal = 600000;
        this.phone.startRace();
        assertEquals(2, this.phone.state());
        for (int i = 0; i < 300 && this.phone.state() == 2; ++i) {
            this.phone.steer();
            screen.tick(100, i);
        }
        assertEquals(0, ((int[]) Phone.get(screen, "lapNumber"))[0]);
        assertEquals(1, Phone.get(screen, "raceState"));
        assertTrue(screen.raceTimeTotal > 0 && screen.raceTimeTotal < 60000);
        final javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(176, 182);
        screen.drawScreen(frame.getGraphics());
        final int[] pixel = new int[1];
        // The pixel at 88, 40 of a drawn frame must have more blue than red.
        frame.getRGB(pixel, 0, 1, 88, 40, 1, 1);
        assertTrue((pixel[0] & 0xFF) > (pixel[0] >> 16 & 0xFF));
        final int engine = screen.engineLevel;
        // Steering hard right until the offset reaches 16384, then one more tick, must cost engine
        // level.
        screen.keyReleased(Phone.LEFT);
        screen.keyReleased(Phone.DOWN);
        screen.keyPressed(Phone.RIGHT);
        final int[] offset = (int[]) Phone.get(screen, "carOffsetX");
        for (int i = 0; i < 100 && offset[0] < 16384; ++i) {
            screen.tick(100, i);
        }
        screen.tick(100, 0);
        assertTrue(screen.engineLevel < engine);

        // Car 0 comes from the right and car 1 from the left: a side hit pushes each back its way.
        final int[] position = (int[]) Phone.get(screen, "carPosition");
        final int[] before = (int[]) Phone.get(screen, "prevPosition");
        final int[] offsetBefore = (int[]) Phone.get(screen, "prevOffsetX");
        position[1] = position[0] + 100;
        // Car 2 is placed 12800 ahead, so only cars 0 and 1 meet.
        position[2] = position[0] + 12800;
        before[0] = position[0];
        before[1] = position[1];
        offsetBefore[0] = 5120;
        offsetBefore[1] = -5120;
        offset[0] = 2560;
        offset[1] = -2560;
        final java.lang.reflect.Method collide = RaceScreen.class.getDeclaredMethod("handleCollisions", int.class, int.class);
        collide.setAccessible(true);
        collide.invoke(screen, 100, 0);
        // Each car moved 2560 toward the other during the tick and ends 512 beyond its offset from
        // before the tick: 5120 + 512 = 5632.
        assertEquals(5632, offset[0]);
        assertEquals(-5632, offset[1]);

        // Car 0 runs into car 1 from behind: car 1 is pushed on to one segment ahead.
        position[0] = 1380;
        // Car 0 advanced from 1280 to 1380 while car 1 stood at 1480, closing to 100 behind; after
        // the push, car 1 is 128 ahead.
        before[0] = 1280;
        position[1] = 1480;
        before[1] = 1480;
        offset[0] = offset[1] = offsetBefore[0] = offsetBefore[1] = 0;
        collide.invoke(screen, 100, 0);
        assertEquals(128, position[1] - position[0]);
    }

    @Test
    public void raceResultPaysThePrizeAndSavesTheCareer() throws Exception {
        this.phone.newGameToShop();
        final RaceScreen screen = this.phone.screen();
        // Eight UP presses on the first shop item, then two items right and eight more, spend
        // money on upgrades before the stake is read.
        this.phone.keys(Phone.UP, 8);
        this.phone.key(Phone.RIGHT);
        this.phone.key(Phone.RIGHT);
        this.phone.keys(Phone.UP, 8);
        final int money = screen.money;
        this.raceFromUpgrades(true);
        final String result = screen.textContent;
        // Text 53 marks a paid prize, whose amount is the last word of the result text; without
        // it, the test expects place 20.
        if (result.indexOf(TextBundle.getString(53)) >= 0) {
            final int prize = Integer.parseInt(result.substring(result.lastIndexOf(' ') + 1));
            assertEquals(money + prize, screen.money);
            assertTrue(result.startsWith(TextBundle.getString(51) + " " + screen.getRacePosition()));
        } else {
            assertEquals(20, screen.getRacePosition());
        }
        assertTrue(screen.rank >= 1);
        assertTrue(Phone.saveExists());
        final RaceScreen saved = new RaceScreen();
        saved.initGame(this.phone.midlet);
        saved.loadSave();
        // The saved career has moved on to track 2 and keeps the points.
        assertEquals(2, Phone.get(saved, "trackNumber"));
        assertEquals(screen.positionPoints, saved.positionPoints);
    }

    @Test
    public void fourthTrackRollsTheSeasonOver() throws Exception {
        // After this race the season rolls over to 2 and the points reset; the save then holds
        // track 1 of season 2.
        final RaceScreen screen = this.continueFrom(4, 1, 200000, 30, 51200, 5, 5, 0, 0, 50, 3, -1, 7);
        this.raceFromUpgrades(false);
        this.phone.pageUntil(105);
        assertTrue(screen.textContent.indexOf("2004") > 0);
        assertEquals(2, screen.seasonNumber);
        assertEquals(0, screen.positionPoints);
        this.phone.pageUntil(107);
        assertTrue(screen.textContent.startsWith(TextBundle.getString(78)));
        this.phone.pageUntil(101);
        final RaceScreen saved = new RaceScreen();
        saved.initGame(this.phone.midlet);
        saved.loadSave();
        assertEquals(1, Phone.get(saved, "trackNumber"));
        assertEquals(2, saved.seasonNumber);
        assertEquals(0, saved.positionPoints);
    }

    @Test
    public void careerEndsAfterTheThirdSeasonWithTheFinalMoneyOnTheMenu() throws Exception {
        // The same last track in season 3 ends the career, and the save is deleted right after the
        // race.
        final RaceScreen screen = this.continueFrom(4, 3, 200000, 30, 51200, 5, 5, 0, 0, 50, 3, -1, 7);
        this.raceFromUpgrades(false);
        assertFalse(Phone.saveExists());
        this.phone.pageUntil(105);
        this.phone.pageUntil(108);
        final int money = screen.money;
        // FIRE on the final state marks the career over; the game loop then calls showMenu, which
        // puts the final money in the menu title.
        this.phone.key(Phone.FIRE);
        assertTrue(screen.isRaceOver());
        this.phone.waitForMenu();
        final List menu = this.phone.menu();
        assertEquals(TextBundle.getString(81) + ": " + money, menu.getTitle());
        assertEquals(2, menu.size());
    }

    @Test
    public void continueAfterARestartRestoresTheCareer() throws Exception {
        this.phone.choose("New game");
        this.phone.tickUntil(110, false);
        final RaceScreen screen = this.phone.screen();
        // Fields are planted during the intro and saved directly, so the restored values cannot
        // come from a race.
        screen.money = 123456;
        screen.tireLevel = 61;
        screen.seasonNumber = 2;
        Phone.set(screen, "trackNumber", 3);
        screen.writeSave();
        this.phone.destroy();
        this.phone.restart();
        assertEquals("Continue", this.phone.menu().getString(1));
        this.phone.choose("Continue");
        this.phone.tickUntil(101, false);
        final RaceScreen continued = this.phone.screen();
        // Continue loads into the fresh screen that showMenu built, not into the old object.
        assertNotSame(screen, continued);
        assertEquals(123456, continued.money);
        assertEquals(61, continued.tireLevel);
        assertEquals(2, continued.seasonNumber);
        assertEquals(3, Phone.get(continued, "trackNumber"));
    }

    @Test
    public void pauseStopsTheMusicAndTheGameGoesOnAfterwards() throws Exception {
        this.phone.choose("New game");
        this.phone.tickUntil(110, false);
        this.phone.key(Phone.FIRE);
        final RaceScreen screen = this.phone.screen();
        assertEquals(-1, Phone.tune());
        MIDletBridge.getMIDletAccess(this.phone.midlet).pauseApp();
        assertEquals(0, Phone.tune());
        // A tick the game loop began before the pause may still end; the paused loop starts none.
        Thread.sleep(100);
        // transitionTimer is compared as an Integer object. It must stay equal for 200 ms while
        // paused and rise after startApp.
        final Object timer = Phone.get(screen, "transitionTimer");
        Thread.sleep(200);
        assertEquals(timer, Phone.get(screen, "transitionTimer"));
        MIDletBridge.getMIDletAccess(this.phone.midlet).startApp();
        Thread.sleep(200);
        assertTrue((Integer) Phone.get(screen, "transitionTimer") > (Integer) timer);
        assertEquals(110, this.phone.state());
        // Resuming keeps the page that was already scrolled.
        assertEquals(screen.visibleLines, screen.scrollOffset);
    }

    @Test
    public void tunesFollowTheScreens() throws Exception {
        this.continueFrom(1, 1, 100000, 0, 51200, 5, 5, 0, 0, 50, 3, -1, 7);
        assertEquals(-1, Phone.tune());
        final Object menuTune = Phone.tunePlayer();
        this.phone.shopToEvents();
        this.phone.startRace();
        assertEquals(-1, Phone.tune());
        // The race starts its own looping tune on a different Player from the shop's.
        assertNotSame(menuTune, Phone.tunePlayer());
        final RaceScreen screen = this.phone.screen();
        // Once raceState is 2 the tune plays once; at the result it loops again.
        for (int i = 0; i < 6000 && (Integer) Phone.get(screen, "raceState") != 2; ++i) {
            screen.tick(100, i);
        }
        assertEquals(1, Phone.tune());
        this.phone.tickUntil(104, false);
        assertEquals(-1, Phone.tune());
    }

    @Test
    public void leaveGoesBackToTheMenuAndExitEndsTheMidlet() throws Exception {
        this.phone.choose("New game");
        this.phone.tickUntil(110, false);
        // -7 is the right soft key, which GameScreen.keyPressed turns into showMenu.
        this.phone.screen().keyPressed(-7);
        this.phone.waitForMenu();
        assertTrue(this.phone.current() instanceof List);
        assertEquals(0, Phone.tune());
        this.phone.choose("Exit");
        // Exit destroys the MIDlet, so the emulator's current MIDlet is no longer this one.
        assertNotSame(this.phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
