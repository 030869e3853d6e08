/*
 * Runs a racing career: money, part levels, season and track live in fields, are saved to a
 * one-record RecordStore, and are changed by menu dialogs and by three-car races simulated in
 * fixed point. tick advances the current screenState. State 0 loads art or race data one slice per
 * tick and then switches to requestedState, state 2 runs updateRace, and state 4 pays the prize
 * and calls computeRanking, which saves. Key handlers only set flags, which the physics and the
 * menu handlers read and clear. In a race drawRoad must run first, because it fills drawParams,
 * the row samples and the sprite positions that the other painters read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Car index 0 is the player, and 1 and 2 are the two opponents on the road. The rest of the
 * 20-driver field exists only as the scores array and racePosition. Screen coordinates assume a
 * 176 x 182 display throughout, and angles are in 1/128 degree, so a full turn is 46080.
 */
public class RaceScreen extends GameScreen {
    private RaceMidlet midlet;
    /**
     * Set once the game-over dialog has been paged through. isRaceOver reports it and startNewGame
     * clears it.
     */
    private boolean raceOver = false;
    /**
     * Milliseconds since the player last crossed the line. updateTimer adds to it and every lap
     * wrap of car 0 zeroes it.
     */
    private int raceTicks;
    /**
     * Race clock in three parts. millisAcc holds the sub-second remainder that updateTimer carries
     * into seconds, and seconds carry into minutes.
     */
    private int millisAcc;
    private int seconds;
    private int minutes;
    /**
     * Copies of seconds and minutes taken at the start of each updateTimer call, before the new
     * time is added.
     */
    private int prevSeconds;
    private int prevMinutes;
    private boolean loading;
    private boolean carReset = false;
    private boolean ready = false;
    private boolean paused = false;
    /**
     * Money at the moment the career ended, returned by getSavedMoney. startNewGame zeroes it.
     */
    private int finalMoney;
    private boolean saveLoaded = false;
    /**
     * Pixels the player car is raised on a rising road. drawRoad computes it from the height
     * change just ahead of the car and drawPlayerCar subtracts it from the sprite's y.
     */
    private int crestLift;
    /**
     * Milliseconds left of a cooldown. updateRace counts it down and stops at 0.
     */
    private int crashCooldown;
    private int speedFactor = 1;
    /**
     * The player's place in a 20-driver field. changeState(101) starts it at 20, events 6 and 7
     * set it to 15, and countOvertakes moves it one place per pass. It can stray outside 1..20, so
     * every reader goes through getRacePosition, which clamps it.
     */
    private int racePosition;
    /**
     * Current race of the season, 1..4. buildTrack and the horizon choice use it as an index, and
     * a value above 4 means the season's last race has been run.
     */
    private int trackNumber;
    private int elapsedMod1000 = 0;
    private int phaseTicks = 0;
    private boolean saveExists = false;
    private boolean pending = false;
    /**
     * Current screen: 0 loading, 1 race loaded and waiting for a key, 2 racing, 4 race finished,
     * 100 and up menus and dialogs. requestedState is where state 0 goes once loading passes 100.
     */
    private int screenState;
    private int requestedState;
    /**
     * Sideways offset of each car from the road centre in 1/128 units. It is clamped to +-16384
     * (+-128 whole units) at the walls.
     */
    private int[] carOffsetX;
    /**
     * Distance of each car round the lap in 1/128 segment, so a segment is 128 and the lap is
     * trackLength << 7. A full lap is subtracted whenever a car passes the end.
     */
    private int[] carPosition;
    private boolean[] behindPlayer;
    /**
     * Sideways speed of each car. It moves toward spinLimit, the target that updateCar derives
     * from the steering angle and the speed.
     */
    private int[] carSpin;
    private int[] spinLimit;
    /**
     * Steering angle of each car in 1/128 degree, clamped to +-steerLimit each frame.
     * drawPlayerCar picks the player's sprite frame from it.
     */
    private int[] steerAngle;
    private int[] carSpeed;
    /**
     * nextSegment is where the next pile scan for the player starts. It is two segments past the
     * car's current one, so each segment is checked once as the car passes.
     */
    private int[] nextTrackIndex;
    private int[] nextSegment;
    /**
     * Laps completed, starting at -1 because the grid lies before the line at segment 0. The first
     * crossing makes it 0, and a value above 2 ends the player's race.
     */
    private int[] lapNumber;
    private int[] prevOffsetX;
    private int[] prevPosition;
    /**
     * Base speed of each car. For the player, updateCar recomputes it every frame from tires, gear
     * upgrades and steerBonus. For opponents it is set at load and moved by 256 per overtake.
     */
    private int[] maxSpeed;
    /**
     * Opponent sprite placement written by drawRoad each frame: screen anchor, size frame, the
     * road row that orders drawing, and whether the car is in view.
     */
    private int[] screenX;
    private int[] screenY;
    private int[] spriteIndex;
    private int[] spriteDepth;
    private boolean[] spriteVisible;
    /**
     * Fill width of the speed bar when it was last drawn, so drawHud can skip small changes.
     */
    private int speedBarPrev;
    /**
     * Place and lap shown in the HUD boxes last time. They are compared by drawLapCounter and
     * drawHorizon to decide what needs repainting.
     */
    private int lastPosition;
    private int lastLap;
    /**
     * transitionTimer counts milliseconds since the last state change, up to 20000.
     * transitionProgress is the loading percentage that state 0 advances and drawLoadingScreen
     * shows.
     */
    private int transitionTimer = 0;
    private int transitionProgress = 0;
    /**
     * Three pile fragments thrown when the player hits a pile, reused in ring order through
     * sparkIndex. Their positions are kept in 1/32 pixel.
     */
    private int[] sparkVelX;
    private int[] sparkVelY;
    private boolean[] sparkActive;
    private int[] sparkX;
    private int[] sparkY;
    private int sparkIndex;
    /**
     * Race images loaded by loadRaceStep. releaseImages drops most of them when the app stops.
     */
    private Image horizonImage;
    private Image carImage;
    private Image pileImage;
    private Image speedBarImage;
    private Image dustImage;
    private Image opponentImage;
    private Image countdownImage;
    private Image overlayImage;
    /**
     * Sixteen rain streaks with positions in 1/128 pixel and speed 3..5. They are animated only
     * while rainOn is set.
     */
    private int[] rainX;
    private int[] rainY;
    private int[] rainSpeed;
    /**
     * Milliseconds since the countdown began, or since the race ended once raceState is 2.
     * updateRace stops adding to it past 16000.
     */
    private int startTimer;
    private boolean rainOn;
    /**
     * Left x of the horizon tile, in 0 .. image width - 1, recomputed by drawRoad from heading and
     * lateral offset.
     */
    private int horizonOffset = 0;
    /**
     * Heading of each of the 300 track samples, kept in 0..46079 (1/128 degree).
     */
    private int[] headings;
    /**
     * Elevation of each sample after smoothing, in the scale that projectScale takes.
     */
    private int[] smoothedHeights;
    /**
     * Roadside feature of each sample: 0 none, 5 and 6 curve signs, 7 and 8 piles, 9 the start
     * gate. drawRoadObject also draws codes 1 and 4.
     */
    private int[] trackFeatures;
    private int[] dustX;
    private int[] dustY;
    private int[] dustLife;
    private int dustIndex;
    private int rainTimer;
    /**
     * Near left edge, near right edge, screen row, lift and feature of each drawn road row (index
     * 1..13). drawRoad writes them and drawFrame reads them.
     */
    private int[] sampleLeftX;
    private int[] sampleRightX;
    private int[] sampleY;
    private int[] sampleFeature;
    private int[] sampleScale;
    /**
     * Index of the last road row drawRoad produced. It is below 13 when the loop stops on a road
     * that turns back toward the camera.
     */
    private int lastRow = 0;
    /**
     * Eleven ints per road row for 14 rows, in the order storeSegment writes them.
     */
    private int[] drawParams;
    /**
     * 0 during the countdown, 1 while racing, 2 after the player finished or broke down.
     */
    private int raceState;
    private int horizonLimit = 16896;
    /**
     * Sine of 0..90 whole degrees, scaled so that 1.0 is about 256. initGame builds it.
     */
    private int[] sinTable;
    /**
     * needsFullRedraw makes drawHorizon paint the strip above roadTop once. firstFrame forces the
     * HUD boxes and speed bar to repaint and is cleared by drawLapCounter.
     */
    private boolean needsFullRedraw;
    private boolean firstFrame;
    /**
     * Top of the farthest road row, lifted by elevation. drawHorizon and drawRoad use it to hide
     * the horizon and ground behind a crest.
     */
    private int horizonY = 121;
    /**
     * Input flags set by onKeyPressed. The steering, accel, brake and select flags stay set until
     * the key is released or a menu handler consumes them. incPressed and decPressed are cleared
     * at the end of every press.
     */
    private boolean steerLeft;
    private boolean steerRight;
    private boolean brakePressed;
    private boolean accelPressed;
    private boolean selectPressed;
    private boolean incPressed;
    private boolean decPressed;
    /**
     * Write position shared by appendHeadings and appendSmoothed while a track is being built.
     */
    private int sampleCount;
    /**
     * horizonEdge is the screen row of the horizon line, and roadTop is the top of the race view.
     * Both are set in race load step 10.
     */
    private int horizonEdge;
    private int trackLength;
    private int roadTop;
    private static Random random;
    private List menuList = null;
    public int textWidth;
    public int textAreaHeight;
    public int textX;
    public int textTop;
    /**
     * Start and end index into textContent of each wrapped line, filled by wrapText.
     */
    public int[][] lineRanges;
    public boolean textCentered = true;
    public Font font;
    public int fontHeight;
    public String textContent;
    /**
     * Size of the page arrows and of the close box, also used as the top margin of dialog text. It
     * is the width of 'w' plus 2.
     */
    public int arrowSize;
    public int money;
    /**
     * Engine condition in percent shifted left by 10, so 51200 is 50 percent and wear can remove
     * fractions of a percent. Tire, body and research levels are plain percent.
     */
    public int engineLevel;
    public int tireLevel;
    public int bodyLevel;
    public int researchLevel;
    /**
     * Price of one percent of each part. upgradeStep is how many percent one press buys.
     */
    public int engineCost;
    public int tireCost;
    public int bodyCost;
    public int researchCost;
    public int upgradeStep;
    /**
     * Grows by 20 each time research reaches 100. It raises the player's top speed, steering rate
     * and steering limit.
     */
    public int gearUpgrades;
    /**
     * Event effects. speedBonus feeds the steering rate, the steering limit and the spin rate,
     * steerBonus feeds the player's maxSpeed, and trickBonus is zeroed after the event menu.
     */
    public int speedBonus;
    public int steerBonus;
    public int trickBonus;
    /**
     * Opponent strength. Opponents run at (300 + opponentPace) / 400 of their acceleration and top
     * speed.
     */
    public int opponentPace;
    /**
     * Engine wear per millisecond against a wall, and the base damage of a rear collision or pile
     * hit.
     */
    public int engineWearRate;
    public int damageRate;
    /**
     * Seed for the two LCGs in handleEventMenu and computeRanking. It is saved with the career, so
     * the standings sequence continues across sessions.
     */
    public int randSeed;
    public int seasonNumber;
    /**
     * Index into images for the event dialog picture. eventType is the drawn event, or -1 when
     * skipped, and later race and prize code reads it.
     */
    public int eventPicture;
    public int eventType;
    /**
     * The player's season points. scores holds the points of the other 20 drivers, and only its
     * first 20 slots are saved.
     */
    public int positionPoints;
    public int raceTimeTotal;
    public int[] scores = new int[32];
    public String headerText;
    /**
     * The player's standing: 1 plus the number of drivers with strictly more points.
     */
    public int rank;
    /**
     * Distance at which each opponent's sprite size was last chosen, for the 200-unit hysteresis
     * in drawRoad.
     */
    private int[] lastDistance;
    public boolean hasSavedGame = false;
    public int menuCursor = 0;
    public int menuScroll = 0;
    public boolean redrawNeeded = true;
    /**
     * Text cache. textCache is indexed by text id, textCacheKeys holds the ids of the last 15
     * loads, and textCacheIndex is the next key slot to reuse.
     */
    public String[] textCache = new String[100];
    public int[] textCacheKeys = new int[15];
    public int textCacheIndex = 0;
    /**
     * HUD part icons. A flag set by damage makes drawHud paint that part black for one frame, and
     * statusRedraw requests the repaint that follows.
     */
    public boolean statusRedraw;
    public boolean tireFlash;
    public boolean engineFlash;
    public boolean bodyFlash;
    public int charWidth;
    public int visibleLines;
    /**
     * Page state of the wrapped text. scrollOffset is the first line shown and moves in whole
     * pages of visibleLines.
     */
    public int scrollOffset;
    public int lineCount;
    /**
     * Menu art by index: 0 and 1 faces, 2 bad, 3 good, 4 engine, 5 body, 6 car, 7 research, 8
     * continue, 9 card, 10 tires, 11 and 12 the generated title bars.
     */
    public Image[] images;
    /**
     * Percent bought but not yet applied on the upgrade screen. changeState(101) zeroes them, and
     * choosing continue adds them to the levels.
     */
    public int tireAdjust;
    public int engineAdjust;
    public int researchAdjust;
    public int bodyAdjust;
    public Image statusBarImage;
    private int showCounter = 0;

