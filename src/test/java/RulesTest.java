/*
 * Checks the career rules directly on the RaceScreen of a new game held at the intro: save layout,
 * ranking points, prizes, shop limits and standings payouts. Tests plant fields through career or
 * reflection, call the screen's methods or step through states with keys and ticks. They then read
 * the record store to see what was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the screen of a new game started from RaceMidlet.
 */
public class RulesTest {
    private Phone phone;
    private RaceScreen screen;

    @Before
    public void start() throws Exception {
        this.phone = new Phone();
        this.phone.choose("New game");
        this.phone.tickUntil(110, false);
        this.screen = this.phone.screen();
    }

    @After
    public void stop() throws Exception {
        this.phone.destroy();
    }

    private static int[] savedInts() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("SaveData", false);
        // The record with the highest id is the one written last; its 33 ints are 13 fields
        // followed by 20 scores.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        final int[] ints = new int[33];
        for (int i = 0; i < 33; ++i) {
            ints[i] = in.readInt();
        }
        return ints;
    }

    /**
     * Sets every saved field to a recognisable value. Points, levels, gears, event and scores are
     * fixed, while track, season, money, research and rank vary per case.
     */
    private void career(final int trackNumber, final int season, final int money, final int research, final int rank) throws Exception {
        Phone.set(this.screen, "trackNumber", trackNumber);
        this.screen.seasonNumber = season;
        this.screen.money = money;
        this.screen.positionPoints = 7;
        this.screen.engineLevel = 30 << 10;
        this.screen.tireLevel = 40;
        this.screen.bodyLevel = 60;
        this.screen.researchLevel = research;
        this.screen.gearUpgrades = 4;
        this.screen.eventPicture = 3;
        this.screen.eventType = 5;
        this.screen.randSeed = 99;
        this.screen.rank = rank;
        for (int i = 0; i < 20; ++i) {
            this.screen.scores[i] = i + 1;
        }
    }

    @Test
    public void saveKeepsItsFieldOrderAndCarriesSeasonAndResearchBonuses() throws Exception {
        this.career(2, 2, 5000, 20, 3);
        this.screen.writeSave();
        // Field order: track, season, money, points, engine, tires, body, research, gears, field 9
        // left at 50 by the new game, event picture, event type, seed.
        final int[] plain = {2, 2, 5000, 7, 30 << 10, 40, 60, 20, 4, 50, 3, 5, 99};
        final int[] ints = savedInts();
        for (int i = 0; i < 13; ++i) {
            assertEquals(plain[i], ints[i]);
        }
        // Index 32 holds the last score, 20.
        assertEquals(20, ints[32]);
        final RaceScreen loaded = new RaceScreen();
        loaded.initGame(this.phone.midlet);
        assertTrue(loaded.loadSave());
        assertEquals(5000, loaded.money);
        assertEquals(30 << 10, loaded.engineLevel);
        assertEquals(20, loaded.researchLevel);
        assertEquals(99, loaded.randSeed);
        assertEquals(20, loaded.scores[19]);

        // Rank 1 after track 5 with research 100 saves a new season: track 1, season 3, money 5000
        // + 100000, points 0, engine 50 << 10, tires and body 50, research 0, gears 4 + 20 and
        // scores cleared.
        this.career(5, 2, 5000, 100, 1);
        this.screen.writeSave();
        final int[] season = savedInts();
        assertArrayEquals(new int[] {1, 3, 105000, 0, 51200, 50, 50, 0, 24}, java.util.Arrays.copyOf(season, 9));
        assertEquals(0, season[13]);

        this.career(2, 2, 5000, 0, 1);
        this.screen.writeSave();
        // Rank 1 mid-season with no research adds 10000, so 5000 is saved as 15000.
        assertEquals(15000, savedInts()[2]);
    }

    @Test
    public void rankingGivesTheTopEightPointsAndCountsBetterDrivers() throws Exception {
        final int[] laps = (int[]) Phone.get(this.screen, "lapNumber");
        laps[0] = 3;
        Phone.set(this.screen, "racePosition", 1);
        // A finished race from first place takes 10 of the 39 points a race hands out; the other
        // drivers share the remaining 29.
        this.screen.computeRanking();
        assertEquals(10, this.screen.positionPoints);
        int others = 0;
        for (int i = 0; i < 20; ++i) {
            others += this.screen.scores[i];
        }
        assertEquals(29, others);
        assertEquals(1, this.screen.rank);
        assertTrue(Phone.saveExists());

        // From ninth place no points are won and all 39 go to the others. Rank is one plus the
        // number of drivers above 10 points.
        Phone.set(this.screen, "racePosition", 9);
        this.screen.computeRanking();
        assertEquals(10, this.screen.positionPoints);
        int better = 1;
        others = 0;
        for (int i = 0; i < 20; ++i) {
            others += this.screen.scores[i];
            if (this.screen.scores[i] > 10) {
                ++better;
            }
        }
        assertEquals(29 + 39, others);
        assertEquals(better, this.screen.rank);

        // With one lap and no tires the race counts as place 20; with 1000 money, computeRanking
        // deletes the save.
        laps[0] = 1;
        this.screen.tireLevel = 0;
        assertEquals(20, this.screen.getRacePosition());
        this.screen.money = 1000;
        this.screen.computeRanking();
        assertFalse(Phone.saveExists());
    }

    @Test
    public void prizeFollowsThePlaceAndTheEvent() throws Exception {
        final int[] laps = (int[]) Phone.get(this.screen, "lapNumber");
        // Each case is place, event type and expected money change. First with event 4 earns
        // 180000, tenth with event 10 earns 25000, seventeenth with event 10 loses 10000, and
        // third with no event earns 75000.
        final int[][] cases = {{1, 4, 180000}, {10, 10, 25000}, {17, 10, -10000}, {3, -1, 75000}};
        for (int i = 0; i < cases.length; ++i) {
            laps[0] = 3;
            Phone.set(this.screen, "racePosition", cases[i][0]);
            this.screen.eventType = cases[i][1];
            final int money = this.screen.money;
            this.screen.changeState(4);
            this.phone.tickUntil(104, false);
            assertEquals(cases[i][2], this.screen.money - money);
            // Gains end with text 53 and losses with text 54, each followed by the amount.
            final int line = cases[i][2] > 0 ? 53 : 54;
            assertTrue(this.screen.textContent.endsWith(TextBundle.getString(line) + " " + cases[i][2]));
        }
    }

    @Test
    public void shopRefundsPointsPast100AndHidesFinishedResearch() throws Exception {
        this.phone.pageUntil(100);
        this.phone.key(Phone.FIRE);
        this.phone.tickUntil(101, false);
        // At 98 tires only two points fit under 100, at 1500 each; DOWN then refunds both.
        this.screen.tireLevel = 98;
        this.phone.key(Phone.UP);
        assertEquals(2, this.screen.tireAdjust);
        assertEquals(100000 - 2 * 1500, this.screen.money);
        this.phone.key(Phone.DOWN);
        assertEquals(0, this.screen.tireAdjust);
        assertEquals(100000, this.screen.money);

        // In season 3 with 40 gears, item 3 is skipped both ways: three RIGHT presses land on 4,
        // and LEFT returns to 2.
        this.screen.seasonNumber = 3;
        this.screen.gearUpgrades = 40;
        this.phone.keys(Phone.RIGHT, 3);
        assertEquals(4, this.screen.menuCursor);
        this.phone.key(Phone.LEFT);
        assertEquals(2, this.screen.menuCursor);
    }

    @Test
    public void standingsPayTheLeaderAndEndABrokeCareer() throws Exception {
        this.screen.wrapText("A result");
        this.screen.changeState(104);
        this.phone.tickUntil(104, false);
        // Rank 1 in the standings pays 10000, and the text ends with text 77.
        this.screen.rank = 1;
        this.phone.key(Phone.FIRE);
        this.phone.tickUntil(105, false);
        assertEquals(110000, this.screen.money);
        assertTrue(this.screen.textContent.endsWith(TextBundle.getString(77)));
        // Research at 100 turns into 20 gears and resets to 0 on the next page.
        this.screen.researchLevel = 100;
        this.phone.pageUntil(107);
        assertTrue(this.screen.textContent.startsWith(TextBundle.getString(79)));
        assertEquals(20, this.screen.gearUpgrades);
        assertEquals(0, this.screen.researchLevel);
        this.screen.gearUpgrades = 0;

        this.screen.wrapText("A result");
        this.screen.changeState(104);
        this.phone.tickUntil(104, false);
        // Rank 2 with tires at 0 and only 1000 money ends at state 108. Levels of 50, 0 and 50 are
        // paid out at 500 a point.
        this.screen.rank = 2;
        this.screen.tireLevel = 0;
        this.screen.money = 1000;
        this.phone.key(Phone.FIRE);
        this.phone.tickUntil(108, false);
        assertEquals(1000 + ((50 + 0 + 50) * 500), this.screen.money);
        assertTrue(this.screen.textContent.startsWith(TextBundle.getString(67)));
    }
}