    /**
     * Opening with create set to false throws when no save store exists, and the catch turns that
     * into no save. Only a store holding exactly one record counts as a saved game.
     */
    public void checkSaveExists() {
        try {
            RecordStore store = RecordStore.openRecordStore("SaveData", false);
            if (store.getNumRecords() == 1) {
                this.hasSavedGame = true;
                this.saveExists = true;
                this.hideNotify();
            } else {
                this.hasSavedGame = false;
                this.saveExists = false;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            this.hasSavedGame = false;
            this.saveExists = false;
        }
    }

    /**
     * Failures, such as having no store to delete, are ignored. hasSavedGame is cleared either
     * way, while saveExists is left as it is.
     */
    public void deleteSave() {
        try {
            RecordStore.deleteRecordStore("SaveData");
        } catch (Exception ex) {}
        this.hasSavedGame = false;
    }

    /**
     * Reads back the 33 ints that writeSave writes, in the same order: 13 career fields, then 20
     * scores. Any exception, including a short record, returns false, possibly after some fields
     * have already been overwritten.
     */
    public boolean loadSave() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveData", true);
            // The record id is taken as one below the next free id, which is the record that
            // writeSave added or overwrites.
            byte[] record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            if (record == null) {
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.closeRecordStore();
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            this.trackNumber = dataInputStream.readInt();
            this.seasonNumber = dataInputStream.readInt();
            this.money = dataInputStream.readInt();
            this.positionPoints = dataInputStream.readInt();
            this.engineLevel = dataInputStream.readInt();
            this.tireLevel = dataInputStream.readInt();
            this.bodyLevel = dataInputStream.readInt();
            this.researchLevel = dataInputStream.readInt();
            this.gearUpgrades = dataInputStream.readInt();
            this.opponentPace = dataInputStream.readInt();
            this.eventPicture = dataInputStream.readInt();
            this.eventType = dataInputStream.readInt();
            this.randSeed = dataInputStream.readInt();
            this.scores = new int[32];
            for (int i = 0; i < 20; ++i) {
                this.scores[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Encodes the career for the next session. A finished season is saved as track 1 of the next
     * season, with points and scores cleared. Rank 1 adds 100000 after a season or 10000 after a
     * race, to the stored money only; onStageEnd adds the same bonus in memory when the standings
     * are shown. Exceptions are swallowed, so a failed save leaves the old record in place.
     */
    public void writeSave() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // trackNumber above 4 means the fourth race of the season has been run.
            if (this.trackNumber > 4) {
                // season finished: the next season starts from the first track
                dataOutputStream.writeInt(1);
                dataOutputStream.writeInt(this.seasonNumber + 1);
                if (this.rank == 1) {
                    dataOutputStream.writeInt(this.money + 100000);
                } else {
                    dataOutputStream.writeInt(this.money);
                }
                dataOutputStream.writeInt(0);
            } else {
                dataOutputStream.writeInt(this.trackNumber);
                dataOutputStream.writeInt(this.seasonNumber);
                if (this.rank == 1) {
                    dataOutputStream.writeInt(this.money + 10000);
                } else {
                    dataOutputStream.writeInt(this.money);
                }
                dataOutputStream.writeInt(this.positionPoints);
            }
            // Research at 100 is saved already converted, matching what state 105 does in memory:
            // parts back to 50 percent (engine 50 << 10 = 51200), research 0 and 20 more gear
            // upgrades.
            if (this.researchLevel < 100) {
                dataOutputStream.writeInt(this.engineLevel);
                dataOutputStream.writeInt(this.tireLevel);
                dataOutputStream.writeInt(this.bodyLevel);
                dataOutputStream.writeInt(this.researchLevel);
                dataOutputStream.writeInt(this.gearUpgrades);
            } else {
                dataOutputStream.writeInt(51200);
                dataOutputStream.writeInt(50);
                dataOutputStream.writeInt(50);
                dataOutputStream.writeInt(0);
                dataOutputStream.writeInt(this.gearUpgrades + 20);
            }
            dataOutputStream.writeInt(this.opponentPace);
            dataOutputStream.writeInt(this.eventPicture);
            dataOutputStream.writeInt(this.eventType);
            dataOutputStream.writeInt(this.randSeed);
            // Exactly 20 score slots are written, zeros after a finished season, so the record
            // length stays fixed at 132 bytes.
            for (int i = 0; i < 20; ++i) {
                if (this.trackNumber > 4) {
                    dataOutputStream.writeInt(0);
                } else {
                    dataOutputStream.writeInt(this.scores[i]);
                }
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("SaveData", true);
            try {
                // The store holds a single record. The first save adds it and later saves
                // overwrite it in place.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                } else {
                    recordStore.setRecord(recordStore.getNextRecordID() - 1, byteArray, 0, byteArray.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            dataOutputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Must run before any race load or drawing, because those index these arrays without checks.
     * It allocates the per-car (3), track (300), row (14), rain (16) and spark and dust (3)
     * arrays, builds the sine table, picks the font, and sets the starting prices and rates.
     */
    public void initGame(final Object o) throws Exception {
        super.initGame(o);
        this.checkSaveExists();
        this.drawParams = new int[154];
        this.dustX = new int[3];
        this.dustY = new int[3];
        this.dustLife = new int[3];
        this.headings = new int[300];
        this.trackFeatures = new int[300];
        this.smoothedHeights = new int[300];
        this.sampleY = new int[14];
        this.sampleLeftX = new int[14];
        this.sampleRightX = new int[14];
        this.sampleFeature = new int[14];
        this.sampleScale = new int[14];
        this.rainX = new int[16];
        this.rainY = new int[16];
        this.rainSpeed = new int[16];
        this.carOffsetX = new int[3];
        this.carPosition = new int[3];
        this.carSpin = new int[3];
        this.spinLimit = new int[3];
        this.steerAngle = new int[3];
        this.carSpeed = new int[3];
        this.lapNumber = new int[3];
        this.prevOffsetX = new int[3];
        this.prevPosition = new int[3];
        this.maxSpeed = new int[3];
        this.nextTrackIndex = new int[3];
        this.nextSegment = new int[3];
        this.screenX = new int[3];
        this.screenY = new int[3];
        this.spriteIndex = new int[3];
        this.spriteDepth = new int[3];
        this.behindPlayer = new boolean[3];
        this.spriteVisible = new boolean[3];
        this.sparkX = new int[3];
        this.sparkY = new int[3];
        this.sparkVelX = new int[3];
        this.sparkVelY = new int[3];
        this.sparkActive = new boolean[3];
        RaceScreen.random = new Random(System.currentTimeMillis());
        this.sinTable = new int[91];
        this.lastDistance = new int[3];
        this.midlet = (RaceMidlet) o;
        // quarter sine table built by incremental rotation in fixed point
        int one = 32768;
        int fractionBits = 15;
        int fullTurn = 360;
        int sin = 0;
        int cos = one;
        // step is 2 * pi / 360 in 1/32768 units: 2 * 32768 * 31415 / 360 / 10000 = 571. cos is
        // updated first, and sin is advanced with the new cos. Example: after degree 0 stores 0,
        // cos stays 32768 and sin becomes 32768 * 571 >> 15 = 571, so degree 1 stores 571 >> 7 =
        // 4.
        int step = 2 * one * 31415 / fullTurn / 10000;
        for (int degree = 0; degree <= 90; ++degree) {
            // Stored shifted right by 7, so the table peaks near 256 rather than 32768.
            this.sinTable[degree] = sin >> 7;
            cos -= sin * step >> fractionBits;
            sin += cos * step >> fractionBits;
        }
        // Tries large, then medium, then small proportional bold fonts, keeping the first no taller
        // than 14 px.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        if (this.font.getHeight() > 14) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            if (this.font.getHeight() > 14) {
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            }
        }
        // charWidth and arrowSize both come from the width of 'w' in the chosen font.
        this.fontHeight = this.font.getHeight();
        this.charWidth = this.font.stringWidth("w");
        this.arrowSize = this.font.stringWidth("w") + 2;
        // Wraps a short text once, so lineRanges, visibleLines and the other text layout fields
        // hold values before any dialog is drawn.
        this.wrapText("1d2skjd2 ");
        // Seed taken from the clock. loadSave replaces it with the saved seed.
        this.randSeed = (int) System.currentTimeMillis();
        this.upgradeStep = 5;
        this.engineCost = 1000;
        this.tireCost = 1500;
        this.bodyCost = 500;
        this.researchCost = 1000;
        this.engineWearRate = 3;
        this.damageRate = 17;
    }

    /**
     * Sine of whole degrees from the quarter table, scaled to about +-256. Adding 720 before % 360
     * keeps the index non-negative for inputs down to -720. Example: -30 becomes 330 and returns
     * -sinTable[30].
     */
    public int sinDeg(int a) {
        a = (a + 720) % 360;
        if (a < 90) {
            return this.sinTable[a];
        }
        if (a < 180) {
            return this.sinTable[180 - a];
        }
        if (a < 270) {
            return -this.sinTable[a - 180];
        }
        return -this.sinTable[360 - a];
    }

    /**
     * Same folding as sinDeg, shifted by a quarter turn. Index 90 - a reads the table backwards,
     * and the signs follow the quadrant.
     */
    public int cosDeg(int a) {
        a = (a + 720) % 360;
        if (a < 90) {
            return this.sinTable[90 - a];
        }
        if (a < 180) {
            return -this.sinTable[a - 90];
        }
        if (a < 270) {
            return -this.sinTable[270 - a];
        }
        return this.sinTable[a - 270];
    }

    /**
     * Sine of an angle in 1/128 degree, blending the two neighbouring whole-degree values
     * linearly. A negative input gets one full turn added. Example: -64 becomes 46016, so fraction
     * is 64 and a is 359, giving an equal blend of sinDeg(359) and sinDeg(0).
     */
    public int sinInterpolated(int a) {
        if (a < 0) {
            a += 46080;
        }
        int fraction = a % 128;
        a >>= 7;
        // The weights (128 - fraction) and fraction always sum to 128. The final >> 1 halves the
        // product, so the output range is about +-16384.
        return (128 - fraction) * this.sinDeg(a) + fraction * this.sinDeg((a + 1) % 360) >> 1;
    }

    /**
     * Same fixed-point layout as sinInterpolated, 1/128 degree per unit, with the output peaking
     * near 16384.
     */
    public int cosInterpolated(int a) {
        if (a < 0) {
            a += 46080;
        }
        int fraction = a % 128;
        a >>= 7;
        return (128 - fraction) * this.cosDeg(a) + fraction * this.cosDeg((a + 1) % 360) >> 1;
    }

    /**
     * Digit keys and game actions both steer and select. Keys that set FIRE on '0' are excluded.
     */
    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        // State 1 is a loaded race waiting for a key. Any key starts it and switches to race
        // music.
        if (this.screenState == 1) {
            this.screenState = 2;
            SoundManager.stop();
            SoundManager.playRace();
            return;
        }
        // Key 5 sets brake, inc and select at once, key 2 sets accel and inc, and key 8 sets brake
        // and dec. Each menu state below reads only the flags it needs and clears them, so one
        // press is not acted on twice.
        if (this.screenState == 2 || this.screenState >= 100) {
            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                this.accelPressed = true;
            }
            if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                this.brakePressed = true;
            }
            if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM0)) {
                this.incPressed = true;
            }
            if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                this.decPressed = true;
            }
            if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                this.steerRight = true;
            }
            if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                this.steerLeft = true;
            }
            if (keyCode == Canvas.KEY_NUM5 || (keyCode != Canvas.KEY_NUM0 && gameAction == Canvas.FIRE)) {
                this.selectPressed = true;
            }
            switch (this.screenState) {
                // Two-choice title screen. Left and right move the cursor between 0 and 1, and
                // select opens the upgrade screen.
                case 100: {
                    if (this.selectPressed) {
                        this.brakePressed = false;
                        this.selectPressed = false;
                        this.menuCursor = 0;
                        this.changeState(101);
                    }
                    if (this.steerLeft) {
                        this.steerLeft = false;
                        if (--this.menuCursor < 0) {
                            this.menuCursor = 0;
                        }
                    }
                    if (this.steerRight) {
                        this.steerRight = false;
                        if (++this.menuCursor > 1) {
                            this.menuCursor = 1;
                        }
                    }
                    break;
                }
                case 101: {
                    this.adjustUpgrades();
                    break;
                }
                case 102: {
                    this.handleEventMenu();
                    break;
                }
                // Event text pages. Down or select shows the next page and up the previous one.
                // Past the last page the race starts loading through state 1.
                case 103: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    this.selectPressed = false;
                    if (!this.scrollTextDown()) {
                        this.changeState(1);
                    }
                    break;
                }
                case 104: {
                    this.onStageEnd();
                    break;
                }
                // Standings pages. In seasons 1..3, a season start either warns about gear
                // upgrades (text 78) or, when research has reached 100, applies the upgrade and
                // resets the parts. Otherwise the upgrade screen follows. From season 4 the car is
                // sold and the career ends in state 108.
                case 105: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    this.selectPressed = false;
                    if (!this.scrollTextDown()) {
                        if (this.seasonNumber < 4) {
                            // A season start warns when the player is behind on gear upgrades:
                            // season 2 expects 20 and season 3 expects 40.
                            if (this.trackNumber == 1 && this.researchLevel < 100 && this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                                this.wrapText(this.getText(78));
                                this.changeState(107);
                                break;
                            }
                            if (this.researchLevel >= 100) {
                                this.gearUpgrades += 20;
                                this.researchLevel = 0;
                                this.engineLevel = 51200;
                                this.bodyLevel = 50;
                                this.tireLevel = 50;
                                this.wrapText(this.getText(79));
                                this.changeState(107);
                                break;
                            }
                            this.changeState(101);
                            break;
                        }
                        // Sale value: each part percent is worth 500 and each gear upgrade 5000.
                        // Example: engine 50, tires 50, body 50 and 20 upgrades give 150 * 500 +
                        // 100000 = 175000.
                        int bonus = ((this.engineLevel >> 10) + this.tireLevel + this.bodyLevel) * 500 + this.gearUpgrades * 5000;
                        String saleText = this.getText(80) + ": " + bonus;
                        this.money += bonus;
                        this.wrapText(saleText + "\n " + this.getText(81) + ": " + this.money);
                        this.changeState(108);
                    }
                    break;
                }
                // Notice shown after the gear message. Its last page leads to the upgrade screen.
                case 107: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    if (!this.scrollTextDown()) {
                        this.changeState(101);
                    }
                    break;
                }
                // Game-over page. Its last page marks the career over, keeps the final money and
                // deletes the save.
                case 108: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    if (!this.scrollTextDown()) {
                        this.raceOver = true;
                        this.saveExists = false;
                        this.finalMoney = this.money;
                        this.deleteSave();
                    }
                    break;
                }
                // Intro text opened by startNewGame. Its last page leads to the title screen.
                case 110: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    this.selectPressed = false;
                    if (!this.scrollTextDown()) {
                        this.changeState(100);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // inc and dec are one-shot: they are cleared after each press, so holding a key buys only
        // one step.
        this.incPressed = false;
        this.decPressed = false;
    }

    /**
     * Handles the race result pages (state 104). tick has already advanced trackNumber and
     * computeRanking has already saved, so trackNumber above 4 here means the season just ended.
     * After the last page it shows the standings (105), or, if the player cannot afford to race
     * again, sells the car and ends in 108.
     */
    public void onStageEnd() {
        if (!this.brakePressed && !this.selectPressed) {
            if (this.accelPressed) {
                this.scrollTextUp();
            }
            return;
        }
        this.brakePressed = false;
        this.selectPressed = false;
        if (!this.scrollTextDown()) {
            String standings;
            if (this.trackNumber > 4) {
                this.trackNumber = 1;
                // The season's year replaces the first %d of text 73: season 1 gives ' 2004 '.
                // Points, scores and track then restart for the next season.
                standings = replaceFirst(this.getText(73), "%d", " " + (2003 + this.seasonNumber) + " ") + "\n " + this.getText(75) + ": " + this.positionPoints + "\n " + this.getText(76) + ": " + this.rank;
                if (this.rank == 1) {
                    standings = standings + "\n " + this.getText(74);
                    this.money += 100000;
                }
                ++this.seasonNumber;
                this.positionPoints = 0;
                this.scores = new int[32];
            } else {
                standings = this.getText(75) + ": " + this.positionPoints + "\n " + this.getText(76) + ": " + this.rank;
                if (this.rank == 1) {
                    standings = standings + "\n " + this.getText(77);
                    this.money += 10000;
                }
            }
            // Broke test, also used by computeRanking. It holds when tires are at 0 with less than
            // one step of tires (1500 * 5 = 7500), when the engine is at 0 with less than 5000,
            // when both are at 0 with less than 12500, or when there is no money at all.
            if ((this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.money < this.engineCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep + this.engineCost * this.upgradeStep) || this.money <= 0) {
                String brokeText = this.getText(67);
                int bonus = ((this.engineLevel >> 10) + this.tireLevel + this.bodyLevel) * 500 + this.gearUpgrades * 5000;
                String saleText = brokeText + "\n " + this.getText(80) + ": " + bonus;
                this.money += bonus;
                this.wrapText(saleText + "\n " + this.getText(81) + ": " + this.money);
                this.changeState(108);
            } else {
                this.wrapText(standings);
                this.changeState(105);
            }
        }
    }

    /**
     * Event menu (state 102). Cursor 0 draws a random event, applies its effect now or sets a
     * value the race reads later, and opens its text in state 103. Cursor 1 skips with eventType
     * -1, straight to race loading.
     */
    public void handleEventMenu() {
        if (this.selectPressed) {
            this.selectPressed = false;
            this.brakePressed = false;
            if (this.menuCursor == 0) {
                // The draw uses its own LCG on randSeed. >>> keeps the extracted bits
                // non-negative, so each % result lies in range.
                this.randSeed = -1644122275 * this.randSeed - 1644122275;
                // There are 15 events. eventPicture is used as an image index in the dialog: 3
                // selects good.png and 2 selects bad.png.
                this.eventType = (this.randSeed >>> 15) % 15;
                switch (this.eventType) {
                    case 0: {
                        // Prize of 5000, 10000 or 15000, chosen from bit 10 upward of the seed.
                        final int prize = ((this.randSeed >>> 10) % 3 + 1) * 5000;
                        this.wrapText(this.getText(32) + "\n " + this.getText(29) + ": +" + prize);
                        this.money += prize;
                        this.eventPicture = 3;
                        break;
                    }
                    case 1: {
                        String text = this.getText(33);
                        switch ((this.randSeed >>> 20) % 3) {
                            case 0: {
                                text = text + "\n " + this.getText(25) + " +5%";
                                // engineLevel is percent << 10, so 5120 is five percent and 102400
                                // is the 100 percent cap.
                                this.engineLevel += 5120;
                                if (this.engineLevel > 102400) {
                                    this.engineLevel = 102400;
                                }
                                break;
                            }
                            case 1: {
                                text = text + "\n " + this.getText(26) + " +5%";
                                this.tireLevel += 5;
                                if (this.tireLevel > 100) {
                                    this.tireLevel = 100;
                                }
                                break;
                            }
                            case 2: {
                                text = text + "\n " + this.getText(27) + " +5%";
                                this.bodyLevel += 5;
                                if (this.bodyLevel > 100) {
                                    this.bodyLevel = 100;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        this.wrapText(text);
                        this.eventPicture = 3;
                        break;
                    }
                    case 2: {
                        this.wrapText(this.getText(34));
                        // speedBonus is read by updateCar in the steering rate, the steering limit
                        // and the spin rate.
                        this.speedBonus = 20;
                        this.eventPicture = 3;
                        break;
                    }
                    case 3: {
                        this.wrapText(this.getText(35));
                        // steerBonus is read by updateCar when it sets the player's maxSpeed.
                        this.steerBonus = 10;
                        this.eventPicture = 3;
                        break;
                    }
                    // Event 4 only matters in tick's state 4, where it doubles the prize.
                    case 4: {
                        this.wrapText(this.getText(36));
                        this.eventPicture = 3;
                        break;
                    }
                    case 5: {
                        this.bodyLevel += 10;
                        if (this.bodyLevel > 100) {
                            this.bodyLevel = 100;
                        }
                        this.wrapText(this.getText(37));
                        this.eventPicture = 3;
                        break;
                    }
                    case 6:
                    case 7: {
                        // The race starts from 15th instead of the 20th that changeState(101) set.
                        this.racePosition = 15;
                        this.wrapText(this.getText(39));
                        this.eventPicture = 3;
                        break;
                    }
                    case 8: {
                        // Fine of 5000, 10000 or 15000. Money is not allowed below 0.
                        final int fine = -((this.randSeed >>> 24) % 3 + 1) * 5000;
                        this.money += fine;
                        if (this.money < 0) {
                            this.money = 0;
                        }
                        this.wrapText(this.getText(40) + "\n " + this.getText(29) + ": " + fine);
                        this.eventPicture = 2;
                        break;
                    }
                    case 9: {
                        this.wrapText(this.getText(41));
                        this.speedBonus = -20;
                        this.eventPicture = 2;
                        break;
                    }
                    // Event 10 only matters in tick's state 4, where it takes 10000 from the prize
                    // for places below 8th.
                    case 10: {
                        this.wrapText(this.getText(42));
                        this.eventPicture = 2;
                        break;
                    }
                    case 11: {
                        this.wrapText(this.getText(43));
                        this.steerBonus = -20;
                        this.eventPicture = 2;
                        break;
                    }
                    // Events 12, 13 and 14 only set eventType. updateCar halves engine wear on
                    // walls for 12, and collisions and pile hits halve tire damage for 13 and body
                    // damage for 14.
                    case 12: {
                        this.wrapText(this.getText(82));
                        this.eventPicture = 3;
                        break;
                    }
                    case 13: {
                        this.wrapText(this.getText(83));
                        this.eventPicture = 3;
                        break;
                    }
                    case 14: {
                        this.wrapText(this.getText(84));
                        this.eventPicture = 3;
                        break;
                    }
                    default:
                        break;
                }
                this.changeState(103);
            } else {
                this.eventType = -1;
                this.changeState(1);
            }
            this.menuCursor = 0;
            this.trickBonus = 0;
        }
        // Left and right move between the two choices, clamped to 0..1.
        if (this.steerLeft) {
            this.steerLeft = false;
            if (--this.menuCursor < 0) {
                this.menuCursor = 0;
            }
        }
        if (this.steerRight) {
            this.steerRight = false;
            if (++this.menuCursor > 1) {
                this.menuCursor = 1;
            }
        }
    }

    /**
     * Upgrade screen (state 101). inc buys one upgradeStep percent of the part under the cursor
     * and dec sells one back. Purchases collect in the Adjust fields and are applied only when
     * continue (cursor 4) is chosen. A part may gain at most 40 percent per visit and never pass
     * 100.
     */
    public void adjustUpgrades() {
        if (this.incPressed) {
            this.incPressed = false;
            switch (this.menuCursor) {
                case 0: {
                    if (this.money >= this.tireCost * this.upgradeStep && this.tireAdjust < 40) {
                        this.money -= this.tireCost * this.upgradeStep;
                        this.tireAdjust += this.upgradeStep;
                    }
                    // Overshoot past 100 is refunded per percent. Example: with tires at 98, one
                    // purchase costs 7500 and makes the adjust 5; 103 is 3 over, so 4500 comes
                    // back and the adjust becomes 2.
                    if (this.tireLevel + this.tireAdjust > 100) {
                        this.money += this.tireCost * (this.tireLevel + this.tireAdjust - 100);
                        this.tireAdjust = 100 - this.tireLevel;
                    }
                    break;
                }
                case 1: {
                    // The engine is turned into whole percent for the arithmetic and shifted back
                    // afterwards, which drops any fractional wear.
                    this.engineLevel >>= 10;
                    if (this.money >= this.engineCost * this.upgradeStep && this.engineAdjust < 40) {
                        this.money -= this.engineCost * this.upgradeStep;
                        this.engineAdjust += this.upgradeStep;
                    }
                    if (this.engineLevel + this.engineAdjust > 100) {
                        this.money += this.engineCost * (this.engineLevel + this.engineAdjust - 100);
                        this.engineAdjust = 100 - this.engineLevel;
                    }
                    this.engineLevel <<= 10;
                    break;
                }
                case 2: {
                    if (this.money >= this.bodyCost * this.upgradeStep && this.bodyAdjust < 40) {
                        this.money -= this.bodyCost * this.upgradeStep;
                        this.bodyAdjust += this.upgradeStep;
                    }
                    if (this.bodyLevel + this.bodyAdjust > 100) {
                        this.money += this.bodyCost * (this.bodyLevel + this.bodyAdjust - 100);
                        this.bodyAdjust = 100 - this.bodyLevel;
                    }
                    break;
                }
                case 3: {
                    if (this.money >= this.researchCost * this.upgradeStep && this.researchAdjust < 40) {
                        this.money -= this.researchCost * this.upgradeStep;
                        this.researchAdjust += this.upgradeStep;
                    }
                    if (this.researchLevel + this.researchAdjust > 100) {
                        this.money += this.researchCost * (this.researchLevel + this.researchAdjust - 100);
                        this.researchAdjust = 100 - this.researchLevel;
                    }
                    break;
                }
                default:
                    break;
            }
            this.redrawNeeded = true;
        }
        if (this.decPressed) {
            this.decPressed = false;
            switch (this.menuCursor) {
                case 0: {
                    if (this.tireAdjust > 0) {
                        this.money += this.tireCost * this.upgradeStep;
                        this.tireAdjust -= this.upgradeStep;
                    }
                    // A sale below zero charges back the difference. Example: after the 98 percent
                    // case the adjust is 2; selling refunds 7500 and leaves -3, so 4500 is taken
                    // again and the player nets 3000, the price of 2 percent.
                    if (this.tireAdjust < 0) {
                        this.money += this.tireCost * this.tireAdjust;
                        this.tireAdjust = 0;
                    }
                    break;
                }
                case 1: {
                    if (this.engineAdjust > 0) {
                        this.money += this.engineCost * this.upgradeStep;
                        this.engineAdjust -= this.upgradeStep;
                    }
                    if (this.engineAdjust < 0) {
                        this.money += this.engineCost * this.engineAdjust;
                        this.engineAdjust = 0;
                    }
                    break;
                }
                case 2: {
                    if (this.bodyAdjust > 0) {
                        this.money += this.bodyCost * this.upgradeStep;
                        this.bodyAdjust -= this.upgradeStep;
                    }
                    if (this.bodyAdjust < 0) {
                        this.money += this.bodyCost * this.bodyAdjust;
                        this.bodyAdjust = 0;
                    }
                    break;
                }
                case 3: {
                    if (this.researchAdjust > 0) {
                        this.money += this.researchCost * this.upgradeStep;
                        this.researchAdjust -= this.upgradeStep;
                    }
                    if (this.researchAdjust < 0) {
                        this.money += this.researchCost * this.researchAdjust;
                        this.researchAdjust = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            this.redrawNeeded = true;
        }
        // Cursor slots are 0 tires, 1 engine, 2 body, 3 research and 4 continue.
        if (this.steerLeft) {
            this.steerLeft = false;
            --this.menuCursor;
            // the research slot is skipped once it is maxed out in the last season
            if (this.seasonNumber == 3 && this.menuCursor == 3 && this.gearUpgrades >= 20 * (this.seasonNumber - 1)) {
                --this.menuCursor;
            }
            if (this.menuCursor < 0) {
                this.menuCursor = 0;
            } else {
                this.redrawNeeded = true;
            }
        }
        if (this.steerRight) {
            this.steerRight = false;
            ++this.menuCursor;
            if (this.seasonNumber == 3 && this.menuCursor == 3 && this.gearUpgrades >= 20 * (this.seasonNumber - 1)) {
                ++this.menuCursor;
            }
            if (this.menuCursor > 4) {
                this.menuCursor = 4;
            } else {
                this.redrawNeeded = true;
            }
        }
        // Continue is refused while the engine or the tires would still be at 0. Otherwise the
        // pending adjusts are committed and the event menu opens.
        if (this.menuCursor == 4 && this.selectPressed && (this.engineLevel >> 10) + this.engineAdjust > 0 && this.tireLevel + this.tireAdjust > 0) {
            this.changeState(102);
            this.menuCursor = 0;
            this.tireLevel += this.tireAdjust;
            this.bodyLevel += this.bodyAdjust;
            this.engineLevel += this.engineAdjust << 10;
            this.researchLevel += this.researchAdjust;
        }
    }

    /**
     * Scores the race for the whole field and then saves. The other 20 drivers are put in a random
     * order by 16 adjacent swaps, the player's finishing place is opened in that order, and places
     * 1..8 earn 10, 8, 6, 5, 4, 3, 2 and 1 points. It recomputes rank, then saves or, when the
     * career is over, deletes the save. tick calls it after trackNumber has been advanced.
     */
    public void computeRanking() {
        final int[] order = new int[20];
        final int playerIndex = this.getRacePosition() - 1;
        for (int i = 0; i < 20; ++i) {
            order[i] = i;
        }
        for (int j = 0; j < 16; ++j) {
            // A 69069-multiplier LCG. (seed >>> 13) % 18 picks 0..17, so the swap partner
            // swapAt + 1 is at most 18.
            this.randSeed = this.randSeed * 69069 + 96069;
            final int swapAt = (this.randSeed >>> 13) % 18;
            final int swapped = order[swapAt];
            order[swapAt] = order[swapAt + 1];
            order[swapAt + 1] = swapped;
        }
        // Shifts drivers down one slot from the player's place to make room. The entry left at
        // index playerIndex is skipped below because that place is the player's.
        for (int k = 17; k > playerIndex; --k) {
            // Example: the player in 3rd gives playerIndex 2. Entries 2..16 move to 3..17, so the
            // driver who was at index 2 now scores for 4th.
            order[k] = order[k - 1];
        }
        // Only the top ten places are walked. 9th and 10th score 0, and places beyond are not
        // visited.
        for (int l = 0; l < 10; ++l) {
            int points = 0;
            switch (l + 1) {
                case 1: {
                    points = 10;
                    break;
                }
                case 2: {
                    points = 8;
                    break;
                }
                case 3: {
                    points = 6;
                    break;
                }
                case 4: {
                    points = 5;
                    break;
                }
                case 5: {
                    points = 4;
                    break;
                }
                case 6: {
                    points = 3;
                    break;
                }
                case 7: {
                    points = 2;
                    break;
                }
                case 8: {
                    points = 1;
                    break;
                }
                default:
                    break;
            }
            if (l != playerIndex) {
                this.scores[order[l]] += points;
            } else {
                this.positionPoints += points;
            }
        }
        // Ties go to the player, since only strictly higher scores push the rank down. Example: 12
        // points, with two drivers on 14 and one on 12, gives rank 3.
        this.rank = 1;
        for (int other = 0; other < 20; ++other) {
            if (this.scores[other] > this.positionPoints) {
                ++this.rank;
            }
        }
        // The career ends and the save is removed after the last race of season 3, or when the
        // broke test from onStageEnd holds. Otherwise writeSave stores the updated career.
        if ((this.trackNumber > 4 && this.seasonNumber + 1 > 3) || (this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.money < this.engineCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep + this.engineCost * this.upgradeStep) || this.money <= 0) {
            this.deleteSave();
        } else {
            this.writeSave();
        }
    }

    /**
     * Clears the held flags set by onKeyPressed. inc and dec need no release, because each press
     * already clears them.
     */
    public void onKeyReleased(final int keyCode, final int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            this.accelPressed = false;
        }
        if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            this.brakePressed = false;
        }
        if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            this.steerRight = false;
        }
        if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            this.steerLeft = false;
        }
        if (keyCode == Canvas.KEY_NUM5 || (keyCode != Canvas.KEY_NUM0 && gameAction == Canvas.FIRE)) {
            this.selectPressed = false;
        }
    }

    /**
     * Appends count heading samples that turn a total of turn degrees, spread evenly and continuing
     * from the last stored heading. Headings are kept in 1/128 degree. Example: count = 10,
     * turn = 20 adds 256, 512, ... 2560 on top of the previous value. The caller must keep sampleCount +
     * count <= 300 or the array write throws.
     */
    public void appendHeadings(final int count, final int turn) {
        int start = 0;
        final int step = turn << 7;
        if (this.sampleCount > 0) {
            start = this.headings[this.sampleCount - 1];
        }
        for (int k = 0; k < count; ++k) {
            this.headings[this.sampleCount + k] = start + step * (k + 1) / count;
            // Adding four full turns before % keeps headings non-negative even after a long run of
            // negative turns.
            this.headings[this.sampleCount + k] = (this.headings[this.sampleCount + k] + 184320) % 46080;
        }
        this.sampleCount += count;
    }

    /**
     * Sets every stride-th sample from index start, for length samples, to the given feature. The
     * index wraps around the lap. stride must be positive or the loop never advances.
     */
    public void setFeatureRange(final int start, final int length, final int stride, final int feature) {
        for (int i = 0; i < length; i += stride) {
            this.trackFeatures[(i + start + this.trackLength) % this.trackLength] = feature;
        }
    }

    /**
     * Same ramp as appendHeadings, but on the elevation profile, with no wrap into a full turn.
     * After the final call the sample count reaches trackLength, and the whole loop is smoothed
     * once.
     */
    public void appendSmoothed(final int count, final int rise) {
        int start = 0;
        final int step = rise << 7;
        if (this.sampleCount > 0) {
            start = this.smoothedHeights[this.sampleCount - 1];
        }
        for (int k = 0; k < count; ++k) {
            this.smoothedHeights[this.sampleCount + k] = start + step * (k + 1) / count;
        }
        this.sampleCount += count;
        if (this.sampleCount == this.trackLength) {
            this.smoothHeights();
        }
    }

    /**
     * One pass of neighbour smoothing over the closed loop: each height moves halfway toward the
     * average of its two neighbours. It works in place, so each sample sees its left neighbour
     * already smoothed. Example: 0, 256, 0 turns the middle into 128.
     */
    public void smoothHeights() {
        for (int i = 0; i < this.trackLength; ++i) {
            final int prev = (i + this.trackLength - 1) % this.trackLength;
            final int next = (i + 1) % this.trackLength;
            final int average = this.smoothedHeights[prev] + this.smoothedHeights[next] >> 1;
            this.smoothedHeights[i] = this.smoothedHeights[i] + average >> 1;
        }
    }

    /**
     * trackNumber 1..4 picks one of four tracks, and it is used as an index minus one. Any other
     * value throws here. Heading: 30 blocks of 10 samples = 300. Elevation: 12 blocks of 25 = 300.
     * Both must equal trackLength.
     */
    public void buildTrack() {
        // Turn in whole degrees for each 10-sample block, one row per track.
        final int[][] curves = {
                {0, 5, -15, 10, 0, -15, -25, 10, 20, 20, 40, 30, 0, 10, -5, 10, 15, 40, 40, 25, 0, -20, 20, 40, 40, 40, 15, 10, 0, 0},
                {0, 20, 30, 15, 15, 10, 0, 30, 20, 0, -20, 20, 30, 30, 25, 0, -15, 20, 10, 30, -20, 0, -20, 40, 30, 30, 20, 10, 0, 0},
                {0, 35, 35, -5, -7, -8, 35, 40, 5, 0, -10, 40, 40, 15, 30, -20, -20, 30, 30, 15, 10, 20, 30, 30, -15, -35, 30, 10, 0, 0},
                {-10, 25, 25, 25, 25, -4, 4, 0, 35, 35, 0, 30, 0, 0, 0, -10, 10, 0, 0, 0, 5, 20, 35, 40, 40, 30, 0, 0, 0, 0}};
        // Rise for each 25-sample block, doubled before use.
        final int[][] hills = {
                {0, 1, 0, -4, 0, -1, 4, 0, 5, -5, 1, -1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 1, 1, -1, 1, 1, -2, 0, 0, -1, 0, 0},
                {0, 2, 0, -2, 0, 0, -3, 0, 0, 3, 0, 0}};
        // sampleCount is shared between both profiles. It is reset before each so each fills
        // from index 0.
        this.sampleCount = 0;
        for (int block = 0; block < 30; ++block) {
            this.appendHeadings(10, curves[this.trackNumber - 1][block]);
        }
        this.sampleCount = 0;
        for (int block = 0; block < 12; ++block) {
            this.appendSmoothed(25, hills[this.trackNumber - 1][block] * 2);
        }
        // Clears every feature first, so piles knocked away in the previous race come back.
        this.setFeatureRange(0, this.trackLength, 1, 0);
        for (int sample = 0; sample < this.trackLength; ++sample) {
            if (this.trackFeatures[sample] == 0) {
                if (sample % 3 == 0) {
                    // curve warning signs ahead of sharp bends
                    int turn = 0;
                    for (int k = 0; k < 6; ++k) {
                        // The six differences add up to the heading change from 5 to 11 samples
                        // ahead. A sum that crosses the 0/360 seam is off by a full turn, which
                        // the +-360 fold below undoes. Example: a 20-degree block spreads 2
                        // degrees per sample, giving 12 degrees and a sign of type 5.
                        turn += this.headings[(sample + 6 + k) % this.trackLength] - this.headings[(sample + 5 + k) % this.trackLength];
                    }
                    int degrees = turn >> 7;
                    if (degrees > 180) {
                        degrees -= 360;
                    }
                    if (degrees < -180) {
                        degrees += 360;
                    }
                    if (degrees > 5) {
                        this.trackFeatures[sample] = 5;
                    }
                    if (degrees < -5) {
                        this.trackFeatures[sample] = 6;
                    }
                    continue;
                }
                // Samples not on a multiple of 3 may get a pile: about one in 8, only in the
                // second half of each 100-sample stretch, left (7) or right (8) with equal chance.
                if (this.nextRandom(8) == 0 && sample % 100 >= 50) {
                    if (this.nextRandom(2) == 0) {
                        this.trackFeatures[sample] = 7;
                    } else {
                        this.trackFeatures[sample] = 8;
                    }
                }
            }
        }
        this.trackFeatures[0] = 9;
    }

    /**
     * Returns a value in 0..bound-1. Random.nextInt() % bound is negative for about half the draws,
     * so the loop draws again until the result is non-negative. bound must be positive: for
     * bound <= 0 the loop either throws on division by zero or never ends.
     */
    public int nextRandom(final int bound) {
        int value;
        // value starts at -1 so the loop body runs at least once.
        for (value = -1; value < 0; value = RaceScreen.random.nextInt() % bound) {}
        return value;
    }

    /**
     * One loading slice. tick calls it with progress 0, 5, ... 100, and only 0, 10, 40, 70, 80 and
     * 90 do any work. Step 0 resets the grid and race state, step 10 builds the track, and the
     * later steps load each image once. An exception in a step is swallowed and leaves that image
     * null.
     */
    private void loadRaceStep(int progress) {
        this.trackLength = 300;
        try {
            switch (progress) {
                case 0: {
                    for (int i = 0; i < 3; ++i) {
                        if (i == 0) {
                            // Grid positions in 1/128 segment: the player at segment 276 and the
                            // opponents at 293 and 272, all before the line at segment 0.
                            this.carPosition[i] = this.trackLength - 24 << 7;
                        } else if (i == 1) {
                            this.carPosition[i] = this.trackLength - 7 << 7;
                            // behindPlayer marks an opponent as behind the player. Opponent 1
                            // starts ahead (segment 293) and opponent 2 starts behind (segment
                            // 272).
                            this.behindPlayer[i] = false;
                        } else {
                            this.carPosition[i] = this.trackLength - 28 << 7;
                            this.behindPlayer[i] = true;
                        }
                        this.steerAngle[i] = 0;
                        this.lapNumber[i] = -1;
                        this.prevOffsetX[i] = 0;
                        this.prevPosition[i] = this.carPosition[i];
                        if (i == 0) {
                            // The player's value is replaced every frame by updateCar.
                            this.maxSpeed[i] = 14080;
                        } else if (i == 1) {
                            // Shift binds last: (55 + 2 * trackNumber + 10 + 10 * (season - 1))
                            // << 7. Track 1, season 1 gives 67 << 7 = 8576.
                            this.maxSpeed[i] = 55 + this.trackNumber * 2 + 10 + (this.seasonNumber - 1) * 10 << 7;
                        } else {
                            // Opponent 2 gets a higher base: track 1, season 1 gives 96 << 7 =
                            // 12288.
                            this.maxSpeed[i] = 85 + this.trackNumber + 10 + (this.seasonNumber - 1) * 10 << 7;
                        }
                        // Every car starts at its own base speed.
                        this.carSpeed[i] = this.maxSpeed[i];
                        this.carSpin[i] = 0;
                        this.spinLimit[i] = 0;
                        this.nextTrackIndex[i] = 0;
                        this.nextSegment[i] = 1;
                        this.spriteVisible[i] = false;
                    }
                    this.speedBarPrev = 0;
                    this.lastPosition = 20;
                    this.lastLap = -1;
                    this.crashCooldown = 0;
                    this.carReset = false;
                    this.crestLift = 0;
                    this.minutes = 0;
                    this.seconds = 0;
                    this.millisAcc = 0;
                    this.raceTicks = 0;
                    this.raceTimeTotal = 0;
                    this.prevMinutes = -1;
                    this.rainOn = false;
                    this.rainTimer = 0;
                    // Starting offsets: the player 32 units right of centre, opponent 1 at 64,
                    // opponent 2 centred.
                    this.carOffsetX[0] = 4096;
                    this.carOffsetX[1] = 8192;
                    this.carOffsetX[2] = 0;
                    this.steerLeft = false;
                    this.steerRight = false;
                    this.accelPressed = false;
                    this.brakePressed = false;
                    this.needsFullRedraw = true;
                    this.firstFrame = true;
                    this.dustIndex = 0;
                    this.raceState = 0;
                    this.startTimer = 0;
                    for (int j = 0; j < 3; ++j) {
                        this.sparkX[j] = 0;
                        this.sparkY[j] = 0;
                        this.sparkVelX[j] = 0;
                        this.sparkVelY[j] = 0;
                        this.sparkActive[j] = false;
                        this.dustX[j] = 0;
                        this.dustY[j] = 0;
                        this.dustLife[j] = 0;
                    }
                    this.sparkIndex = 0;
                    for (int k = 0; k < 16; ++k) {
                        // Streaks start anywhere across the width (22528 = 176 << 7) and below
                        // roadTop.
                        this.rainX[k] = this.nextRandom(22528);
                        this.rainY[k] = (this.roadTop << 7) + this.nextRandom(182 - this.roadTop << 7);
                        this.rainSpeed[k] = 3 + this.nextRandom(3);
                    }
                    break;
                }
                case 10: {
                    if (this.trackNumber == 1) {
                        this.horizonImage = this.loadHorizon(2);
                    }
                    if (this.trackNumber == 3 || this.trackNumber == 2) {
                        this.horizonImage = this.loadHorizon(1);
                    }
                    if (this.trackNumber == 4) {
                        this.horizonImage = this.loadHorizon(0);
                    }
                    // horizonEdge is the horizon's screen row. roadTop is the top of the race
                    // clip, and rows above it belong to the HUD strip.
                    this.horizonEdge = 121;
                    this.roadTop = 35;
                    this.buildTrack();
                    break;
                }
                case 40: {
                    if (this.pileImage == null) {
                        this.pileImage = Image.createImage("/pile.png");
                    }
                    break;
                }
                case 70: {
                    if (this.carImage == null) {
                        this.carImage = Image.createImage("/playercar.png");
                    }
                    break;
                }
                case 80: {
                    if (this.countdownImage == null) {
                        this.countdownImage = Image.createImage("/countdown.png");
                    }
                    if (this.speedBarImage == null) {
                        this.speedBarImage = Image.createImage("/speedbar.png");
                    }
                    if (this.dustImage == null) {
                        this.dustImage = Image.createImage("/dust.png");
                    }
                    break;
                }
                case 90: {
                    if (this.opponentImage == null) {
                        this.opponentImage = Image.createImage("/opponent.png");
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    /**
     * Drops the race images, except the pile sheet. loadRaceStep reloads each one because every
     * load checks for null.
     */
    private void releaseImages() {
        this.countdownImage = null;
        this.opponentImage = null;
        this.speedBarImage = null;
        this.carImage = null;
        this.horizonImage = null;
        this.dustImage = null;
    }

    /**
     * Switches screens. States 100 and up are dialogs: they show at once when the title bars are
     * loaded, and otherwise after state 0 has run loadMenuImages. Lower states (1 race, 4 result)
     * always pass through state 0 with progress and timer reset, and the race loader then runs
     * step by step.
     */
    public void changeState(final int newState) {
        this.menuCursor = 0;
        if (newState >= 100) {
            // Entering the upgrade screen starts a new race cycle: pending purchases are cleared
            // and the player is placed 20th.
            if (newState == 101) {
                // preload the upgrade screen texts into the cache
                this.getText(26);
                this.getText(25);
                this.getText(27);
                this.getText(28);
                this.getText(21);
                this.getText(91);
                this.getText(68);
                this.getText(70);
                this.getText(69);
                this.getText(71);
                this.tireAdjust = 0;
                this.engineAdjust = 0;
                this.researchAdjust = 0;
                this.bodyAdjust = 0;
                this.racePosition = 20;
                this.decPressed = false;
                this.incPressed = false;
            }
            this.redrawNeeded = true;
            // images[12], built last by loadMenuImages, is the test for whether menu art is already
            // in memory. If it is empty the screen passes through state 0 and loadMenuImages first.
            if (this.images != null && this.images[12] != null) {
                this.transitionProgress = 100;
                this.requestedState = newState;
                this.screenState = newState;
            } else {
                this.transitionProgress = 0;
                this.screenState = 0;
                this.requestedState = newState;
            }
            return;
        }
        // Leaving the loaded-race state drops the menu art, so it is rebuilt the next time a
        // dialog is shown.
        if (this.screenState == 1) {
            this.images = null;
            this.overlayImage = null;
            this.saveExists = true;
            this.pending = false;
        }
        this.screenState = 0;
        this.requestedState = newState;
        this.transitionProgress = 0;
        this.transitionTimer = 0;
    }

    /**
     * Starts a career. It deletes any save, sets 100000 money, parts at 50 percent and research
     * and upgrades at 0, season and track 1, and opens the intro text (110), which leads to the
     * title screen.
     */
    public void startNewGame() {
        this.deleteSave();
        this.finalMoney = 0;
        this.raceOver = false;
        this.saveExists = true;
        this.money = 100000;
        this.engineLevel = 51200;
        this.tireLevel = 50;
        this.bodyLevel = 50;
        this.researchLevel = 0;
        this.gearUpgrades = 0;
        this.opponentPace = 50;
        this.speedBonus = 0;
        this.steerBonus = 0;
        this.trickBonus = 0;
        this.seasonNumber = 1;
        this.trackNumber = 1;
        this.positionPoints = 0;
        this.scores = new int[32];
        this.wrapText(this.getText(90));
        SoundManager.stop();
        SoundManager.playMenu();
        this.changeState(110);
        super.startNewGame();
    }

    /**
     * horizon.png holds three equal-width strips side by side. The image is drawn shifted left so
     * only strip x lands on the new image. On failure this returns null,
     * and drawHorizon would then throw.
     */
    public Image loadHorizon(int x) {
        Image image = null;
        try {
            final Image sheet = Image.createImage("/horizon.png");
            final int stripWidth = sheet.getWidth() / 3;
            image = Image.createImage(stripWidth, sheet.getHeight());
            image.getGraphics().drawImage(sheet, -stripWidth * x, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {}
        return image;
    }

    /**
     * True when the w x h box at (x, y) overlaps the 176 x 182 screen at all.
     */
    public boolean isOnScreen(final int x, final int y, final int width, final int height) {
        return x < 176 && x + width > 0 && y < 182 && y + height > 0;
    }

    /**
     * Replaces only the first match and returns text unchanged when target is absent.
     */
    private static String replaceFirst(final String text, final String target, final String replacement) {
        final int index = text.indexOf(target);
        return (index >= 0) ? (text.substring(0, index) + replacement + text.substring(index + target.length())) : text;
    }

    public int getSavedMoney() {
        return this.finalMoney;
    }

    /**
     * A 15-entry ring cache over a 100-slot table. Loading a new text clears whichever text was
     * loaded 15 loads earlier. Key slots start at 0, so the first 15 loads each clear slot 0. id
     * must be in 0..99.
     */
    public String getText(final int id) {
        if (this.textCache[id] == null) {
            this.textCache[this.textCacheKeys[this.textCacheIndex]] = null;
            this.textCache[id] = TextBundle.getString(id);
            this.textCacheKeys[this.textCacheIndex] = id;
            this.textCacheIndex++;
            if (this.textCacheIndex == 15) {
                this.textCacheIndex = 0;
            }
        }
        return this.textCache[id];
    }

    /**
     * Returning to the app stops the music and flags the current screen for redraw.
     */
    public void onResume() {
        super.onResume();
        SoundManager.stop();
        this.redrawNeeded = true;
    }

    /**
     * When checkSaveExists found a save, it is loaded and play resumes at the upgrade screen;
     * otherwise only the race redraw flags are reset. Music then follows the current state: race
     * music in state 2, menu music in 0, 1 and the dialogs.
     */
    public void onStart() {
        this.accelPressed = false;
        this.brakePressed = false;
        this.steerRight = false;
        this.steerLeft = false;
        this.redrawNeeded = true;
        this.tireFlash = true;
        if (this.hasSavedGame) {
            this.raceOver = false;
            this.saveExists = true;
            this.hasSavedGame = false;
            this.transitionProgress = 0;
            this.loadSave();
            this.changeState(101);
        } else {
            this.needsFullRedraw = true;
            this.firstFrame = true;
            this.loading = false;
        }
        SoundManager.stop();
        if (this.screenState == 2) {
            SoundManager.playRace();
        } else if (this.screenState >= 100 || this.screenState == 0 || this.screenState == 1) {
            SoundManager.playMenu();
        }
        super.onStart();
    }

    /**
     * Stopping silences the sound and releases the race images. loadRaceStep reloads them on the
     * next race.
     */
    public void onStop() {
        SoundManager.stop();
        this.releaseImages();
        super.onStop();
    }

    public void onLeave() {
        SoundManager.stop();
    }

    /**
     * Limits drawing to the race view, rows roadTop..181.
     */
    private void setRaceClip(final Graphics graphics) {
        graphics.setClip(0, this.roadTop, 176, 182 - this.roadTop);
    }

    /**
     * Moves the 16 streaks down-left in proportion to the elapsed ms and their speed 3..5. Slower
     * streaks are recycled higher up the screen.
     */
    private void updateRain(final int elapsed) {
        for (int i = 0; i < 16; ++i) {
            final int speed = this.rainSpeed[i];
            this.rainX[i] -= speed * 176 * elapsed / 48;
            this.rainY[i] += speed * 182 * elapsed / 48;
            // The reset line depends on speed. Speed 5 falls to the bottom row (23296 = 182 << 7),
            // while speed 3 is recycled about 36 px higher, near row 145.
            if (this.rainY[i] > 23296 - 128 * (5 - speed) * 182 / 10 || this.rainX[i] < 0) {
                this.rainX[i] = this.nextRandom(22528);
                this.rainY[i] = (this.roadTop << 7) + this.nextRandom(182 - this.roadTop << 7);
                this.rainSpeed[i] = 3 + this.nextRandom(3);
            }
        }
    }

    /**
     * AI driving for opponent car over elapsed ms. It first keeps the opponent near the player,
     * then sets turn intent from the road edges, the bend direction and the nearest car ahead.
     */
    private void updateSteering(final int elapsed, final int car) {
        final int lane = this.carOffsetX[car] >> 7;
        int nearestGap = 1024;
        int lateralGap = 0;
        final int segment = this.carPosition[car] >> 7;
        boolean turnPositive = false;
        boolean turnNegative = false;
        int bend = this.headings[(segment + 1) % this.trackLength] - this.headings[segment % this.trackLength];
        // Gap to the player in whole segments, folded into +-150 so it is measured the short way
        // round the lap.
        int ahead = this.carPosition[car] - this.carPosition[0] >> 7;
        if (bend > 23040) {
            bend -= 46080;
        }
        if (bend < -23040) {
            bend += 46080;
        }
        if (ahead < -this.trackLength / 2) {
            ahead += this.trackLength;
        }
        if (ahead > this.trackLength / 2) {
            ahead -= this.trackLength;
        }
        boolean blocked = true;
        if (ahead > 20 || ahead < -8) {
            // respawn an opponent that fell too far behind or ahead of the player
            while (blocked) {
                blocked = false;
                if (ahead >= 20) {
                    // A car too far ahead is placed 8 segments (1024) behind the player, and one
                    // too far behind 20 segments (2560) ahead. A random offset within the walls is
                    // retried until it is not within 3 segments and 64 units of the other
                    // opponent.
                    this.carPosition[car] = this.carPosition[0] - 1024;
                } else if (ahead <= -8) {
                    this.carPosition[car] = this.carPosition[0] + 2560;
                }
                this.carPosition[car] = (this.carPosition[car] + (this.trackLength << 7)) % (this.trackLength << 7);
                this.carOffsetX[car] = this.nextRandom(256) - 128 << 7;
                for (int i = 0; i < 3 && !blocked; ++i) {
                    if (i != car && i != 0) {
                        int alongGap = this.carPosition[car] - this.carPosition[i] >> 7;
                        int sideGap = this.carOffsetX[car] - this.carOffsetX[i] >> 7;
                        if (alongGap < 0) {
                            alongGap = -alongGap;
                        }
                        if (sideGap < 0) {
                            sideGap = -sideGap;
                        }
                        if (alongGap < 3 && sideGap < 64) {
                            blocked = true;
                        }
                    }
                }
                // Moving past the player changes which side of them the car is on. The flag is set
                // directly so countOvertakes does not count it as an overtake.
                if (!blocked) {
                    if (ahead >= 20) {
                        this.behindPlayer[car] = true;
                    }
                    if (ahead <= -8) {
                        this.behindPlayer[car] = false;
                    }
                }
            }
        }
        // Finds the nearest car ahead within 8 segments (1024), counting a car up to one segment
        // behind (-128) as ahead.
        for (int j = 0; j < 3; ++j) {
            final int gap = this.carPosition[j] - this.carPosition[car];
            if (j != car && gap < nearestGap && gap >= -128) {
                nearestGap = gap;
                lateralGap = this.carOffsetX[j] - this.carOffsetX[car];
            }
        }
        // Priorities: steer away from a wall once beyond 96 units; beyond 64, steer toward the
        // centre when the bend's drift pushes the same way; otherwise turn away from a car ahead
        // that is within 72 units sideways (9216 = 72 << 7).
        if (lane < -96) {
            turnPositive = true;
        } else if (lane > 96) {
            turnNegative = true;
        } else if (lane < -64 && bend > 0) {
            turnPositive = true;
        } else if (lane > 64 && bend < 0) {
            turnNegative = true;
        } else if (nearestGap < 1024) {
            if (lateralGap < 0) {
                if (lateralGap >= -9216) {
                    turnPositive = true;
                }
            } else if (lateralGap <= 9216) {
                turnNegative = true;
            }
        }
        // Steering moves 1.2 units per millisecond toward the chosen side, or back toward 0 when
        // no side is chosen.
        final int rate = 120 * elapsed / 100;
        if (turnPositive) {
            this.steerAngle[car] += rate;
        } else if (turnNegative) {
            this.steerAngle[car] -= rate;
        } else if (this.steerAngle[car] < 0) {
            this.steerAngle[car] += rate;
            if (this.steerAngle[car] > 0) {
                this.steerAngle[car] = 0;
            }
        } else if (this.steerAngle[car] > 0) {
            this.steerAngle[car] -= rate;
            if (this.steerAngle[car] < 0) {
                this.steerAngle[car] = 0;
            }
        }
    }

    /**
     * Checks the given car against every higher-numbered car, so each pair is handled once per
     * frame. Overlap is under 64 lateral units and under one segment (128) along the track. Each
     * car's previous-frame position decides the kind of hit: already one segment apart means a
     * rear-end hit, otherwise already 64 apart sideways means a side hit.
     */
    private void handleCollisions(final int elapsed, final int car) {
        final int position = this.carPosition[car];
        final int lane = this.carOffsetX[car] >> 7;
        for (int i = car + 1; i < 3; ++i) {
            if (car != i) {
                final int otherPosition = this.carPosition[i];
                final int otherLane = this.carOffsetX[i] >> 7;
                int sideGap = lane - otherLane;
                int alongGap = position - otherPosition;
                if (sideGap < 0) {
                    sideGap = -sideGap;
                }
                if (alongGap < 0) {
                    alongGap = -alongGap;
                }
                if (sideGap < 64 && alongGap < 128) {
                    int prevSideGap = this.prevOffsetX[car] - this.prevOffsetX[i] >> 7;
                    int prevAlongGap = this.prevPosition[car] - this.prevPosition[i];
                    if (prevSideGap < 0) {
                        prevSideGap = -prevSideGap;
                    }
                    if (prevAlongGap < 0) {
                        prevAlongGap = -prevAlongGap;
                    }
                    boolean hitFromBehind;
                    boolean hitAhead;
                    if (prevAlongGap < 128) {
                        hitFromBehind = false;
                        hitAhead = false;
                    } else if (this.prevPosition[car] > this.prevPosition[i]) {
                        hitAhead = true;
                        hitFromBehind = false;
                    } else {
                        hitAhead = false;
                        hitFromBehind = true;
                    }
                    boolean pushLeft;
                    boolean pushRight;
                    if (prevSideGap < 64) {
                        pushLeft = false;
                        pushRight = false;
                    } else if (this.prevOffsetX[car] < this.prevOffsetX[i]) {
                        pushLeft = true;
                        pushRight = false;
                    } else {
                        pushLeft = false;
                        pushRight = true;
                    }
                    // Damage applies only when the player ran into the back of another car.
                    // Example: damageRate 17 and body 50 give 17 - 2 = 15, halved to 7 because
                    // body is above 0. Tires and body lose 7 each, or 3 when event 13 or 14 halves
                    // one of them.
                    if (car == 0 && hitFromBehind) {
                        int damage = this.damageRate - this.bodyLevel / 20;
                        if (this.bodyLevel > 0) {
                            damage >>= 1;
                        }
                        if (damage < 1) {
                            damage = 1;
                        }
                        if (this.eventType == 13) {
                            this.tireLevel -= damage >> 1;
                        } else {
                            this.tireLevel -= damage;
                        }
                        if (this.eventType == 14) {
                            this.bodyLevel -= damage >> 1;
                        } else {
                            this.bodyLevel -= damage;
                        }
                        this.tireFlash = true;
                        this.bodyFlash = true;
                        if (this.tireLevel < 0) {
                            this.tireLevel = 0;
                        }
                        if (this.bodyLevel < 0) {
                            this.bodyLevel = 0;
                        }
                    }
                    // A side hit pushes each car out by its overlap below 64 lateral units (8192 =
                    // 64 << 7) and swaps their sideways spin.
                    if (pushRight || pushLeft) {
                        int apart = this.carOffsetX[car] - this.carOffsetX[i];
                        if (apart < 0) {
                            apart = -apart;
                        }
                        final int overlap = 8192 - apart;
                        if (pushLeft) {
                            this.carOffsetX[car] -= overlap;
                            this.carOffsetX[i] += overlap;
                        } else {
                            this.carOffsetX[car] += overlap;
                            this.carOffsetX[i] -= overlap;
                        }
                        final int spin = this.carSpin[car];
                        this.carSpin[car] = this.carSpin[i];
                        this.carSpin[i] = spin;
                        for (int j = 0; j < 2; ++j) {
                            int pushed;
                            if (j == 0) {
                                pushed = car;
                            } else {
                                pushed = i;
                            }
                            // If a push leaves either car beyond a wall, both are shifted back by
                            // the excess, so their separation is kept.
                            if (this.carOffsetX[pushed] > 16384) {
                                final int back = 16384 - this.carOffsetX[pushed];
                                this.carOffsetX[i] += back;
                                this.carOffsetX[car] += back;
                            }
                            if (this.carOffsetX[pushed] < -16384) {
                                final int back = -16384 - this.carOffsetX[pushed];
                                this.carOffsetX[i] += back;
                                this.carOffsetX[car] += back;
                            }
                        }
                    }
                    // A rear-end hit moves the front car on so they are one segment apart. The
                    // front car gets the average of the two speeds and the rear car half of the
                    // front car's.
                    if (hitAhead || hitFromBehind) {
                        int gap = this.carPosition[car] - this.carPosition[i];
                        if (gap < 0) {
                            gap = -gap;
                        }
                        final int overlap = 128 - gap;
                        if (hitAhead) {
                            this.carPosition[car] += overlap;
                            final int speed = this.carSpeed[car];
                            this.carSpeed[car] = this.carSpeed[i] + speed >> 1;
                            this.carSpeed[i] = speed / 2;
                        } else {
                            this.carPosition[i] += overlap;
                            final int speed = this.carSpeed[car];
                            this.carSpeed[car] = this.carSpeed[i] / 2;
                            this.carSpeed[i] = this.carSpeed[i] + speed >> 1;
                        }
                    }
                    // A push can carry a car across the line, so the lap wrap is repeated here.
                    // For the player (car 0) a crossing resets raceTicks, costs 2 tire percent and
                    // counts the lap. When the player is car, the other car's crossing also resets
                    // raceTicks and counts that car's lap.
                    if (this.carPosition[car] >= this.trackLength << 7) {
                        if (car == 0) {
                            this.raceTicks = 0;
                            this.tireLevel -= 2;
                            this.lapNumber[car]++;
                        }
                        this.carPosition[car] -= this.trackLength << 7;
                    }
                    if (this.carPosition[i] >= this.trackLength << 7) {
                        if (car == 0) {
                            this.raceTicks = 0;
                            this.lapNumber[i]++;
                        }
                        this.carPosition[i] -= this.trackLength << 7;
                    }
                }
            }
        }
    }

    private boolean isOpponent(final int car) {
        return car == 1 || car == 2;
    }

    /**
     * Moves the car for elapsed ms. Order: speed limits, player controls and failure checks,
     * steering clamp, sideways drift from the bend, forward advance and lap wrap, wall clamp, then
     * speed change. For the player only, dust, piles and damage follow.
     */
    private void updateCar(int elapsed, final int car) {
        final int segment = (this.carPosition[car] >> 7) % this.trackLength;
        final int prevSeg = (segment - 1 + this.trackLength) % this.trackLength;
        final int nextSeg = (segment + 1) % this.trackLength;
        final int segmentLeft = 128 - (this.carPosition[car] - (segment << 7));
        int topSpeed;
        if (car != 0) {
            // Opponents get a catch-up bonus of 500 per place the player is above 20th: with the
            // player 1st they gain 9500 before the 120 percent factor. The player's limit is 120
            // percent of maxSpeed.
            topSpeed = 120 * (this.maxSpeed[car] + (20 - this.getRacePosition()) * 500) / 100;
        } else {
            topSpeed = 120 * this.maxSpeed[car] / 100;
        }
        int accel = 100;
        boolean hitWall = false;
        final int lane = this.carOffsetX[car] >> 7;
        // Heading change from the previous sample, folded into +-23040 (half a turn).
        int bend = this.headings[prevSeg] - this.headings[segment];
        int steerLimit = 700;
        int spinRate = 11;
        if (this.rainOn) {
            spinRate = 8;
        }
        if (bend > 23040) {
            bend -= 46080;
        }
        if (bend < -23040) {
            bend += 46080;
        }
        // Previous-frame values for handleCollisions, taken before any movement.
        this.prevOffsetX[car] = this.carOffsetX[car];
        this.prevPosition[car] = this.carPosition[car];
        if (car != 0) {
            // Opponents are scaled by (300 + opponentPace) / 400. A pace of 50 gives 87.5 percent
            // of acceleration and top speed.
            accel = accel * (300 + this.opponentPace) / 400;
            topSpeed = topSpeed * (300 + this.opponentPace) / 400;
            this.updateSteering(elapsed, car);
        } else {
            // The player's race ends after three laps, or when the engine or tires reach 0, and
            // the win or lose sound depends on which. startTimer restarts for the 5-second wait in
            // updateRace.
            if ((this.lapNumber[car] > 2 || this.engineLevel >> 10 <= 0 || this.tireLevel <= 0) && this.raceState != 2) {
                SoundManager.stop();
                if (this.lapNumber[car] < 3 && (this.engineLevel >> 10 <= 0 || this.tireLevel <= 0)) {
                    SoundManager.playLose();
                } else {
                    SoundManager.playWin();
                }
                this.raceState = 2;
                this.startTimer = 0;
            }
            // New base speed for the next frame's topSpeed. Example: tires 50 with no upgrades or
            // bonus give 17920 * 450 / 500 = 16128.
            this.maxSpeed[0] = 17920 * (400 + this.tireLevel + (this.gearUpgrades << 1) + this.steerBonus) / 500;
            // Low-speed boost: 100 when standing, falling to 0 once the car reaches a quarter of
            // top speed. boost (0..400) then makes steering and spin faster when slow.
            int slowBoost = 100 - this.carSpeed[car] * 100 / (topSpeed >> 2);
            if (slowBoost > 100) {
                slowBoost = 100;
            }
            if (slowBoost < 0) {
                slowBoost = 0;
            }
            final int boost = slowBoost << 2;
            // Steering change per frame. Example: elapsed = 40 ms, engine 50, no bonuses, full
            // speed: 120 * 40 * 250 / 400 / 100 = 30.
            final int steerRate = 120 * elapsed * (200 + (this.engineLevel >> 10) + (this.gearUpgrades << 1) + this.speedBonus + boost) / 400 / 100;
            // Steering needs a moving car. Pressing against the current angle moves it back at
            // double rate, and with no key held the angle returns toward 0.
            if (this.steerLeft && this.carSpeed[car] > 0) {
                if (this.steerAngle[car] > 0) {
                    this.steerAngle[car] -= 2 * steerRate;
                } else {
                    this.steerAngle[car] -= steerRate;
                }
            } else if (this.steerRight && this.carSpeed[car] > 0) {
                if (this.steerAngle[car] < 0) {
                    this.steerAngle[car] += 2 * steerRate;
                } else {
                    this.steerAngle[car] += steerRate;
                }
            } else if (this.steerAngle[car] < 0) {
                this.steerAngle[car] += steerRate;
                if (this.steerAngle[car] > 0) {
                    this.steerAngle[car] = 0;
                }
            } else if (this.steerAngle[car] > 0) {
                this.steerAngle[car] -= steerRate;
                if (this.steerAngle[car] < 0) {
                    this.steerAngle[car] = 0;
                }
            }
            // Limits widen when the car is slow. Example: engine 50, no bonuses, full speed (boost
            // 0) give steerLimit = 700 * 350 / 400 = 612 and spinRate = 11 * 200 / 400 = 5, or 8 *
            // 200 / 400 = 4 in rain.
            steerLimit = 700 * (300 + (this.engineLevel >> 10) + this.speedBonus + this.gearUpgrades + boost) / 400 + boost;
            spinRate = spinRate * (150 + (this.engineLevel >> 10) + this.speedBonus + this.gearUpgrades + boost) / 400;
        }
        if (this.steerAngle[car] < -steerLimit) {
            this.steerAngle[car] = -steerLimit;
        }
        if (this.steerAngle[car] > steerLimit) {
            this.steerAngle[car] = steerLimit;
        }
        // sideways drift caused by the curve
        int drift = (this.sinInterpolated((bend + 46080) % 46080) * (this.carSpeed[car] >> 7) >> 4) / 3 * elapsed >> 7;
        // Opponents feel a third of the bend's pull.
        if (this.isOpponent(car)) {
            drift /= 3;
        }
        final int halfAngle = this.steerAngle[car] / 2;
        // The steering angle sets a target sideways speed. The actual spin moves toward it at
        // spinRate per 3 ms, and twice as fast when it has to cross zero.
        this.spinLimit[car] = (this.sinInterpolated(halfAngle) * (this.carSpeed[car] >> 7) >> 3) / 3;
        if (this.carSpin[car] < this.spinLimit[car]) {
            if (this.carSpin[car] < 0) {
                this.carSpin[car] += 2 * spinRate * elapsed / 3;
            } else {
                this.carSpin[car] += spinRate * elapsed / 3;
            }
            if (this.carSpin[car] > this.spinLimit[car]) {
                this.carSpin[car] = this.spinLimit[car];
            }
        }
        if (this.carSpin[car] > this.spinLimit[car]) {
            if (this.carSpin[car] > 0) {
                this.carSpin[car] -= 2 * spinRate * elapsed / 3;
            } else {
                this.carSpin[car] -= spinRate * elapsed / 3;
            }
            if (this.carSpin[car] < this.spinLimit[car]) {
                this.carSpin[car] = this.spinLimit[car];
            }
        }
        // The sideways move is the bend drift plus the spin, and both scale with elapsed.
        final int sideMove = drift + (this.carSpin[car] * elapsed >> 7);
        this.carOffsetX[car] += sideMove;
        // Forward advance shrinks with the cosine of a third of the steering angle, so steering
        // hard costs forward progress. Adding 92160 (two turns) keeps the angle argument positive.
        final int advance = ((this.cosInterpolated((-this.steerAngle[car] / 3 + 92160) % 46080) >> 6) * (this.carSpeed[car] >> 7) >> 7) / 3 * elapsed >> 7;
        this.carPosition[car] += advance;
        if (this.carPosition[car] >= this.trackLength << 7) {
            if (car == 0) {
                this.raceTicks = 0;
                this.lapNumber[car]++;
            }
            this.carPosition[car] -= this.trackLength << 7;
        }
        // The walls sit at +-16384. Hitting one stops any spin toward it and triggers the wall
        // slowdown below.
        if (this.carOffsetX[car] > 16384) {
            this.carOffsetX[car] = 16384;
            if (this.carSpin[car] > 0) {
                this.carSpin[car] = 0;
            }
            hitWall = true;
        }
        if (this.carOffsetX[car] < -16384) {
            this.carOffsetX[car] = -16384;
            if (this.carSpin[car] < 0) {
                this.carSpin[car] = 0;
            }
            hitWall = true;
        }
        // Acceleration falls linearly from accel at standstill to a tenth of accel at top speed. It
        // is floored at 0 when speed exceeds top.
        int gain = accel - 9 * accel * this.carSpeed[car] / topSpeed / 10;
        if (gain < 0) {
            gain = 0;
        }
        // Against a wall before the race is over, speed is pulled down to a quarter of top at 10
        // per ms and cannot climb above that quarter. The player's engine wears in proportion to
        // speed and time. Example: speed 16000 for 40 ms at rate 3 removes 16000 * 40 * 3 / 10000
        // = 192, about 0.19 percent.
        if (hitWall && this.lapNumber[car] < 3) {
            if (this.carSpeed[car] > topSpeed >> 2) {
                this.carSpeed[car] -= elapsed * 10;
                if (this.carSpeed[car] < topSpeed >> 2) {
                    this.carSpeed[car] = topSpeed >> 2;
                }
            } else if (this.brakePressed && car == 0 || this.raceState != 1) {
                this.carSpeed[car] -= elapsed * 10;
            } else if (this.carSpeed[car] < topSpeed >> 2) {
                this.carSpeed[car] += gain * elapsed / 6 >> 1;
                if (this.carSpeed[car] > topSpeed >> 2) {
                    this.carSpeed[car] = topSpeed >> 2;
                }
            }
            if (car == 0) {
                if (this.eventType == 12) {
                    this.engineLevel -= this.carSpeed[car] * elapsed * this.engineWearRate / 20000;
                } else {
                    this.engineLevel -= this.carSpeed[car] * elapsed * this.engineWearRate / 10000;
                }
                this.engineFlash = true;
                if (this.engineLevel < 0) {
                    this.engineLevel = 0;
                }
            }
        } else if (this.brakePressed && car == 0 || this.raceState == 2) {
            this.carSpeed[car] -= elapsed * 10;
            if (this.carSpeed[car] < 0) {
                this.carSpeed[car] = 0;
            }
        } else if (this.carSpeed[car] < topSpeed) {
            this.carSpeed[car] += gain * elapsed / 6 >> 1;
            if (this.carSpeed[car] > topSpeed) {
                this.carSpeed[car] = topSpeed;
            }
        } else if (this.carSpeed[car] > topSpeed) {
            this.carSpeed[car] -= elapsed * 10;
            if (this.carSpeed[car] < topSpeed) {
                this.carSpeed[car] = topSpeed;
            }
        }
        // elapsed is raised to 1 so the dust chances below never divide by 0.
        if (elapsed == 0) {
            elapsed = 1;
        }
        if (car == 0) {
            if (this.carSpeed[car] > 0) {
                boolean spawnDust = false;
                if (this.rainOn) {
                    int chance = 300 / elapsed;
                    if (chance < 2) {
                        chance = 2;
                    }
                    if (this.dustLife[this.dustIndex] == 0 && this.nextRandom(chance) == 0) {
                        spawnDust = true;
                    }
                } else {
                    // Dust is spawned only into a free slot. The chance is one in 600 / elapsed per
                    // frame (300 / elapsed in rain), so it does not depend on frame rate.
                    int chance = 600 / elapsed;
                    if (chance < 3) {
                        chance = 3;
                    }
                    if (this.dustLife[this.dustIndex] == 0 && this.nextRandom(chance) == 0) {
                        spawnDust = true;
                    }
                }
                if (spawnDust) {
                    // Dust appears at a random angle from 270 round to 89 degrees, a quarter of
                    // the car sprite's height from the anchor, and lives 1024 units. cos is never
                    // negative over that range, so the puff is never placed below the anchor.
                    final int angle = (270 + this.nextRandom(180)) % 360;
                    final int radius = this.carImage.getHeight() / 4;
                    this.dustX[this.dustIndex] = radius * this.sinDeg(angle) >> 8;
                    this.dustY[this.dustIndex] = radius * this.cosDeg(angle) >> 8;
                    this.dustLife[this.dustIndex] = 1024;
                    this.dustIndex = (this.dustIndex + 1) % 3;
                }
            }
            // check the roadside piles between the last and the current segment
            final int endSeg = (nextSeg + 1) % this.trackLength;
            int scanned = 0;
            // The scan resumes at nextSegment and stops before the segment two past the current
            // one, covering at most 8 segments. A segment is tested once even when the car moves
            // more than one segment in a frame.
            for (int seg = this.nextSegment[car]; seg != endSeg && scanned < 8; seg = (seg + 1) % this.trackLength) {
                final int feature = this.trackFeatures[seg];
                ++scanned;
                if (feature == 7 || feature == 8) {
                    int pileLane;
                    if (feature == 7) {
                        pileLane = -153;
                    } else {
                        pileLane = 150;
                    }
                    // Piles sit at lanes -153 and 150, outside the walls at +-128. The car hits
                    // one when its lane is within 40 of the pile, which is only possible close to
                    // that wall.
                    final int miss = pileLane - lane;
                    if (miss > -40 && miss < 40) {
                        final int speed = 100 * this.carSpeed[car] / 120 >> 7;
                        // The fragment starts at the pile's projected spot, kept in 1/32 pixel.
                        this.sparkX[this.sparkIndex] = this.projectX(pileLane << 3, segmentLeft << 3) - this.getPileWidth(0) / 2;
                        this.sparkX[this.sparkIndex] = this.sparkX[this.sparkIndex] << 5;
                        this.sparkY[this.sparkIndex] = this.projectY(segmentLeft << 3) - this.getPileHeight(0);
                        this.sparkY[this.sparkIndex] = this.sparkY[this.sparkIndex] << 5;
                        // The launch angle is twice the miss, pushed 20 degrees further from
                        // upright, so fragments fly off to the side the pile was on.
                        int flyAngle = miss * 2;
                        if (flyAngle < 0) {
                            flyAngle -= 20;
                        } else {
                            flyAngle += 20;
                        }
                        this.sparkVelY[this.sparkIndex] = speed * this.cosDeg(flyAngle) * 6 >> 6;
                        this.sparkVelX[this.sparkIndex] = speed * this.sinDeg(flyAngle) * 6 >> 6;
                        this.sparkActive[this.sparkIndex] = true;
                        this.sparkIndex = (this.sparkIndex + 1) % 3;
                        // The pile is removed from the track until the next race, and the player
                        // keeps 80 percent of speed. Example damage: damageRate 17 and body 50
                        // give 17 - 5 = 12, halved to 6 because body is above 0.
                        this.trackFeatures[seg] = 0;
                        this.carSpeed[0] = 8 * this.carSpeed[0] / 10;
                        int damage = this.damageRate - this.bodyLevel / 10;
                        if (damage < 2) {
                            damage = 2;
                        }
                        if (this.bodyLevel > 0) {
                            damage >>= 1;
                        }
                        if (this.eventType == 13) {
                            this.tireLevel -= damage >> 1;
                        } else {
                            this.tireLevel -= damage;
                        }
                        if (this.eventType == 14) {
                            this.bodyLevel -= damage >> 1;
                        } else {
                            this.bodyLevel -= damage;
                        }
                        this.tireFlash = true;
                        this.bodyFlash = true;
                        if (this.tireLevel < 0) {
                            this.tireLevel = 0;
                        }
                        if (this.bodyLevel < 0) {
                            this.bodyLevel = 0;
                        }
                    }
                }
            }
        }
        this.nextSegment[car] = (nextSeg + 1) % this.trackLength;
        this.nextTrackIndex[car] = (segment + 1) % this.trackLength;
    }

    /**
     * Puffs fade 3 units per ms, so one lasts about 341 ms from 1024.
     */
    private void decayDust(final int elapsed) {
        for (int i = 0; i < 3; ++i) {
            this.dustLife[i] -= elapsed * 3;
            if (this.dustLife[i] < 0) {
                this.dustLife[i] = 0;
            }
        }
    }

    /**
     * Fragments arc: their vertical velocity drops 4 per ms. A fragment is retired once its
     * vertical speed is below -700, after that frame's move.
     */
    private void updateSparks(final int elapsed) {
        for (int i = 0; i < 3; ++i) {
            if (this.sparkActive[i]) {
                if (this.sparkVelY[i] < -700) {
                    this.sparkActive[i] = false;
                }
                this.sparkX[i] += (176 * elapsed >> 4) * this.sparkVelX[i] >> 12;
                this.sparkY[i] -= (182 * elapsed >> 4) * this.sparkVelY[i] >> 12;
                this.sparkVelY[i] -= elapsed * 4;
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths. Example: 83456 gives 1:23:45.
     */
    private String formatTime(final int millis) {
        final int wholeMinutes = millis / 60000;
        final int rest = millis - 60000 * wholeMinutes;
        final int wholeSeconds = rest / 1000;
        final int hundredths = (rest - 1000 * wholeSeconds) / 10;
        final String minuteText = "" + wholeMinutes;
        String secondText;
        if (wholeSeconds < 10) {
            secondText = "0" + wholeSeconds;
        } else {
            secondText = "" + wholeSeconds;
        }
        String hundredthText;
        if (hundredths < 10) {
            hundredthText = "0" + hundredths;
        } else {
            hundredthText = "" + hundredths;
        }
        return minuteText + ":" + secondText + ":" + hundredthText;
    }

    /**
     * Advances the race clock by elapsed ms. Seconds carry into minutes, and the display stops at
     * 99:59. raceTimeTotal is cleared when a race loads (loadRaceStep 0).
     */
    private void updateTimer(final int elapsed) {
        this.prevMinutes = this.minutes;
        this.prevSeconds = this.seconds;
        this.raceTicks += elapsed;
        this.raceTimeTotal += elapsed;
        // Example: millisAcc at 950 plus 80 ms gives 1030, carrying 1 second and leaving 30.
        this.millisAcc += elapsed;
        final int carrySeconds = this.millisAcc / 1000;
        this.millisAcc -= carrySeconds * 1000;
        this.seconds += carrySeconds;
        final int carryMinutes = this.seconds / 60;
        this.seconds -= carryMinutes * 60;
        this.minutes += carryMinutes;
        if (this.minutes > 99) {
            this.minutes = 99;
            this.seconds = 59;
        }
    }

    /**
     * Counts overtakes. behindPlayer says whether opponent car was behind the player last frame.
     * When it passes the player, the player loses a place. When the player passes it, the player
     * gains one. Both opponents are sped up or slowed by 2 << 7 per change, so the field follows
     * the player's position. Nothing changes after the player's third lap.
     */
    private void countOvertakes(final int car) {
        if (this.lapNumber[0] < 3) {
            int ahead = this.carPosition[car] - this.carPosition[0] >> 7;
            if (ahead < -this.trackLength / 2) {
                ahead += this.trackLength;
            }
            if (ahead > this.trackLength / 2) {
                ahead -= this.trackLength;
            }
            if (ahead > 0 && this.behindPlayer[car]) {
                if (this.lapNumber[0] < 3) {
                    // The speed change is skipped at the ends of the field, while racePosition
                    // itself still moves; getRacePosition clamps the result for display and
                    // prizes.
                    if (this.racePosition < 20) {
                        this.maxSpeed[1] += 256;
                        this.maxSpeed[2] += 256;
                    }
                    ++this.racePosition;
                }
                this.behindPlayer[car] = false;
            }
            if (ahead < 0 && !this.behindPlayer[car]) {
                if (this.lapNumber[0] < 3) {
                    if (this.racePosition > 1) {
                        this.maxSpeed[1] -= 256;
                        this.maxSpeed[2] -= 256;
                    }
                    --this.racePosition;
                }
                this.behindPlayer[car] = true;
            }
        }
    }

    /**
     * One race frame of elapsed ms. All cars move before collisions are checked, so collisions see
     * final positions.
     */
    private void updateRace(final int elapsed) {
        if (this.crashCooldown > 0) {
            this.crashCooldown -= elapsed;
            if (this.crashCooldown < 0) {
                this.crashCooldown = 0;
            }
        }
        this.updateSparks(elapsed);
        for (int i = 0; i < 3; ++i) {
            this.updateCar(elapsed, i);
            if (this.isOpponent(i)) {
                this.countOvertakes(i);
            }
        }
        for (int j = 0; j < 3; ++j) {
            this.handleCollisions(elapsed, j);
        }
        this.decayDust(elapsed);
        if (this.raceState == 1) {
            this.updateTimer(elapsed);
        }
        // The countdown runs 4 s in raceState 0 before racing starts. startTimer then restarts,
        // and drawCountdown uses the first second of racing.
        if (this.raceState == 0 && this.startTimer > 4000) {
            this.raceState = 1;
            this.startTimer = 0;
        }
        if (this.startTimer < 16000) {
            this.startTimer += elapsed;
        }
        if (this.rainOn) {
            this.updateRain(elapsed);
        }
        // After finishing, the result is shown only once 5 s have passed and the player's car has
        // rolled to a stop.
        if (this.raceState == 2 && this.startTimer > 5000 && this.carSpeed[0] == 0) {
            this.changeState(4);
        }
    }

    /**
     * Frame update after elapsed ms. The 10 ms sleep yields to other threads on every tick.
     */
    public synchronized void tick(final int elapsed, final int frame) {
        // Clock counters that wrap at 1000 ms and 6000 ms.
        this.elapsedMod1000 = (this.elapsedMod1000 + elapsed) % 1000;
        this.phaseTicks = (this.phaseTicks + elapsed) % 6000;
        if (this.transitionTimer < 20000) {
            this.transitionTimer += elapsed;
        }
        try {
            Thread.sleep(10L);
        } catch (Exception ex) {}
        switch (this.screenState) {
            case 0: {
                this.selectPressed = false;
                this.brakePressed = false;
                // Menu art loads in stages keyed on progress 0, 20, 40, 60, 80. Race loading steps
                // by 5 so loadRaceStep sees 0, 5, ... 100.
                if (this.requestedState >= 100) {
                    this.loadMenuImages();
                }
                if (this.requestedState == 1) {
                    this.loadRaceStep(this.transitionProgress);
                    this.transitionProgress += 5;
                    this.loading = false;
                } else {
                    this.transitionProgress += 20;
                }
                // Loading ends when progress passes 100: after 21 ticks for a race (steps 0..100
                // by 5) and after 6 ticks otherwise.
                if (this.transitionProgress > 100) {
                    this.transitionProgress = 100;
                    this.transitionTimer = 0;
                    this.screenState = this.requestedState;
                }
                break;
            }
            case 2: {
                this.updateRace(elapsed);
                break;
            }
            // Race over. This runs once, because changeState(104) leaves state 4 at once. Places
            // 1..16 earn 90000 down to 5000, and the rest earn nothing.
            case 4: {
                int prize = 0;
                switch (this.getRacePosition()) {
                    case 1:
                        prize = 90000;
                        break;
                    case 2:
                        prize = 80000;
                        break;
                    case 3:
                        prize = 75000;
                        break;
                    case 4:
                        prize = 70000;
                        break;
                    case 5:
                        prize = 60000;
                        break;
                    case 6:
                        prize = 55000;
                        break;
                    case 7:
                        prize = 50000;
                        break;
                    case 8:
                        prize = 45000;
                        break;
                    case 9:
                        prize = 40000;
                        break;
                    case 10:
                        prize = 35000;
                        break;
                    case 11:
                        prize = 30000;
                        break;
                    case 12:
                        prize = 25000;
                        break;
                    case 13:
                        prize = 20000;
                        break;
                    case 14:
                        prize = 15000;
                        break;
                    case 15:
                        prize = 10000;
                        break;
                    case 16:
                        prize = 5000;
                        break;
                    default:
                        break;
                }
                // Event 4 doubles the prize. Event 10 removes 10000 below 8th place, which can
                // make the prize negative, for example -10000 for 17th.
                if (this.eventType == 4) {
                    prize *= 2;
                } else if (this.eventType == 10 && this.getRacePosition() > 8) {
                    prize -= 10000;
                }
                this.money += prize;
                String result = "";
                // A car that broke down gets the failure texts, and a finisher gets its place and
                // total time.
                if (this.lapNumber[0] < 3) {
                    if (this.engineLevel >> 10 <= 0) {
                        result = result + this.getText(93) + " ";
                    }
                    if (this.tireLevel <= 0) {
                        result = result + this.getText(92);
                    }
                } else {
                    result = result + this.getText(51) + " " + this.getRacePosition() + "\n " + this.getText(52) + " " + this.formatTime(this.raceTimeTotal);
                }
                if (prize > 0) {
                    result = result + "\n " + this.getText(53) + " " + prize;
                }
                if (prize < 0) {
                    result = result + "\n " + this.getText(54) + " " + prize;
                }
                this.wrapText(result);
                // The result screen is set before trackNumber advances and before the ranking is
                // saved, so the save already points at the next track.
                this.changeState(104);
                ++this.trackNumber;
                this.computeRanking();
                SoundManager.stop();
                SoundManager.playMenu();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the horizon strip and the sky above it. The strip is tiled across the width from
     * horizonOffset. When the road's far end rises above horizonEdge the strip is cut off, so the
     * crest hides its lower part.
     */
    public void drawHorizon(final Graphics graphics) {
        final int height = this.horizonImage.getHeight();
        int visible = height;
        if (this.horizonEdge > this.horizonY) {
            visible -= this.horizonEdge - this.horizonY;
        }
        if (visible > 0) {
            graphics.setClip(0, 0, 176, 182);
            graphics.clipRect(0, this.horizonEdge - height, 176, visible);
            graphics.drawImage(this.horizonImage, this.horizonOffset - this.horizonImage.getWidth(), this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.horizonImage, this.horizonOffset, this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            for (int i = this.horizonOffset + this.horizonImage.getWidth(); i < 176; i += this.horizonImage.getWidth()) {
                graphics.drawImage(this.horizonImage, i, this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            }
        }
        int skipRows;
        // When the lap has not changed, the bands in the first fontHeight rows are not repainted.
        if (!this.firstFrame && this.lastLap == this.lapNumber[0]) {
            skipRows = this.fontHeight;
        } else {
            skipRows = 0;
        }
        final int skyHeight = this.horizonEdge - height - this.roadTop;
        int skyRows;
        if (this.horizonY < this.horizonEdge - height) {
            skyRows = this.horizonY - this.roadTop;
        } else {
            skyRows = this.horizonEdge - height - this.roadTop;
        }
        graphics.setClip(0, 0, 176, 182);
        // Sky is painted in 3-pixel bands from the horizon upward. Colours blend with height, and
        // skyHeight must not be 0.
        for (int j = skyRows; j >= 0; j -= 3) {
            int red;
            int green;
            int blue;
            if (this.trackNumber == 1) {
                red = 22 + 54 * j / skyHeight;
                green = 112 + 45 * j / skyHeight;
                blue = 198 + 31 * j / skyHeight;
            } else if (this.trackNumber != 3 && this.trackNumber != 2) {
                red = 21 + 119 * j / skyHeight;
                green = 131 + 59 * j / skyHeight;
                blue = 233 + 10 * j / skyHeight;
            } else {
                red = 103 + 12 * j / skyHeight;
                green = 133 + 22 * j / skyHeight;
                blue = 193 + 17 * j / skyHeight;
            }
            graphics.setColor(red, green, blue);
            if (j >= skipRows) {
                graphics.fillRect(0, this.roadTop + j - 2, 176, 3);
            }
        }
        // The first frame of a race also fills the area above roadTop, in the colour of the last
        // band drawn.
        if (this.needsFullRedraw) {
            graphics.fillRect(0, 0, 176, this.roadTop);
            this.needsFullRedraw = false;
        }
    }

    /**
     * Fills a right triangle one pixel column at a time. The column at x1 spans y1..y2, and the
     * height shrinks linearly to 0 at x3, each column centred on the midline. Example: x1 0, x3
     * 10, y1 0, y2 10 give slope 65536, column 0 covering rows 0..9 and column 10 an empty span at
     * row 5.
     */
    public void fillSlopeLeft(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        final int width = x3 - x1;
        final int height = y2 - y1;
        if (width > 0) {
            final int slope = 65536 * height / width;
            for (int i = x1; i <= x3; ++i) {
                final int column = i - x1;
                // Slope is in 16.16 fixed point. Each column spans the midline (y1 + y2) / 2 plus
                // or minus half the remaining height.
                final int top = y1 + y2 - ((width - column) * slope >> 16) >> 1;
                graphics.fillRect(i, top, 1, (y1 + y2 + ((width - column) * slope >> 16) >> 1) - top);
            }
        }
    }

    /**
     * Mirror of fillSlopeLeft: the column at x1 is empty, and the height grows to the full y1..y2
     * at x3.
     */
    public void fillSlopeRight(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        final int width = x3 - x1;
        final int height = y2 - y1;
        if (width > 0) {
            final int slope = 65536 * height / width;
            for (int i = x1; i <= x3; ++i) {
                final int column = i - x1;
                final int top = y1 + y2 - (column * slope >> 16) >> 1;
                graphics.fillRect(i, top, 1, (y1 + y2 + (column * slope >> 16) >> 1) - top);
            }
        }
    }

    /**
     * Fills the trapezoid from (x1..x2, y y1) to (x3..x4, y y3) in horizontal bands band rows tall.
     * The edges are interpolated with a 16.16 reciprocal of the height. A band never exceeds the
     * full height.
     */
    public void fillRoadSegment(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int band) {
        final int height = y3 - y1;
        int rows = band;
        if (rows > y3 - y1) {
            rows = y3 - y1;
        }
        if (height > 0) {
            final int reciprocal = 65536 / height;
            for (int i = y1; i < y3; i += rows) {
                final int done = i + rows - y1;
                // Edges are read at the bottom of each band, weighting the top edge by height -
                // done and the bottom edge by done.
                final int left = ((height - done) * x1 + done * x3) * reciprocal >> 16;
                graphics.fillRect(left, i, (((height - done) * x2 + done * x4) * reciprocal >> 16) - left, rows);
            }
        }
    }

    /**
     * Packs one road row into drawParams at row * 11, in the parameter order of drawRoadSlice.
     * drawRoadRow unpacks it.
     */
    public void storeSegment(final int row, final int farLeft, final int farY, final int farRight, final int spareY, final int nearLeft, final int nearY, final int nearRight, final int spareY2, final int segment, final int farLift, final int nearLift) {
        this.drawParams[row * 11] = farLeft;
        this.drawParams[row * 11 + 1] = farY;
        this.drawParams[row * 11 + 2] = farRight;
        this.drawParams[row * 11 + 3] = spareY;
        this.drawParams[row * 11 + 4] = nearLeft;
        this.drawParams[row * 11 + 5] = nearY;
        this.drawParams[row * 11 + 6] = nearRight;
        this.drawParams[row * 11 + 7] = spareY2;
        this.drawParams[row * 11 + 8] = segment;
        this.drawParams[row * 11 + 9] = farLift;
        this.drawParams[row * 11 + 10] = nearLift;
    }

    /**
     * Curb colour: stripe 0 uses only the red component and stripe 1 an even grey, and both
     * brighten with shade.
     */
    public void setCurbColor(final Graphics graphics, final int shade, final int stripe) {
        if (stripe == 0) {
            graphics.setColor(128 + shade, 0, 0);
        } else {
            graphics.setColor(191 + shade, 191 + shade, 191 + shade);
        }
    }

    public void drawRoadRow(final Graphics graphics, final int row) {
        this.drawRoadSlice(graphics, this.drawParams[row * 11], this.drawParams[row * 11 + 1], this.drawParams[row * 11 + 2], this.drawParams[row * 11 + 3], this.drawParams[row * 11 + 4], this.drawParams[row * 11 + 5], this.drawParams[row * 11 + 6], this.drawParams[row * 11 + 7], this.drawParams[row * 11 + 8], this.drawParams[row * 11 + 9], this.drawParams[row * 11 + 10]);
    }

    /**
     * Road colour at a brightness level: kind 0 is a grey at 90 percent, and any other kind keeps
     * full red and blue with green at 95 percent.
     */
    public void setShadeColor(final Graphics graphics, final int level, final int kind) {
        if (kind == 0) {
            graphics.setColor(9 * level / 10, 9 * level / 10, 9 * level / 10);
        } else {
            graphics.setColor(level, 95 * level / 100, level);
        }
    }

    /**
     * Draws one road slice between its far edges (farLeft..farRight at farY) and its near edges
     * (nearLeft..nearRight at nearY), lifted by farLift and nearLift, then red/white or plain
     * curbs. spareY and spareY2 are not read.
     */
    public void drawRoadSlice(final Graphics graphics, final int farLeft, final int farY, final int farRight, final int spareY, final int nearLeft, final int nearY, final int nearRight, final int spareY2, final int segment, final int farLift, final int nearLift) {
        this.setRaceClip(graphics);
        final int depthRange = 182 - this.horizonEdge;
        // Curb width grows with nearness, from 2 px at the horizon to 176 / 6 + 2 = 31 px at the
        // bottom row.
        final int farCurb = 176 * (farY - this.horizonEdge) / depthRange / 6 + 2;
        final int nearCurb = 176 * (nearY - this.horizonEdge) / depthRange / 6 + 2;
        int shade = 64 * (nearY - this.horizonEdge) / depthRange;
        final int topY = farY - farLift;
        final int bottomY = nearY - nearLift;
        if (shade < 0) {
            shade = 0;
        }
        if (shade > 64) {
            shade = 64;
        }
        int tone;
        // Segment 0, the start line, is drawn 16 levels darker than the rest.
        if (segment == 0) {
            tone = shade + 32;
        } else {
            tone = shade + 48;
        }
        this.setShadeColor(graphics, tone, segment | 1);
        // The slice is drawn as two rectangles: the upper half spans the wider of the far and
        // middle edges, and the lower half the wider of the near and middle edges.
        final int halfHeight = bottomY - topY >> 1;
        final int midLeft = nearLeft + farLeft >> 1;
        final int midRight = farRight + nearRight >> 1;
        final int highLeft = (farLeft < midLeft) ? farLeft : midLeft;
        final int highRight = (farRight > midRight) ? farRight : midRight;
        graphics.fillRect(highLeft, topY, highRight - highLeft, halfHeight);
        final int lowLeft = (nearLeft < midLeft) ? nearLeft : midLeft;
        final int lowRight = (nearRight > midRight) ? nearRight : midRight;
        graphics.fillRect(lowLeft, topY + halfHeight, lowRight - lowLeft, bottomY - topY - halfHeight);
        final int step = 1;
        int bend = this.headings[(segment + this.trackLength - 1) % this.trackLength] - this.headings[segment];
        if (bend > 23040) {
            bend -= 46080;
        } else if (bend < -23040) {
            bend = 46080 + bend;
        }
        // curbs are plain on straights and striped in bends
        int stripe;
        // A heading change of at most 32 (a quarter degree) counts as straight.
        if (bend >= -32 && bend <= 32) {
            stripe = 1;
        } else {
            stripe = segment % 2;
        }
        this.setCurbColor(graphics, shade, stripe);
        this.fillRoadSegment(graphics, farLeft - farCurb + 1, topY, farLeft + 1, topY, nearLeft - nearCurb + 1, bottomY, nearLeft + 1, bottomY, step);
        this.setCurbColor(graphics, shade, stripe);
        this.fillRoadSegment(graphics, farRight - 1, topY, farRight + farCurb - 1, topY, nearRight - 1, bottomY, nearRight + nearCurb - 1, bottomY, step);
    }

    /**
     * Frame sizes of the dust sheet, with frames 2 and 3 used on track 3. getDustOffset sums the
     * widths before a frame to find its left edge.
     */
    private int getDustWidth(final int frame) {
        if (frame == 0) {
            return 12;
        }
        if (frame == 1) {
            return 12;
        }
        if (frame == 2) {
            return 20;
        }
        return 12;
    }

    private int getDustHeight(final int frame) {
        if (frame == 0) {
            return 10;
        }
        if (frame == 1) {
            return 12;
        }
        if (frame == 2) {
            return 15;
        }
        return 10;
    }

    private int getDustOffset(final int frame) {
        int offset = 0;
        for (int i = 0; i < frame; ++i) {
            offset += this.getDustWidth(i);
        }
        return offset;
    }

    /**
     * Roadside piles use frames 2..6 of the pile sheet, chosen by distance, and fragments use
     * frames 0 and 1.
     */
    private int getPileFrameCount() {
        return 5;
    }

    private int getPileWidth(final int frame) {
        if (frame == 0) {
            return 32;
        }
        if (frame == 1) {
            return 32;
        }
        if (frame == 2) {
            return 26;
        }
        if (frame == 3) {
            return 18;
        }
        if (frame == 4) {
            return 17;
        }
        if (frame == 5) {
            return 14;
        }
        return 10;
    }

    private int getPileHeight(final int frame) {
        if (frame == 0) {
            return 28;
        }
        if (frame == 1) {
            return 28;
        }
        if (frame == 2) {
            return 28;
        }
        if (frame == 3) {
            return 22;
        }
        if (frame == 4) {
            return 18;
        }
        if (frame == 5) {
            return 14;
        }
        return 10;
    }

    private int getPileOffset(final int frame) {
        int offset = 0;
        for (int i = 0; i < frame; ++i) {
            offset += this.getPileWidth(i);
        }
        return offset;
    }

    /**
     * Countdown sheet: frame 0 shows mainly in the first second of racing, and frames 3, 2, 1 in
     * the countdown seconds. getCountdownOffset stops summing at frame 3, so frames 3 and above
     * start 45 px in.
     */
    private int getCountdownWidth(final int frame) {
        if (frame == 0) {
            return 29;
        }
        if (frame == 1) {
            return 7;
        }
        if (frame == 2) {
            return 9;
        }
        return 8;
    }

    private int getCountdownHeight(final int frame) {
        if (frame == 0) {
            return 15;
        }
        if (frame == 1) {
            return 15;
        }
        if (frame == 2) {
            return 13;
        }
        return 12;
    }

    private int getCountdownOffset(final int frame) {
        int offset = 0;
        for (int i = 0; i < frame && i < 3; ++i) {
            offset += this.getCountdownWidth(i);
        }
        return offset;
    }

    /**
     * Draws a frame of the pile sheet at (x, y) by clipping to the frame and shifting the sheet
     * left by its offset.
     */
    public void drawPileAt(final Graphics graphics, final int x, final int y, final int frame) {
        final int pileOffset = this.getPileOffset(frame);
        final int pileWidth = this.getPileWidth(frame);
        final int pileHeight = this.getPileHeight(frame);
        if (this.isOnScreen(x, y, pileWidth, pileHeight)) {
            this.setRaceClip(graphics);
            graphics.clipRect(x, y, pileWidth, pileHeight);
            graphics.drawImage(this.pileImage, x - pileOffset, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fragments are drawn about the screen centre 88 and shifted by the player's lateral offset,
     * so they stay put on the road as the car moves sideways. The frame follows their horizontal
     * direction.
     */
    public void drawSparkSprites(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            if (this.sparkActive[i]) {
                int frame;
                if (this.sparkVelX[i] < 0) {
                    frame = 1;
                } else {
                    frame = 0;
                }
                this.drawPileAt(graphics, 88 + (this.sparkX[i] >> 5) - this.projectX(this.carOffsetX[0] >> 4, 0), this.sparkY[i] >> 5, frame);
            }
        }
    }

    /**
     * Draws the roadside feature of one row between road edges left and right at screen row y,
     * lifted by lift. bright brightens features from dark at the horizon to full at mid-screen.
     */
    public void drawRoadObject(final Graphics graphics, final int left, final int right, final int y, final int feature, final int lift) {
        final int depthRange = 182 - this.horizonEdge;
        final int depth = y - this.horizonEdge;
        this.setRaceClip(graphics);
        int bright;
        if (depth < depthRange >> 1) {
            bright = 128 * depth / (depthRange >> 1);
        } else {
            bright = 128;
        }
        // Features 4 and 1 are frames over the road built from posts and bars. They are sized by
        // depth and stand a fifth of the road width beyond each edge.
        if (feature == 4) {
            final int size = 182 / 8 + 3 * 182 * depth / depthRange / 5;
            final int width = right - left;
            final int outerLeft = left - width / 5;
            final int outerRight = right + width / 5;
            graphics.setColor(64 + bright, 64 + bright, 64 + bright);
            graphics.fillRect(outerLeft - size / 11, y - size - lift, size / 11, size);
            graphics.fillRect(outerLeft, y - size - lift + size / 11, (outerRight - outerLeft) / 4, size / 11);
            this.setRaceClip(graphics);
            graphics.setColor(64 + bright, 64 + bright, 64 + bright);
            graphics.fillRect(outerRight, y - size - lift, size / 11, size);
            graphics.fillRect(outerRight - (outerRight - outerLeft) / 4, y - size - lift + size / 11, (outerRight - outerLeft) / 4, size / 11);
        } else if (feature == 1) {
            final int width = right - left;
            final int outerLeft = left - width / 5;
            final int outerRight = right + width / 5;
            this.setRaceClip(graphics);
            final int size = 182 / 10 + 3 * 182 * depth / depthRange / 5;
            final int barY = y - size + size / 5;
            graphics.setColor(64 + bright, 64 + bright, 64 + bright);
            graphics.fillRect(outerLeft - size / 8, y - size - lift, size / 8, size);
            graphics.fillRect(outerRight, y - size - lift, size / 8, size);
            graphics.fillRect(outerLeft, barY - size / 10 - lift, outerRight - outerLeft, size / 10);
        } else if (feature == 9) {
            // start / finish gate
            final int width = right - left;
            final int outerLeft = left - width / 5;
            final int outerRight = right + width / 5;
            this.setRaceClip(graphics);
            final int size = 182 / 10 + 3 * 182 * depth / depthRange / 5;
            graphics.setColor(159 + (bright >> 1), 159 + (bright >> 1), 159 + (bright >> 1));
            graphics.fillRect(outerLeft - size / 7, y - size - lift, size / 7, size);
            graphics.fillRect(outerRight, y - size - lift, size / 7, size);
            graphics.fillRect(outerLeft, y - size - lift, outerRight - outerLeft, size / 9);
            graphics.setColor(191 + (bright >> 1), 191 + (bright >> 1), 32 + (bright >> 2));
            graphics.fillRect(outerLeft + (outerRight - outerLeft) / 6, y - size - lift - size / 20, 4 * (outerRight - outerLeft) / 6, size / 6);
        } else if (feature == 5) {
            // curve warning sign on the left side
            this.setRaceClip(graphics);
            final int size = 7 + depth * 176 / depthRange / 10;
            final int arrowX = left - 8 * size / 10 - size;
            final int arrowY = y - 9 * size / 10;
            graphics.setColor(127 + bright, 110 + bright, bright / 2);
            graphics.fillRect(left - size * 2, y - size - lift, size, size);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(left - size * 2 - 1, y - size - lift - 1, size + 1, size + 1);
            this.fillSlopeLeft(graphics, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift, arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
        } else if (feature == 6) {
            // curve warning sign on the right side
            this.setRaceClip(graphics);
            final int size = 8 + depth * 176 / depthRange / 10;
            final int arrowX = right + size;
            final int arrowY = y - 9 * size / 10;
            graphics.setColor(127 + bright, 127 + bright, bright / 2);
            graphics.fillRect(right + size, y - size - lift, size, size);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(right + size - 1, y - size - lift - 1, size + 1, size + 1);
            this.fillSlopeRight(graphics, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift, arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
        } else if (feature == 7 || feature == 8) {
            // Nearer rows pick larger pile frames: distance 0..depthRange maps to frames 6 down
            // to 2.
            int far = this.getPileFrameCount() * depth / depthRange;
            if (far >= this.getPileFrameCount()) {
                far = this.getPileFrameCount() - 1;
            }
            final int frame = this.getPileFrameCount() - 1 - far + 2;
            final int pileWidth = this.getPileWidth(frame);
            final int pileHeight = this.getPileHeight(frame);
            // Piles are placed across the road in 1/128 of its width: -25 just outside the left
            // edge, 153 beyond the right. Example: left 40 and right 136 give (-25 * 136 + 153 *
            // 40) >> 7 = 21.
            int across = -25;
            if (feature == 8) {
                across = 153;
            }
            this.drawPileAt(graphics, (across * right + (128 - across) * left >> 7) - pileWidth / 2, y - lift - pileHeight, frame);
        }
    }

    /**
     * The opponent sheet has 6 sizes, widest first. drawRoad picks smaller frames for cars farther
     * away.
     */
    public int getSpriteSizes() {
        return 6;
    }

    public int getSpriteWidth(final int frame) {
        if (frame == 0) {
            return 38;
        }
        if (frame == 1) {
            return 31;
        }
        if (frame == 2) {
            return 27;
        }
        if (frame == 3) {
            return 19;
        }
        if (frame == 4) {
            return 16;
        }
        return 12;
    }

    public int getSpriteHeight(final int frame) {
        if (frame == 0) {
            return 24;
        }
        if (frame == 1) {
            return 18;
        }
        if (frame == 2) {
            return 16;
        }
        if (frame == 3) {
            return 11;
        }
        if (frame == 4) {
            return 9;
        }
        return 7;
    }

    /**
     * Left edge of a frame in the opponent sheet, the sum of the widths before it. Example: frame
     * 2 starts at 38 + 31 = 69.
     */
    public int getSpriteOffsetSum(final int frame) {
        int offset = 0;
        for (int i = 0; i < frame; ++i) {
            offset += this.getSpriteWidth(i);
        }
        return offset;
    }

    /**
     * Draws an opponent anchored at the bottom centre of its screen point, using the size frame
     * drawRoad chose.
     */
    public void drawOpponent(final Graphics graphics, final int car) {
        final int spriteWidth = this.getSpriteWidth(this.spriteIndex[car]);
        final int spriteHeight = this.getSpriteHeight(this.spriteIndex[car]);
        final int x = this.screenX[car] - (spriteWidth >> 1);
        final int y = this.screenY[car] - spriteHeight;
        if (this.isOnScreen(x, y, spriteWidth, spriteHeight)) {
            this.setRaceClip(graphics);
            graphics.clipRect(x, y, spriteWidth, spriteHeight);
            graphics.drawImage(this.opponentImage, x - this.getSpriteOffsetSum(this.spriteIndex[car]), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Projects lateral position x at a depth to a screen column, relative to the player's lane,
     * centred on column 88. At depth 0 the scale factor is 128, so the column is
     * 88 + 3 * (x - lane) / 32.
     */
    public int projectX(final int x, final int depth) {
        final int playerX = this.carOffsetX[0] >> 4;
        final int distance = 13312 - depth;
        return ((96 * (x - playerX) >> 5) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 12) + 88;
    }

    /**
     * Vertical lift of a height at a depth, using the same depth curve as projectX.
     */
    public int projectScale(final int depth, final int height) {
        final int distance = 13312 - depth;
        return (182 * height >> 9) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 10;
    }

    /**
     * Depth 0 maps to the bottom row: 13312 / 13 * 13312 / 128 = 106496, and (range * 106496 >>
     * 6) / 13 / 128 = range, so y = 182. Depth 13312 maps to horizonEdge. In between the curve is
     * quadratic.
     */
    public int projectY(final int depth) {
        final int range = 182 - this.horizonEdge;
        final int distance = 13312 - depth;
        final int curve = distance / 13 * distance / 128;
        return this.horizonEdge + (range * curve >> 6) / 13 / 128;
    }

    /**
     * Blends two headings with weights weightA and weightB summing to 128. It first moves one input
     * by a full turn if they are more than half a turn apart, so 359 and 1 degrees blend near 0
     * instead of 180.
     */
    public int interpolateAngle(int a, int b, final int weightA, final int weightB) {
        if (a < 0) {
            a += 46080;
        }
        if (b < 0) {
            b += 46080;
        }
        if (a < b && b - a > 23040) {
            a += 46080;
        }
        if (a > b && a - b > 23040) {
            b += 46080;
        }
        return ((a * weightA + b * weightB >> 7) + 92160) % 46080;
    }

    /**
     * Projects the next 14 track segments from the player's position and stores one road row per
     * segment. The first row covers only the unpassed part of the current segment and the last row
     * the passed part. Heading and height are summed step by step into world x, z and height, and
     * each row records far and near edges for drawRoadSlice. Opponents inside a row get screen
     * positions, sizes and draw order.
     */
    public void drawRoad(final Graphics graphics) {
        int segment = (this.carPosition[0] >> 7) % this.trackLength;
        final int prevSeg = (segment - 1 + this.trackLength) % this.trackLength;
        int nextSeg = (segment + 1) % this.trackLength;
        final int afterNext = (segment + 2) % this.trackLength;
        final int passed = this.carPosition[0] - (segment << 7);
        final int remaining = 128 - passed;
        int worldX = 0;
        int worldZ = 0;
        final int rows = 14;
        // Camera heading, blended between the previous and current sample by how far the car is
        // into the segment.
        final int heading = this.interpolateAngle(this.headings[prevSeg], this.headings[segment], remaining, passed);
        final int startTurn = this.headings[segment] - heading;
        int dx = this.sinInterpolated(startTurn) * remaining >> 7 >> 4;
        int dz = this.cosInterpolated(startTurn) * remaining >> 7 >> 4;
        int dh = remaining * (this.smoothedHeights[nextSeg] - this.smoothedHeights[segment]) >> 7;
        final int halfWidth = 1024;
        int height = 0;
        // crestLift is the height gained over one segment length from the car's exact position,
        // projected at depth 1024 and halved.
        this.crestLift = remaining * this.smoothedHeights[nextSeg] + passed * this.smoothedHeights[afterNext] >> 7;
        this.crestLift -= passed * this.smoothedHeights[nextSeg] + remaining * this.smoothedHeights[segment] >> 7;
        this.crestLift = this.projectScale(1024, this.crestLift) >> 1;
        for (int k = 1; k < 3; ++k) {
            this.spriteVisible[k] = false;
        }
        // The horizon scrolls one image width per quarter turn (11520) and up to 8 px with lateral
        // offset. The second line wraps it into 0 .. width - 1.
        this.horizonOffset = 176 - (this.carOffsetX[0] >> 11) - (heading + 184320) % 46080 * this.horizonImage.getWidth() / 11520;
        this.horizonOffset = (this.horizonOffset + 2 * this.horizonImage.getWidth()) % this.horizonImage.getWidth();
        // The loop stops early when dz turns negative, that is when the road ahead heads back
        // toward the camera.
        for (int row = 0; row < rows && dz >= 0; ++row) {
            final int nearScale = this.projectScale(worldZ, height);
            final int nearLeft = this.projectX(worldX - halfWidth, worldZ);
            final int nearY = this.projectY(worldZ);
            final int nearRight = this.projectX(worldX + halfWidth, worldZ);
            final int turn = this.headings[segment] - heading;
            // The first and last rows are partial segments, remaining and passed of 128, so the row
            // edges stay aligned with whole segments as the car moves.
            if (row == rows - 1) {
                dx = this.sinInterpolated(turn) * passed >> 7 >> 4;
                dz = this.cosInterpolated(turn) * passed >> 7 >> 4;
                dh = (this.smoothedHeights[nextSeg] - this.smoothedHeights[segment]) * passed >> 7;
            } else if (row > 0) {
                dx = this.sinInterpolated(turn) >> 4;
                dz = this.cosInterpolated(turn) >> 4;
                dh = this.smoothedHeights[nextSeg] - this.smoothedHeights[segment];
            }
            final int nextHeight = height + dh;
            worldZ += dz;
            worldX += dx;
            final int farLeft = this.projectX(worldX - halfWidth, worldZ);
            final int farY = this.projectY(worldZ);
            final int farRight = this.projectX(worldX + halfWidth, worldZ);
            final int farScale = this.projectScale(worldZ, nextHeight);
            this.storeSegment(row, farLeft, farY, farRight, nearY, nearLeft, nearY, nearRight, nearY, segment, farScale, nearScale);
            for (int k = 1; k < 3; ++k) {
                // along is the opponent's place within this row in 1/128 segment. In row 0 the
                // part already passed is subtracted.
                int along = this.carPosition[k] - (segment << 7);
                if (row == 0) {
                    along -= passed;
                }
                if (along >= 0 && along < 128) {
                    // Lateral position blends the row's left and right edges by the car's offset:
                    // -128 gives the left edge and +128 the right.
                    final int farX = farLeft * (128 - (this.carOffsetX[k] >> 7)) + farRight * (128 + (this.carOffsetX[k] >> 7)) >> 8;
                    final int nearX = nearLeft * (128 - (this.carOffsetX[k] >> 7)) + nearRight * (128 + (this.carOffsetX[k] >> 7)) >> 8;
                    final int distance = (row << 7) - passed;
                    // hysteresis keeps the sprite size from flickering
                    if (distance > this.lastDistance[k] + 200 || distance < this.lastDistance[k] - 200) {
                        // Size frame from distance: 6 frames over 1536 units (12 segments).
                        // Example: 4 segments ahead is 512, giving frame 2.
                        this.spriteIndex[k] = this.getSpriteSizes() * distance / 1536;
                        this.lastDistance[k] = distance;
                    }
                    if (this.spriteIndex[k] >= this.getSpriteSizes()) {
                        this.spriteIndex[k] = this.getSpriteSizes() - 1;
                    }
                    this.spriteVisible[k] = true;
                    this.screenX[k] = farX * along + nearX * (128 - along) >> 7;
                    final int lift = (farScale * along + nearScale * (128 - along) >> 7) + (this.projectScale((row << 7) + remaining << 3, 0) >> 1);
                    this.screenY[k] = (farY * along + nearY * (128 - along) >> 7) - lift;
                    this.spriteDepth[k] = row;
                }
            }
            if (row > 0 && row < rows) {
                this.sampleLeftX[row] = nearLeft;
                this.sampleRightX[row] = nearRight;
                this.sampleY[row] = nearY;
                this.sampleScale[row] = nearScale;
                this.sampleFeature[row] = this.trackFeatures[segment];
            }
            segment = (segment + 1) % this.trackLength;
            nextSeg = (nextSeg + 1) % this.trackLength;
            // horizonY ends at the lifted top of the farthest row.
            this.horizonY = farY - farScale;
            height = nextHeight;
            this.lastRow = row;
        }
        this.setRaceClip(graphics);
        switch (this.trackNumber) {
            case 1: {
                graphics.setColor(111, 111, 111);
                break;
            }
            case 2: {
                graphics.setColor(82, 108, 16);
                break;
            }
            case 3: {
                graphics.setColor(78, 129, 47);
                break;
            }
            case 4: {
                graphics.setColor(108, 163, 8);
                break;
            }
            default:
                break;
        }
        // Ground below the horizon, or below the raised far end of the road, in the track's
        // colour.
        if (this.horizonY > this.horizonEdge) {
            graphics.fillRect(0, this.horizonEdge, 176, 182 - this.horizonEdge);
        } else {
            graphics.fillRect(0, this.horizonY, 176, 182 - this.horizonY);
        }
    }

    /**
     * Each streak is a line slanting down-left, and both its length and its brightness grow with
     * its speed.
     */
    public void drawRain(final Graphics graphics) {
        this.setRaceClip(graphics);
        for (int i = 0; i < 16; ++i) {
            final int x = ((this.rainX[i] >> 7) + 176) % 176;
            final int y = this.rainY[i] >> 7;
            final int speed = this.rainSpeed[i];
            graphics.setColor(speed * 48, speed * 48, speed * 48);
            graphics.drawLine(x, y, x - (176 * speed >> 7), y + (182 * speed >> 7));
        }
    }

    /**
     * A puff changes frame halfway through its life (512). x and y give the car's rear centre, and
     * shift follows the steering frame.
     */
    public void drawDust(final Graphics graphics, final int x, final int y, final int shift) {
        for (int i = 0; i < 3; ++i) {
            if (this.dustLife[i] > 0) {
                int frame;
                if (this.dustLife[i] > 512) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                if (this.trackNumber == 3) {
                    frame += 2;
                }
                final int dustWidth = this.getDustWidth(frame);
                final int dustHeight = this.getDustHeight(frame);
                final int dustOffset = this.getDustOffset(frame);
                final int left = x - dustWidth / 2 + (shift + this.dustX[i]);
                final int top = y - dustHeight / 2 - this.dustY[i];
                this.setRaceClip(graphics);
                graphics.clipRect(left, top, dustWidth, dustHeight);
                graphics.drawImage(this.dustImage, left - dustOffset, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The car sheet holds 7 frames side by side, and the frame follows the steering angle in
     * 150-unit steps with frame 3 centred. The sprite's top sits 70 percent of its height above
     * the bottom edge, raised by crestLift, and dust is drawn at its base.
     */
    public void drawPlayerCar(final Graphics graphics) {
        final int height = this.carImage.getHeight();
        final int frameWidth = this.carImage.getWidth() / 7;
        final int x = (176 - frameWidth) / 2;
        final int y = 182 - 7 * height / 10 - this.crestLift;
        int frame;
        if (this.steerAngle[0] < -450) {
            frame = 0;
        } else if (this.steerAngle[0] < -300) {
            frame = 1;
        } else if (this.steerAngle[0] < -150) {
            frame = 2;
        } else if (this.steerAngle[0] < 150) {
            frame = 3;
        } else if (this.steerAngle[0] < 300) {
            frame = 4;
        } else if (this.steerAngle[0] < 450) {
            frame = 5;
        } else {
            frame = 6;
        }
        this.setRaceClip(graphics);
        graphics.clipRect(x, y, frameWidth, height);
        graphics.drawImage(this.carImage, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
        this.drawDust(graphics, x + frameWidth / 2, 182, frameWidth * (2 - frame) / 8);
    }

    public void drawHud(final Graphics graphics) {
        // The filled part of the bar shows the image's right half and the rest its left half. The
        // bar is repainted only when fill moves by more than 2 px or reaches either end.
        final int barWidth = this.speedBarImage.getWidth() / 2;
        final int height = this.speedBarImage.getHeight();
        // Example: speed equal to maxSpeed fills (barWidth + 2) * 100 / 120 px, clamped to the bar
        // width.
        int fill = 100 * this.carSpeed[0] * (barWidth + 2) / this.maxSpeed[0] / 120;
        final int barX = (-barWidth + 176) / 2;
        final int barY = 6;
        if (fill > barWidth) {
            fill = barWidth;
        }
        int moved = fill - this.speedBarPrev;
        if (moved < 0) {
            moved = -moved;
        }
        // Part icons blink: a flagged part draws black for one frame and sets statusRedraw, so the
        // next HUD pass draws the real colours again.
        if (this.firstFrame || moved > 2 || (fill == barWidth && this.speedBarPrev < fill) || (fill == 0 && this.speedBarPrev > fill)) {
            graphics.setClip(barX, barY, fill, height);
            graphics.drawImage(this.speedBarImage, barX - barWidth, barY, 0);
            graphics.setClip(barX + fill, barY, barWidth - fill, height);
            graphics.drawImage(this.speedBarImage, barX, barY, 0);
            this.speedBarPrev = fill;
        }
        if (this.statusRedraw || this.bodyFlash || this.engineFlash || this.tireFlash) {
            graphics.setClip(0, 0, 176, 182);
            final int iconX = 176 - this.statusBarImage.getWidth() + 4;
            final int iconY = 1;
            boolean repainting;
            if (this.statusRedraw) {
                this.statusRedraw = false;
                repainting = true;
            } else {
                repainting = false;
            }
            // a damaged part blinks black for one frame before showing its level color
            int red;
            int green;
            if (this.engineFlash && !repainting) {
                red = 0;
                green = 0;
                this.engineFlash = false;
                this.statusRedraw = true;
            } else if (this.engineLevel <= 0) {
                red = 0;
                green = 0;
            } else {
                // Level colour runs red to yellow over 0..50 and yellow to green over 50..100.
                // Example: 75 gives red 255 - 127 = 128 with full green.
                final int engine = this.engineLevel >> 10;
                if (engine <= 50) {
                    red = 255;
                    green = 255 * engine / 50;
                } else {
                    red = 255 - 255 * (engine - 50) / 50;
                    green = 255;
                }
            }
            graphics.setColor(red, green, 0);
            graphics.fillRect(iconX + 3, iconY + 5, 12, 4);
            graphics.fillRect(iconX, iconY + 24, 17, 5);
            if (this.bodyFlash) {
                red = 0;
                green = 0;
                this.bodyFlash = false;
                this.statusRedraw = true;
            } else if (this.bodyLevel <= 0) {
                red = 0;
                green = 0;
            } else {
                if (this.bodyLevel <= 50) {
                    red = 255;
                    green = 255 * this.bodyLevel / 50;
                } else {
                    red = 255 - 255 * (this.bodyLevel - 50) / 50;
                    green = 255;
                }
            }
            graphics.setColor(red, green, 0);
            graphics.fillRect(iconX + 3, iconY, 10, 4);
            graphics.fillRect(iconX + 6, iconY + 4, 5, 11);
            graphics.fillRect(iconX + 4, iconY + 15, 9, 8);
            if (this.tireFlash) {
                red = 0;
                green = 0;
                this.tireFlash = false;
                this.statusRedraw = true;
            } else if (this.tireLevel == 0) {
                red = 0;
                green = 0;
            } else {
                if (this.tireLevel <= 50) {
                    red = 255;
                    green = 255 * this.tireLevel / 50;
                } else {
                    red = 255 - 255 * (this.tireLevel - 50) / 50;
                    green = 255;
                }
            }
            graphics.setColor(red, green, 0);
            graphics.fillRect(iconX + 6, iconY + 22, 5, 7);
            graphics.drawImage(this.statusBarImage, iconX, iconY, 0);
        }
    }

    public void drawOverlays(final Graphics graphics) {
        this.drawCountdown(graphics);
    }

    /**
     * Shown during the countdown from 1 s on and during the first second of racing. Each digit
     * drifts upward over its second, with rise going from -5 to about 6 px.
     */
    public void drawCountdown(final Graphics graphics) {
        if ((this.raceState == 0 && this.startTimer >= 1000) || (this.raceState == 1 && this.startTimer < 1000)) {
            int frame = 0;
            if (this.startTimer >= 1000 && this.startTimer < 2000) {
                frame = 3;
            } else if (this.startTimer >= 2000 && this.startTimer < 3000) {
                frame = 2;
            } else if (this.startTimer >= 3000 && this.startTimer < 4000) {
                frame = 1;
            }
            final int countdownWidth = this.getCountdownWidth(frame);
            int rise = 182 * (this.startTimer % 1000) / 1000 / 16;
            rise -= 5;
            final int countdownHeight = this.getCountdownHeight(frame);
            final int countdownOffset = this.getCountdownOffset(frame);
            final int x = 176 - countdownWidth >> 1;
            final int y = (182 - countdownHeight >> 1) - rise;
            this.setRaceClip(graphics);
            graphics.clipRect(x, y, countdownWidth, countdownHeight);
            graphics.drawImage(this.countdownImage, x - countdownOffset, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two boxes at the top left, place above lap count. Each is repainted only when its value
     * changes or on the first frame, and then the rest of the HUD is drawn.
     */
    public void drawLapCounter(final Graphics graphics) {
        final int racePosition = this.getRacePosition();
        final int left = 2;
        final int top = 2;
        final int boxWidth = this.font.stringWidth("3/3") + 4;
        final int boxHeight = this.fontHeight + 4;
        if (this.firstFrame || this.lastPosition != racePosition) {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, 176, 182);
            final String place = "" + racePosition;
            graphics.setColor(16632323);
            graphics.fillRect(left, top, boxWidth, boxHeight);
            graphics.setColor(0);
            graphics.drawRect(left, top, boxWidth, boxHeight);
            graphics.drawString(place, left + 1 + (boxWidth - this.font.stringWidth(place)) / 2, top + 3, 0);
        }
        if (this.firstFrame || this.lastLap != this.lapNumber[0]) {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, 176, 182);
            final int lapTop = top + boxHeight;
            // Before the first crossing lapNumber is -1, so the box reads 0/3, and it stops at
            // 3/3.
            int lap = 1 + this.lapNumber[0];
            if (lap > 3) {
                lap = 3;
            }
            final String laps = lap + "/3";
            graphics.setColor(0);
            graphics.fillRect(left + 1, lapTop, boxWidth - 1, boxHeight);
            graphics.setColor(16777215);
            graphics.drawString(laps, left + 1 + (boxWidth - this.font.stringWidth(laps)) / 2, lapTop + 3, 0);
        }
        this.drawHud(graphics);
        this.firstFrame = false;
    }

    /**
     * Paints far to near: each road row, its roadside feature, then any opponent in that row, so
     * nearer rows cover farther ones. Fragments, the player car, rain, the overlays and the HUD
     * follow.
     */
    public synchronized void drawFrame(final Graphics graphics) {
        this.drawRoad(graphics);
        this.drawHorizon(graphics);
        for (int i = this.lastRow; i >= 0; --i) {
            this.drawRoadRow(graphics, i);
            if (i > 0) {
                this.drawRoadObject(graphics, this.sampleLeftX[i], this.sampleRightX[i], this.sampleY[i], this.sampleFeature[i], this.sampleScale[i]);
            }
            for (int j = 1; j < 3; ++j) {
                if (this.spriteVisible[j] && this.spriteDepth[j] == i) {
                    this.drawOpponent(graphics, j);
                }
            }
        }
        this.drawSparkSprites(graphics);
        this.drawPlayerCar(graphics);
        for (int k = 1; k < 3; ++k) {
            if (this.spriteVisible[k] && this.spriteDepth[k] == -1) {
                this.drawOpponent(graphics, k);
            }
        }
        if (this.rainOn) {
            this.drawRain(graphics);
        }
        this.drawOverlays(graphics);
        this.drawLapCounter(graphics);
    }

    /**
     * Clamped place used for display, prizes and ranking. A car whose engine or tires are at 0
     * before the end counts as 20th.
     */
    public int getRacePosition() {
        int position = this.racePosition;
        if (position < 1) {
            position = 1;
        }
        if (position > 20 || (this.lapNumber[0] < 3 && (this.engineLevel >> 10 <= 0 || this.tireLevel <= 0))) {
            position = 20;
        }
        return position;
    }

    /**
     * Ten boxes light up, one per 10 percent of transitionProgress. A race load also shows the
     * status, the season's year and the track name.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int box = width / 10 - 2;
        for (int i = 0; i < 10; ++i) {
            int color;
            if (this.transitionProgress >= i * 10) {
                color = 16711680;
            } else {
                color = 8716288;
            }
            graphics.setColor(color);
            graphics.fillRect(width * i / 10, height - box - 5, box, box);
            graphics.setColor(16711680);
            graphics.drawRect(width * i / 10, height - box - 5, box, box);
        }
        if (this.requestedState == 1 || this.screenState == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, height / 2 - 2 * this.fontHeight, width, this.fontHeight * 4 + 4);
            String status;
            if (this.screenState == 0) {
                status = this.getText(85);
            } else {
                status = this.getText(24);
            }
            graphics.setColor(16711680);
            this.drawCenteredText(status, 3, height - box - 10 - this.font.getHeight(), 170, graphics);
            graphics.setColor(16777215);
            // The year is 2003 + seasonNumber, so season 1 shows 2004.
            String line = this.getText(88) + " " + (2003 + this.seasonNumber);
            this.drawCenteredText(line, 3, height / 2 - 2 - this.font.getHeight(), 170, graphics);
            switch (this.trackNumber) {
                case 1: {
                    line = this.getText(44);
                    break;
                }
                case 2: {
                    line = this.getText(46);
                    break;
                }
                case 3: {
                    line = this.getText(47);
                    break;
                }
                case 4: {
                    line = this.getText(45);
                    break;
                }
                default:
                    break;
            }
            this.drawCenteredText(line, 3, height / 2 + 2, 170, graphics);
        }
    }

    /**
     * Centres text in a box width wide. Wider text slides back and forth over a range of its
     * overflow plus 20 px, driven by the clock.
     */
    public void drawCenteredText(final String text, final int x, final int y, final int width, final Graphics graphics) {
        final int stringWidth = this.font.stringWidth(text);
        graphics.setClip(x, y, width, this.fontHeight);
        if (stringWidth < width) {
            graphics.drawString(text, x + (width - stringWidth) / 2, y, 0);
        } else {
            // text wider than the box scrolls back and forth
            int scroll = ((int) System.currentTimeMillis() * this.charWidth >>> 8) / 3 % (stringWidth - width + 20 << 1);
            // The scroll climbs to the overflow plus 20 and comes back. Example: text 200 px wide
            // in a 170 px box gives a range of 50 and a period of 100.
            if (scroll > stringWidth - width + 20) {
                scroll = (stringWidth - width + 20) * 2 - scroll;
            }
            graphics.drawString(text, x + 10 - scroll, y, 0);
        }
    }

    /**
     * Title bar at the top and two text bands at rows 121 and 151, each 30 px tall, with text
     * centred or scrolled by drawCenteredText. images[11] must already be loaded.
     */
    public void drawThreeLineMenu(final Graphics graphics, final String title, final String upper, final String lower) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        graphics.drawImage(this.images[11], 0, 3, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 151, 176, 30);
        graphics.setColor(13369344);
        graphics.fillRect(0, 121, 176, 30);
        graphics.setColor(16776960);
        this.drawCenteredText(title, 35, (30 - this.font.getHeight()) / 2 + 3, 123, graphics);
        graphics.setColor(16777215);
        this.drawCenteredText(upper, 5, 121 + (30 - this.font.getHeight()) / 2 + 3, 166, graphics);
        graphics.setColor(16777215);
        this.drawCenteredText(lower, 5, 151 + (30 - this.font.getHeight()) / 2 + 3, 166, graphics);
        graphics.setClip(0, 0, 176, 182);
    }

    /**
     * Draws a triangular arrow of the given number of lines, stepping by step. The inner colour
     * goes from dark toward yellow in steps of 0x111100.
     */
    public static void drawArrow(final Graphics graphics, final int x, final int y, final int step, final int lines, final boolean sideways) {
        int color = 16776960 - 1118464 * (lines - 1);
        for (int i = 0; i < lines; ++i) {
            graphics.setColor(0);
            final int offset = i * step;
            if (sideways) {
                graphics.drawLine(x + offset, y - i, x + offset, y + i);
            } else {
                graphics.drawLine(x - i, y + offset, x + i, y + offset);
            }
            if (i != 0 && i != lines - 1) {
                graphics.setColor(color);
                if (sideways) {
                    graphics.drawLine(x + offset, y + 1 - i, x + offset, y - 1 + i);
                } else {
                    graphics.drawLine(x + 1 - i, y + offset, x - 1 + i, y + offset);
                }
            }
            color += 1118464;
        }
    }

    /**
     * Shared dialog: header bar style (0 or 1), picture images[picture], and the wrapped text page.
     * images must already be loaded.
     */
    public void drawDialog(final Graphics graphics, final String title, final int style, final int picture) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        int titleX = 0;
        int titleWidth = 0;
        switch (style) {
            case 0: {
                graphics.drawImage(this.images[11], 0, 3, 0);
                graphics.setColor(16776960);
                titleX = 35;
                titleWidth = 123;
                break;
            }
            case 1: {
                graphics.drawImage(this.images[12], 0, 3, 0);
                graphics.setColor(0);
                titleX = 17;
                titleWidth = 140;
                break;
            }
            default:
                break;
        }
        this.drawCenteredText(title, titleX, (30 - this.font.getHeight()) / 2 + 3, titleWidth, graphics);
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(5395026);
        int stripeY = 36;
        for (int i = 0; i < 5; ++i) {
            graphics.fillRect(0, stripeY + 3, 176, 7);
            stripeY += 10;
        }
        try {
            graphics.drawImage(this.images[picture], 88, 30 + (151 - stripeY) / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ex) {}
        this.redrawNeeded = false;
        int textTop = this.textTop;
        graphics.setColor(1841689);
        graphics.fillRect(6, textTop + 1, 164, 178 - textTop);
        graphics.drawLine(7, textTop, 168, textTop);
        graphics.drawLine(7, 179, 168, 179);
        graphics.setColor(16777215);
        graphics.drawLine(8, textTop + 1, 167, textTop + 1);
        graphics.drawLine(8, 178, 167, 178);
        graphics.drawLine(7, textTop + 2, 7, 177);
        graphics.drawLine(168, textTop + 2, 168, 177);
        // arrowSize is shrunk by 2 while the arrows and close box are drawn and restored
        // afterward, where it serves as the text's top margin.
        this.arrowSize -= 2;
        if (this.scrollOffset > 0) {
            drawArrow(graphics, 88, textTop, 1, this.arrowSize, false);
        }
        // A down arrow is shown while more pages follow, and a close box on the last page.
        if (this.visibleLines + this.scrollOffset < this.lineCount) {
            drawArrow(graphics, 88, 179, -1, this.arrowSize, false);
        } else {
            // close box shown on the last page
            final int boxX = 176 - this.arrowSize >> 1;
            final int boxY = 182 - this.arrowSize - 3;
            graphics.setColor(16711680);
            graphics.fillRect(boxX, boxY, this.arrowSize, this.arrowSize);
            graphics.setColor(16777215);
            graphics.drawLine(boxX + 2, boxY + 2, boxX + this.arrowSize - 2, boxY + this.arrowSize - 2);
            graphics.drawLine(boxX + 2, boxY + this.arrowSize - 2, boxX + this.arrowSize - 2, boxY + 2);
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, this.arrowSize, this.arrowSize);
        }
        graphics.setColor(16777215);
        this.arrowSize += 2;
        // Draws one page of wrapped lines from scrollOffset, centred or left-aligned as wrapText
        // decided.
        for (int line = 0; line < this.visibleLines; ++line) {
            final String substring = this.textContent.substring(this.lineRanges[line + this.scrollOffset][0], this.lineRanges[line + this.scrollOffset][1]);
            if (this.textCentered) {
                graphics.drawString(substring, this.textX + (this.textWidth - this.font.stringWidth(substring)) / 2, textTop + this.arrowSize, 0);
            } else {
                graphics.drawString(substring, this.textX, textTop + this.arrowSize, 0);
            }
            textTop += this.font.getHeight();
        }
    }

    /**
     * Pages back by visibleLines, stopping at the first page.
     */
    public void scrollTextUp() {
        this.scrollOffset -= this.visibleLines;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Pages forward while lines remain. Returning false on the last page tells the dialog handlers
     * to leave.
     */
    public boolean scrollTextDown() {
        if (this.scrollOffset + this.visibleLines < this.lineCount) {
            this.scrollOffset += this.visibleLines;
            return true;
        }
        return false;
    }

    /**
     * Splits text into lines that fit 146 px, breaking at spaces and forcing a break at
     * newlines. The start and end of each line go into lineRanges, at most 100 lines. A word
     * wider than the line is cut and turns off centring for the whole text. Exceptions leave
     * whatever lines were found.
     */
    public void wrapText(final String textContent) {
        try {
            this.textContent = textContent;
            this.lineRanges = new int[100][2];
            this.textX = 15;
            this.textTop = 94;
            this.textWidth = 146;
            // Lines that fit between the top and the two arrow margins. For instance arrowSize 11
            // and fontHeight 14 give 182 - 94 - 22 = 66, so 4 lines per page.
            this.textAreaHeight = 182 - this.textTop - this.arrowSize * 2;
            this.visibleLines = this.textAreaHeight / this.fontHeight;
            this.scrollOffset = 0;
            this.lineCount = 0;
            this.textCentered = true;
            int lineEnd = 0;
            int lineStart = 0;
            int wordEnd = 0;
            int atNewline = 0;
            boolean restart = false;
            // If the first word is already too wide, the first pass only cuts it and the loop
            // restarts from 0. A text with no space makes indexOf return -1 and substring throw,
            // and the catch then ends with no lines.
            if (this.font.stringWidth(textContent.substring(0, textContent.indexOf(' ', 0))) >= this.textWidth) {
                restart = true;
            }
            while (lineStart < textContent.length()) {
                int words = 1;
                boolean brokenWord = false;
                // Adds words one at a time until the line would be too wide or a newline is
                // reached.
                while (lineEnd != textContent.length()) {
                    if (this.font.stringWidth(textContent.substring(lineStart, wordEnd)) >= this.textWidth) {
                        if (words == 1) {
                            // a single word longer than the line is cut
                            for (; this.font.stringWidth(textContent.substring(lineStart, wordEnd)) >= this.textWidth - this.font.stringWidth("w"); --wordEnd) {}
                            lineEnd = wordEnd + 1;
                            wordEnd = textContent.indexOf(' ', lineEnd);
                            final int nextIndex2 = textContent.indexOf('\n', lineEnd);
                            if (wordEnd == -1) {
                                wordEnd = textContent.length();
                            }
                            if (nextIndex2 > 0 && nextIndex2 < wordEnd) {
                                wordEnd = nextIndex2;
                                atNewline = 1;
                            }
                            this.textCentered = false;
                            brokenWord = true;
                        }
                        break;
                    }
                    ++words;
                    lineEnd = wordEnd;
                    wordEnd = textContent.indexOf(' ', lineEnd + 1);
                    final int nextIndex = textContent.indexOf('\n', lineEnd + 1);
                    if (wordEnd == -1) {
                        wordEnd = textContent.length();
                    }
                    if (nextIndex > 0 && nextIndex <= wordEnd) {
                        wordEnd = nextIndex;
                    }
                    if (wordEnd == nextIndex) {
                        if (atNewline != 1) {
                            atNewline = 1;
                            continue;
                        }
                    } else {
                        if (atNewline != 1) {
                            continue;
                        }
                        atNewline = 0;
                    }
                    break;
                }
                if (restart) {
                    lineStart = 0;
                    restart = false;
                } else {
                    if (brokenWord) {
                        this.lineRanges[this.lineCount][0] = lineStart;
                        this.lineRanges[this.lineCount][1] = lineEnd + 1;
                    } else {
                        this.lineRanges[this.lineCount][0] = lineStart;
                        this.lineRanges[this.lineCount][1] = lineEnd;
                    }
                    ++this.lineCount;
                    // The next line starts one past the break, skipping the space or newline.
                    lineStart = lineEnd + 1;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Loads menu art in four slices as transitionProgress reaches 20, 40, 60 and 80, so the
     * loading bar moves between them. When the bars are already built it sets progress to 100 and
     * returns at once. An exception leaves the remaining images null.
     */
    public void loadMenuImages() {
        if (this.images != null && this.images[12] != null) {
            this.transitionProgress = 100;
            return;
        }
        try {
            switch (this.transitionProgress) {
                case 20: {
                    this.statusBarImage = Image.createImage("/status.png");
                    this.images = new Image[20];
                    this.images[0] = Image.createImage("/face1.png");
                    this.images[1] = Image.createImage("/face2.png");
                    this.images[2] = Image.createImage("/bad.png");
                    break;
                }
                case 40: {
                    this.images[3] = Image.createImage("/good.png");
                    this.images[10] = Image.createImage("/tires.png");
                    this.images[4] = Image.createImage("/engine.png");
                    this.images[5] = Image.createImage("/body.png");
                    break;
                }
                case 60: {
                    this.images[7] = Image.createImage("/research.png");
                    this.images[8] = Image.createImage("/continue.png");
                    this.images[9] = Image.createImage("/card.png");
                    this.images[6] = Image.createImage("/car.png");
                    break;
                }
                case 80: {
                    this.images[11] = Image.createImage(176, 30);
                    final Graphics darkBar = this.images[11].getGraphics();
                    darkBar.setColor(0);
                    darkBar.fillRect(0, 0, 44, 30);
                    // Dark bar: solid black over the left 44 px, a red ramp across the middle 88
                    // px, a solid fill over the right 44 px, and the logo centred in the left
                    // part.
                    for (int i = 0; i < 88; ++i) {
                        darkBar.setColor(204 * i * 2 / 176 << 16);
                        darkBar.drawLine(44 + i, 0, 44 + i, 30);
                    }
                    darkBar.setColor(13369344);
                    darkBar.fillRect(132, 0, 44, 30);
                    darkBar.drawImage(Image.createImage("/mflogo.png"), 17, 15, Graphics.HCENTER | Graphics.VCENTER);
                    this.images[12] = Image.createImage(176, 30);
                    final Graphics goldBar = this.images[12].getGraphics();
                    // Gold bar: a ramp from each end over 44 px and a solid middle of 88 px.
                    for (int j = 0; j < 44; ++j) {
                        goldBar.setColor(253 * j * 4 / 176, 202 * j * 4 / 176, 0);
                        goldBar.drawLine(j, 0, j, 30);
                        goldBar.drawLine(175 - j, 0, 175 - j, 30);
                    }
                    goldBar.setColor(16632320);
                    goldBar.fillRect(44, 0, 88, 30);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    public synchronized void drawScreen(final Graphics graphics) {
        // pulsing highlight color for the selected item
        int pulse = (int) System.currentTimeMillis() >> 5 & 0x1f;
        if (pulse > 15) {
            pulse = 31 - pulse;
        }
        // pulse rises 0..15 and falls back every 1024 ms (32 ms per step), and highlight shifts
        // with it.
        final int highlight = 16711680 + 4352 * pulse;
        final int border = 2;
        switch (this.screenState) {
            case 0: {
                this.drawLoadingScreen(graphics);
                break;
            }
            // The loaded race waits here for a key. The HUD part icons are flagged so the first
            // race frame paints them.
            case 1: {
                this.statusRedraw = true;
                this.tireFlash = false;
                this.engineFlash = false;
                this.bodyFlash = false;
                this.drawLoadingScreen(graphics);
                break;
            }
            case 2: {
                this.drawFrame(graphics);
                break;
            }
            case 100: {
                try {
                    // Title screen: two faces side by side, with the selected one framed in the
                    // pulsing colour, and header text that follows the cursor.
                    if (this.menuCursor == 0) {
                        this.headerText = this.getText(22);
                    } else {
                        this.headerText = this.getText(23);
                    }
                    this.drawThreeLineMenu(graphics, this.getText(1), this.headerText, this.getText(24));
                    this.redrawNeeded = false;
                    final int faceWidth = this.images[0].getWidth();
                    final int faceHeight = this.images[0].getHeight();
                    final int faceY = 36 + (85 - faceHeight) / 2;
                    final int faceX = (88 - faceWidth) / 2;
                    int leftColor;
                    if (this.menuCursor == 0) {
                        leftColor = highlight;
                    } else {
                        leftColor = 0;
                    }
                    graphics.setColor(leftColor);
                    graphics.fillRect(faceX - border, faceY - border, faceWidth + border * 2, faceHeight + border * 2);
                    graphics.drawImage(this.images[0], faceX, faceY, 0);
                    int rightColor;
                    if (this.menuCursor == 1) {
                        rightColor = highlight;
                    } else {
                        rightColor = 0;
                    }
                    graphics.setColor(rightColor);
                    graphics.fillRect(faceX - border + 88, faceY - border, faceWidth + border * 2, faceHeight + border * 2);
                    graphics.drawImage(this.images[1], 88 + faceX, faceY, 0);
                } catch (Exception ex) {}
                break;
            }
            case 101: {
                this.drawUpgradeScreen(graphics, highlight);
                break;
            }
            case 102: {
                this.drawEventScreen(graphics, highlight);
                break;
            }
            case 103: {
                this.drawDialog(graphics, this.getText(87), 1, this.eventPicture);
                break;
            }
            case 104: {
                this.drawResultScreen(graphics);
                break;
            }
            case 105: {
                this.drawStandings(graphics);
                break;
            }
            case 107: {
                int titleId;
                // Title 65 when the player is behind on gear upgrades, 64 otherwise. This is the
                // same test that chose text 78 in state 105.
                if (this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                    titleId = 65;
                } else {
                    titleId = 64;
                }
                this.drawDialog(graphics, this.getText(titleId), 1, 6);
                break;
            }
            case 108: {
                this.drawGameOver(graphics);
                break;
            }
            case 110: {
                this.drawDialog(graphics, this.getText(89), 0, 6);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Five icons in 35 px columns: tires, engine, body, research and continue, with the cursor's
     * icon framed. Each part bar shows the current level in full colour over a darker bar of level
     * plus pending purchase. Title and hint follow the cursor, and the research icon is hidden
     * when adjustUpgrades skips its slot.
     */
    public void drawUpgradeScreen(final Graphics graphics, final int highlight) {
        final int border = 2;
        try {
            String title = " ";
            String hint = " ";
            switch (this.menuCursor) {
                case 0: {
                    title = this.getText(26) + " (" + (this.tireLevel + this.tireAdjust) + "%)";
                    hint = this.getText(68);
                    break;
                }
                case 1: {
                    title = this.getText(25) + " (" + ((this.engineLevel >> 10) + this.engineAdjust) + "%)";
                    hint = this.getText(69);
                    break;
                }
                case 2: {
                    title = this.getText(27) + " (" + (this.bodyLevel + this.bodyAdjust) + "%)";
                    hint = this.getText(70);
                    break;
                }
                case 3: {
                    if (this.seasonNumber == 3 && this.gearUpgrades >= 20 * (this.seasonNumber - 1)) {
                        break;
                    }
                    title = this.getText(28) + " (" + (this.researchLevel + this.researchAdjust) + "%)";
                    hint = this.getText(71);
                    break;
                }
                case 4: {
                    title = this.getText(21);
                    // The continue hint explains why racing is refused while tires or engine would
                    // stay at 0.
                    if (this.tireLevel + this.tireAdjust <= 0) {
                        hint = this.getText(95);
                    } else if ((this.engineLevel >> 10) + this.engineAdjust <= 0) {
                        hint = this.getText(94);
                    } else {
                        hint = this.getText(91);
                    }
                    break;
                }
                default:
                    break;
            }
            this.drawThreeLineMenu(graphics, title, hint, this.getText(29) + ": " + this.money);
            final int iconWidth = this.images[10].getWidth();
            final int iconHeight = this.images[10].getHeight();
            final int iconY = 36 + (85 - iconHeight) / 2 - 5;
            final int tiresX = (35 - iconWidth) / 2;
            final int boxHeight = iconHeight + 10;
            int tiresColor;
            if (this.menuCursor == 0) {
                tiresColor = highlight;
            } else {
                tiresColor = 0;
            }
            graphics.setColor(tiresColor);
            graphics.fillRect(tiresX - border, iconY - border, iconWidth + border * 2, boxHeight + border * 2);
            graphics.drawImage(this.images[10], tiresX, iconY, 0);
            graphics.setColor(0);
            graphics.fillRect(tiresX, iconY + boxHeight - 8, iconWidth, 8);
            final int tires = this.tireLevel + this.tireAdjust;
            int tiresRed;
            int tiresGreen;
            if (tires <= 50) {
                tiresRed = 255;
                tiresGreen = 255 * tires / 50;
            } else {
                tiresRed = 255 - 255 * (tires - 50) / 50;
                tiresGreen = 255;
            }
            graphics.setColor(tiresRed * 2 / 3, tiresGreen * 2 / 3, 0);
            graphics.fillRect(tiresX, iconY + boxHeight - 8, iconWidth * tires / 100, 8);
            graphics.setColor(tiresRed, tiresGreen, 0);
            graphics.fillRect(tiresX, iconY + boxHeight - 8, iconWidth * this.tireLevel / 100, 8);
            final int engineX = tiresX + 35;
            int engineColor;
            if (this.menuCursor == 1) {
                engineColor = highlight;
            } else {
                engineColor = 0;
            }
            graphics.setColor(engineColor);
            graphics.fillRect(engineX - border, iconY - border, iconWidth + border * 2, boxHeight + border * 2);
            graphics.drawImage(this.images[4], engineX, iconY, 0);
            graphics.setColor(0);
            graphics.fillRect(engineX, iconY + boxHeight - 8, iconWidth, 8);
            final int engine = (this.engineLevel >> 10) + this.engineAdjust;
            int engineRed;
            int engineGreen;
            if (engine <= 50) {
                engineRed = 255;
                engineGreen = 255 * engine / 50;
            } else {
                engineRed = 255 - 255 * (engine - 50) / 50;
                engineGreen = 255;
            }
            graphics.setColor(engineRed * 2 / 3, engineGreen * 2 / 3, 0);
            graphics.fillRect(engineX, iconY + boxHeight - 8, iconWidth * engine / 100, 8);
            graphics.setColor(engineRed, engineGreen, 0);
            graphics.fillRect(engineX, iconY + boxHeight - 8, iconWidth * (this.engineLevel >> 10) / 100, 8);
            final int bodyX = engineX + 35;
            int bodyColor;
            if (this.menuCursor == 2) {
                bodyColor = highlight;
            } else {
                bodyColor = 0;
            }
            graphics.setColor(bodyColor);
            graphics.fillRect(bodyX - border, iconY - border, iconWidth + border * 2, boxHeight + border * 2);
            graphics.drawImage(this.images[5], bodyX, iconY, 0);
            graphics.setColor(0);
            graphics.fillRect(bodyX, iconY + boxHeight - 8, iconWidth, 8);
            final int body = this.bodyLevel + this.bodyAdjust;
            int bodyRed;
            int bodyGreen;
            if (body <= 50) {
                bodyRed = 255;
                bodyGreen = 255 * body / 50;
            } else {
                bodyRed = 255 - 255 * (body - 50) / 50;
                bodyGreen = 255;
            }
            graphics.setColor(bodyRed * 2 / 3, bodyGreen * 2 / 3, 0);
            graphics.fillRect(bodyX, iconY + boxHeight - 8, iconWidth * body / 100, 8);
            graphics.setColor(bodyRed, bodyGreen, 0);
            graphics.fillRect(bodyX, iconY + boxHeight - 8, iconWidth * this.bodyLevel / 100, 8);
            final int researchX = bodyX + 35;
            int researchColor;
            if (this.menuCursor == 3) {
                researchColor = highlight;
            } else {
                researchColor = 0;
            }
            graphics.setColor(researchColor);
            graphics.fillRect(researchX - border, iconY - border, iconWidth + border * 2, boxHeight + border * 2);
            if (this.seasonNumber != 3 || this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                graphics.drawImage(this.images[7], researchX, iconY, 0);
                graphics.setColor(0);
                graphics.fillRect(researchX, iconY + boxHeight - 8, iconWidth, 8);
                final int research = this.researchLevel + this.researchAdjust;
                int researchRed;
                int researchGreen;
                if (research <= 50) {
                    researchRed = 255;
                    researchGreen = 255 * research / 50;
                } else {
                    researchRed = 255 - 255 * (research - 50) / 50;
                    researchGreen = 255;
                }
                graphics.setColor(researchRed * 2 / 3, researchGreen * 2 / 3, 0);
                graphics.fillRect(researchX, iconY + boxHeight - 8, iconWidth * research / 100, 8);
                graphics.setColor(researchRed, researchGreen, 0);
                graphics.fillRect(researchX, iconY + boxHeight - 8, iconWidth * this.researchLevel / 100, 8);
            }
            final int continueX = researchX + 35;
            int continueColor;
            if (this.menuCursor == 4) {
                continueColor = highlight;
            } else {
                continueColor = 0;
            }
            graphics.setColor(continueColor);
            graphics.fillRect(continueX - border, iconY - border, iconWidth + border * 2, boxHeight + border * 2);
            graphics.drawImage(this.images[8], continueX, iconY, 0);
        } catch (Exception ex) {
            this.redrawNeeded = false;
        }
        this.redrawNeeded = false;
    }

    /**
     * Two icons, the event card and continue, framed by the cursor. The bottom line names the
     * selected choice.
     */
    public void drawEventScreen(final Graphics graphics, final int highlight) {
        final int border = 2;
        String choice;
        if (this.menuCursor == 0) {
            choice = this.getText(30);
        } else {
            choice = this.getText(31);
        }
        this.drawThreeLineMenu(graphics, this.getText(3), this.getText(86), choice);
        final int iconWidth = this.images[9].getWidth();
        final int iconHeight = this.images[9].getHeight();
        final int iconY = 36 + (85 - iconHeight) / 2;
        final int cardX = (35 - iconWidth) / 2 + 52;
        int cardColor;
        if (this.menuCursor == 0) {
            cardColor = highlight;
        } else {
            cardColor = 0;
        }
        graphics.setColor(cardColor);
        graphics.fillRect(cardX - border, iconY - border, iconWidth + border * 2, iconHeight + border * 2);
        graphics.drawImage(this.images[9], cardX, iconY, 0);
        final int skipX = cardX + 35;
        int skipColor;
        if (this.menuCursor == 1) {
            skipColor = highlight;
        } else {
            skipColor = 0;
        }
        graphics.setColor(skipColor);
        graphics.fillRect(skipX - border, iconY - border, iconWidth + border * 2, iconHeight + border * 2);
        graphics.drawImage(this.images[8], skipX, iconY, 0);
    }

    /**
     * Picture 3 with text 48 for a win, 6 with 49 for any other finish, and 2 with 50 when the car
     * broke down.
     */
    public void drawResultScreen(final Graphics graphics) {
        String title;
        int picture;
        if ((this.tireLevel > 0 && this.engineLevel >> 10 > 0) || this.lapNumber[0] >= 3) {
            if (this.getRacePosition() == 1) {
                title = this.getText(48);
                picture = 3;
            } else {
                title = this.getText(49);
                picture = 6;
            }
        } else {
            title = this.getText(50);
            picture = 2;
        }
        this.drawDialog(graphics, title, 0, picture);
    }

    /**
     * trackNumber is back at 1 only when onStageEnd has just closed a season. So titles 7 and 8
     * are the season-end win or loss, and 6 the standings after an ordinary race.
     */
    public void drawStandings(final Graphics graphics) {
        int titleId;
        if (this.trackNumber == 1) {
            if (this.rank == 1) {
                titleId = 7;
            } else {
                titleId = 8;
            }
        } else {
            titleId = 6;
        }
        this.drawDialog(graphics, this.getText(titleId), 0, 6);
    }

    /**
     * Text 10 with picture 6 appears only after the third season with money left. Any broke state
     * or an earlier end gives text 12 with picture 2.
     */
    public void drawGameOver(final Graphics graphics) {
        if ((this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep) || (this.engineLevel <= 0 && this.money < this.engineCost * this.upgradeStep) || this.money <= 0 || this.seasonNumber < 4) {
            this.drawDialog(graphics, this.getText(12), 0, 2);
        } else {
            this.drawDialog(graphics, this.getText(10), 0, 6);
        }
    }

    public boolean isSaveExists() {
        return this.saveExists;
    }

    public boolean isRaceOver() {
        return this.raceOver;
    }

    /**
     * Counts show calls, wrapping back to 0 at 12000.
     */
    public void showNotify() {
        ++this.showCounter;
        if (this.showCounter >= 12000) {
            this.showCounter = 0;
        }
    }

    public void hideNotify() {
        super.hideNotify();
    }
}
