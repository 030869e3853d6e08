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

public class RaceScreen extends GameScreen {
    private RaceMidlet midlet;
    private boolean raceOver = false;
    private int raceTicks;
    private int millisAcc;
    private int seconds;
    private int minutes;
    private int prevSeconds;
    private int prevMinutes;
    private boolean loading;
    private boolean carReset = false;
    private boolean ready = false;
    private boolean paused = false;
    private int finalMoney;
    private boolean saveLoaded = false;
    private int crestLift;
    private int crashCooldown;
    private int speedFactor = 1;
    private int racePosition;
    private int trackNumber;
    private int elapsedMod1000 = 0;
    private int phaseTicks = 0;
    private boolean saveExists = false;
    private boolean pending = false;
    private int screenState;
    private int requestedState;
    private int[] carOffsetX;
    private int[] carPosition;
    private boolean[] behindPlayer;
    private int[] carSpin;
    private int[] spinLimit;
    private int[] steerAngle;
    private int[] carSpeed;
    private int[] nextTrackIndex;
    private int[] nextSegment;
    private int[] lapNumber;
    private int[] prevOffsetX;
    private int[] prevPosition;
    private int[] maxSpeed;
    private int[] screenX;
    private int[] screenY;
    private int[] spriteIndex;
    private int[] spriteDepth;
    private boolean[] spriteVisible;
    private int speedBarPrev;
    private int lastPosition;
    private int lastLap;
    private int transitionTimer = 0;
    private int transitionProgress = 0;
    private int[] sparkVelX;
    private int[] sparkVelY;
    private boolean[] sparkActive;
    private int[] sparkX;
    private int[] sparkY;
    private int sparkIndex;
    private Image horizonImage;
    private Image carImage;
    private Image pileImage;
    private Image speedBarImage;
    private Image dustImage;
    private Image opponentImage;
    private Image countdownImage;
    private Image overlayImage;
    private int[] rainX;
    private int[] rainY;
    private int[] rainSpeed;
    private int startTimer;
    private boolean rainOn;
    private int horizonOffset = 0;
    private int[] headings;
    private int[] smoothedHeights;
    private int[] trackFeatures;
    private int[] dustX;
    private int[] dustY;
    private int[] dustLife;
    private int dustIndex;
    private int rainTimer;
    private int[] sampleLeftX;
    private int[] sampleRightX;
    private int[] sampleY;
    private int[] sampleFeature;
    private int[] sampleScale;
    private int lastRow = 0;
    private int[] drawParams;
    private int raceState;
    private int horizonLimit = 16896;
    private int[] sinTable;
    private boolean needsFullRedraw;
    private boolean firstFrame;
    private int horizonY = 121;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean brakePressed;
    private boolean accelPressed;
    private boolean selectPressed;
    private boolean incPressed;
    private boolean decPressed;
    private int sampleCount;
    private int horizonEdge;
    private int trackLength;
    private int roadTop;
    private static Random random;
    private List menuList = null;
    public int textWidth;
    public int textAreaHeight;
    public int textX;
    public int textTop;
    public int[][] lineRanges;
    public boolean textCentered = true;
    public Font font;
    public int fontHeight;
    public String textContent;
    public int arrowSize;
    public int money;
    public int engineLevel;
    public int tireLevel;
    public int bodyLevel;
    public int researchLevel;
    public int engineCost;
    public int tireCost;
    public int bodyCost;
    public int researchCost;
    public int upgradeStep;
    public int gearUpgrades;
    public int speedBonus;
    public int steerBonus;
    public int trickBonus;
    public int opponentPace;
    public int engineWearRate;
    public int damageRate;
    public int randSeed;
    public int seasonNumber;
    public int eventPicture;
    public int eventType;
    public int positionPoints;
    public int raceTimeTotal;
    public int[] scores = new int[32];
    public String headerText;
    public int rank;
    private int[] lastDistance;
    public boolean hasSavedGame = false;
    public int menuCursor = 0;
    public int menuScroll = 0;
    public boolean redrawNeeded = true;
    public String[] textCache = new String[100];
    public int[] textCacheKeys = new int[15];
    public int textCacheIndex = 0;
    public boolean statusRedraw;
    public boolean tireFlash;
    public boolean engineFlash;
    public boolean bodyFlash;
    public int charWidth;
    public int visibleLines;
    public int scrollOffset;
    public int lineCount;
    public Image[] images;
    public int tireAdjust;
    public int engineAdjust;
    public int researchAdjust;
    public int bodyAdjust;
    public Image statusBarImage;
    private int showCounter = 0;

    /**
     * A save exists only if the store holds exactly one record. Any failure, including a missing
     * store, counts as no save.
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
     * Errors are ignored, so deleting a save that does not exist is allowed.
     */
    public void deleteSave() {
        try {
            RecordStore.deleteRecordStore("SaveData");
        } catch (Exception ex) {}
        this.hasSavedGame = false;
    }

    /**
     * Reads the record whose ID is one less than the next free ID, so a store with a single record
     * is assumed. Fields must come in exactly the order writeSave writes them: 13 ints, then 20
     * scores. Any short or failed read returns false and leaves the fields read so far already
     * changed.
     */
    public boolean loadSave() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveData", true);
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
            // Only the first 20 of the 32 score slots are stored. The rest are zero after loading.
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
     * The field order must match loadSave. Any failure, including a full store, is swallowed and
     * the save is lost without notice.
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
                // The season winner's prize is written into the save. onStageEnd adds the same
                // prize to money only after this save is made.
                if (this.rank == 1) {
                    dataOutputStream.writeInt(this.money + 100000);
                } else {
                    dataOutputStream.writeInt(this.money);
                }
                // Season points restart at 0.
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
            // A research level of 100 or more is stored as the research bonus: +20 gear upgrades,
            // research reset to 0, and engine, tires and body back to 50 percent. The in-memory
            // values are changed to match later, on the end-of-race screen.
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
            for (int i = 0; i < 20; ++i) {
                // Driver scores are cleared in a new-season save.
                if (this.trackNumber > 4) {
                    dataOutputStream.writeInt(0);
                } else {
                    dataOutputStream.writeInt(this.scores[i]);
                }
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("SaveData", true);
            // The first save adds a record. Later saves overwrite the newest one, so the store
            // keeps a single record.
            try {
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
     * Must run before any other method. It sizes every work array and builds the sine table.
     * drawParams holds 14 rows of 11 ints (see storeSegment).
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
        // The generator is static and reseeded from the clock on every init.
        RaceScreen.random = new Random(System.currentTimeMillis());
        this.sinTable = new int[91];
        this.lastDistance = new int[3];
        this.midlet = (RaceMidlet) o;
        // quarter sine table built by incremental rotation in fixed point
        int n = 32768;
        int n2 = 15;
        int n3 = 360;
        int sin = 0;
        int cos = n;
        int step = 2 * n * 31415 / n3 / 10000;
        for (int n6 = 0; n6 <= 90; ++n6) {
            this.sinTable[n6] = sin >> 7;
            // cos is updated before sin, and the new cos feeds the sin update. This order keeps
            // the rotation from spiralling outward over the 91 steps.
            cos -= sin * step >> n2;
            sin += cos * step >> n2;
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
        this.fontHeight = this.font.getHeight();
        this.charWidth = this.font.stringWidth("w");
        // The scroll arrows are one "w" plus 2 px wide. drawDialog shrinks this by 2 while drawing
        // and restores it afterwards.
        this.arrowSize = this.font.stringWidth("w") + 2;
        this.wrapText("1d2skjd2 ");
        // This seed drives events and AI rankings. A loaded save replaces it, so those results
        // repeat after reloading.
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
     * Angles are whole degrees. Adding 720 keeps the modulo non-negative for inputs down to -720,
     * so a = -30 maps to 330. The 91-entry table covers 0..90 and is mirrored into the other three
     * quadrants. Results peak near 256.
     */
    public int cosDeg(int a) {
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
     * Same folding as cosDeg, shifted by a quarter turn. Index 90 - a reads the table backwards,
     * and the signs follow the quadrant.
     */
    public int sinDeg(int a) {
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
     * Input is in 1/128 degree, so 46080 = 360 * 128 is a full turn. Only one turn is added for
     * negative input, so values must stay above -46080. The low 7 bits blend two neighbouring
     * whole degrees. The result is the table value * 128 / 2, peaking near 16384. Example: a = 45
     * * 128 + 64 gives an equal mix of 45 and 46 degrees.
     */
    public int cosInterpolated(int a) {
        if (a < 0) {
            a += 46080;
        }
        int n = a % 128;
        a >>= 7;
        // The weights (128 - n) and n always sum to 128. The final >> 1 halves the product, so the
        // output range is about +-16384.
        return (128 - n) * this.cosDeg(a) + n * this.cosDeg((a + 1) % 360) >> 1;
    }

    /**
     * Same fixed-point layout as cosInterpolated, 1/128 degree per unit, with the output peaking
     * near 16384.
     */
    public int sinInterpolated(int a) {
        if (a < 0) {
            a += 46080;
        }
        int n = a % 128;
        a >>= 7;
        return (128 - n) * this.sinDeg(a) + n * this.sinDeg((a + 1) % 360) >> 1;
    }

    /**
     * Digit keys and game actions both steer and select. Keys that set FIRE on '0' are excluded.
     */
    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        // Any key on the pre-race screen starts the race and switches music.
        if (this.screenState == 1) {
            this.screenState = 2;
            SoundManager.stop();
            SoundManager.playRace();
            return;
        }
        if (this.screenState == 2 || this.screenState >= 100) {
            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                this.accelPressed = true;
            }
            if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                this.brakePressed = true;
            }
            // incPressed and decPressed are one-shot. They are cleared at the end of this method,
            // so holding a key buys or sells only once.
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
                case 100: {
                    if (this.selectPressed) {
                        // Select also clears brake, because key 5 sets both. Otherwise the next
                        // screen would see a stale brake press.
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
                case 103: {
                    // Dialog screens: UP pages back. Select or brake pages forward, and on the
                    // last page it moves on.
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
                        // In seasons 1 to 3, check whether a research bonus is due before
                        // reopening the upgrade screen. From season 4 the career ends and the
                        // parts are converted into money.
                        if (this.seasonNumber < 4) {
                            // On the first track of a new season, a player who has not reached 20
                            // gear upgrades per completed season gets the missing-research
                            // message.
                            if (this.trackNumber == 1 && this.researchLevel < 100 && this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                                this.wrapText(this.getText(78));
                                this.changeState(107);
                                break;
                            }
                            // Completed research: spend it for +20 gear upgrades and reset the
                            // parts to 50 percent. This mirrors what writeSave already stored.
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
                        // Parts are sold back at 500 per percent, and each gear upgrade at 5000.
                        // Example: engine 60, tires 40, body 30 with 20 gear upgrades gives 130 *
                        // 500 + 100000 = 165000.
                        int bonus = ((this.engineLevel >> 10) + this.tireLevel + this.bodyLevel) * 500 + this.gearUpgrades * 5000;
                        String s = this.getText(80) + ": " + bonus;
                        this.money += bonus;
                        this.wrapText(s + "\n " + this.getText(81) + ": " + this.money);
                        this.changeState(108);
                    }
                    break;
                }
                case 107: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    // Only brake is cleared here, not select. A held select carries into the
                    // upgrade screen.
                    this.brakePressed = false;
                    if (!this.scrollTextDown()) {
                        this.changeState(101);
                    }
                    break;
                }
                case 108: {
                    if (!this.brakePressed && !this.selectPressed) {
                        if (this.accelPressed) {
                            this.scrollTextUp();
                        }
                        break;
                    }
                    this.brakePressed = false;
                    if (!this.scrollTextDown()) {
                        // The career is over. The final money is kept for getSavedMoney and the
                        // save is deleted so the game cannot be continued.
                        this.raceOver = true;
                        this.saveExists = false;
                        this.finalMoney = this.money;
                        this.deleteSave();
                    }
                    break;
                }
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
        this.incPressed = false;
        this.decPressed = false;
    }

    /**
     * Handles paging on the race-result dialog and then builds the standings text. After the
     * fourth race it also rolls over the season.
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
            String s2;
            // After the fourth track the season ends: back to track 1, a bonus for the champion,
            // and points and driver scores reset.
            if (this.trackNumber > 4) {
                this.trackNumber = 1;
                // The year shown is 2003 plus the season number, put in place of the first "%d" in
                // the text.
                s2 = replaceFirst(this.getText(73), "%d", " " + (2003 + this.seasonNumber) + " ") + "\n " + this.getText(75) + ": " + this.positionPoints + "\n " + this.getText(76) + ": " + this.rank;
                if (this.rank == 1) {
                    s2 = s2 + "\n " + this.getText(74);
                    this.money += 100000;
                }
                ++this.seasonNumber;
                this.positionPoints = 0;
                this.scores = new int[32];
            } else {
                s2 = this.getText(75) + ": " + this.positionPoints + "\n " + this.getText(76) + ": " + this.rank;
                if (this.rank == 1) {
                    s2 = s2 + "\n " + this.getText(77);
                    this.money += 10000;
                }
            }
            // The game ends when the player cannot afford a 5-point repair of a part that is at
            // zero, or has no money left. Example: tires at 0 need 1500 * 5 = 7500.
            if ((this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.money < this.engineCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep + this.engineCost * this.upgradeStep) || this.money <= 0) {
                String s3 = this.getText(67);
                int bonus = ((this.engineLevel >> 10) + this.tireLevel + this.bodyLevel) * 500 + this.gearUpgrades * 5000;
                String s4 = s3 + "\n " + this.getText(80) + ": " + bonus;
                this.money += bonus;
                this.wrapText(s4 + "\n " + this.getText(81) + ": " + this.money);
                this.changeState(108);
            } else {
                this.wrapText(s2);
                this.changeState(105);
            }
        }
    }

    /**
     * Menu 102: cursor 0 draws a random event card, cursor 1 skips straight to the race.
     */
    public void handleEventMenu() {
        if (this.selectPressed) {
            this.selectPressed = false;
            this.brakePressed = false;
            if (this.menuCursor == 0) {
                // An LCG step on the saved seed, with the same constant as multiplier and
                // increment. The unsigned shifts below keep the picked values non-negative.
                this.randSeed = -1644122275 * this.randSeed - 1644122275;
                // There are 15 events. eventPicture is used as an image index in the dialog: 3
                // selects good.png and 2 selects bad.png.
                final int eventType = (this.randSeed >>> 15) % 15;
                this.eventType = eventType;
                switch (eventType) {
                    case 0: {
                        // A random 5000, 10000 or 15000.
                        final int n = ((this.randSeed >>> 10) % 3 + 1) * 5000;
                        this.wrapText(this.getText(32) + "\n " + this.getText(29) + ": +" + n);
                        this.money += n;
                        this.eventPicture = 3;
                        break;
                    }
                    case 1: {
                        String s3 = this.getText(33);
                        switch ((this.randSeed >>> 20) % 3) {
                            case 0: {
                                s3 = s3 + "\n " + this.getText(25) + " +5%";
                                // 5120 = 5 << 10, which is +5 percent on the fixed-point engine
                                // level. It is capped at 102400 = 100 percent.
                                this.engineLevel += 5120;
                                if (this.engineLevel > 102400) {
                                    this.engineLevel = 102400;
                                }
                                break;
                            }
                            case 1: {
                                s3 = s3 + "\n " + this.getText(26) + " +5%";
                                this.tireLevel += 5;
                                if (this.tireLevel > 100) {
                                    this.tireLevel = 100;
                                }
                                break;
                            }
                            case 2: {
                                s3 = s3 + "\n " + this.getText(27) + " +5%";
                                this.bodyLevel += 5;
                                if (this.bodyLevel > 100) {
                                    this.bodyLevel = 100;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        this.wrapText(s3);
                        this.eventPicture = 3;
                        break;
                    }
                    case 2: {
                        this.wrapText(this.getText(34));
                        this.speedBonus = 20;
                        this.eventPicture = 3;
                        break;
                    }
                    case 3: {
                        this.wrapText(this.getText(35));
                        this.steerBonus = 10;
                        this.eventPicture = 3;
                        break;
                    }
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
                        // Events 6 and 7 start the race from grid position 15 instead of 20.
                        this.racePosition = 15;
                        this.wrapText(this.getText(39));
                        this.eventPicture = 3;
                        break;
                    }
                    case 8: {
                        // Loses a random 5000, 10000 or 15000, but money never goes below 0.
                        final int n2 = -((this.randSeed >>> 24) % 3 + 1) * 5000;
                        this.money += n2;
                        if (this.money < 0) {
                            this.money = 0;
                        }
                        this.wrapText(this.getText(40) + "\n " + this.getText(29) + ": " + n2);
                        this.eventPicture = 2;
                        break;
                    }
                    case 9: {
                        this.wrapText(this.getText(41));
                        this.speedBonus = -20;
                        this.eventPicture = 2;
                        break;
                    }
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
                // eventType -1 matches none of the event checks, so skipping clears any earlier
                // event's effect on prizes and damage.
                this.eventType = -1;
                this.changeState(1);
            }
            this.menuCursor = 0;
            // Speed and steering bonuses are not reset here, so a bonus from an earlier card stays
            // in force.
            this.trickBonus = 0;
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
    }

    /**
     * Upgrade menu. Cursor 0 tires, 1 engine, 2 body, 3 research, 4 continue. Each press buys
     * upgradeStep (5) points at cost * 5, with at most 40 points per visit. Points that would push
     * a part past 100 are refunded one by one. Example: tires 98 + 5 = 103 refunds 3 * 1500 and
     * leaves the adjust at 2.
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
                    if (this.tireLevel + this.tireAdjust > 100) {
                        this.money += this.tireCost * (this.tireLevel + this.tireAdjust - 100);
                        this.tireAdjust = 100 - this.tireLevel;
                    }
                    break;
                }
                case 1: {
                    // Engine is stored with 10 fraction bits. Working in whole percent and
                    // shifting back clears the low 10 bits of engineLevel on every press.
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
                    // This branch is reached only after a capped purchase left an odd adjust, for
                    // example 2 - 5 = -3. Money is then charged back, 3 * cost, so the refund
                    // equals what was actually paid.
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
        // Continue is refused while the engine or tires would still be at 0 percent. The pending
        // adjustments are applied only here, so leaving by another route discards them.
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
     * Awards points for the race just run. 20 drivers are shuffled, the player is inserted at
     * their finishing place, and the top 8 places score 10, 8, 6, 5, 4, 3, 2, 1. Afterwards the
     * season rank is worked out and the career is saved, or deleted if it is over. This uses and
     * advances randSeed, so results depend on the saved seed.
     */
    public void computeRanking() {
        final int[] array = new int[20];
        final int n = this.getRacePosition() - 1;
        for (int i = 0; i < 20; ++i) {
            array[i] = i;
        }
        for (int j = 0; j < 16; ++j) {
            // A 69069-multiplier LCG. (seed >>> 13) % 18 picks 0..17, so the swap partner n2 + 1
            // is at most 18.
            this.randSeed = this.randSeed * 69069 + 96069;
            final int n2 = (this.randSeed >>> 13) % 18;
            final int n3 = array[n2];
            array[n2] = array[n2 + 1];
            array[n2 + 1] = n3;
        }
        // Shifts drivers down one slot from the player's place to make room. The entry left at
        // index n is skipped below because that place is the player's.
        for (int k = 17; k > n; --k) {
            array[k] = array[k - 1];
        }
        // Only places 1..10 are walked, and places 9 and 10 score 0.
        for (int l = 0; l < 10; ++l) {
            int n4 = 0;
            switch (l + 1) {
                case 1: {
                    n4 = 10;
                    break;
                }
                case 2: {
                    n4 = 8;
                    break;
                }
                case 3: {
                    n4 = 6;
                    break;
                }
                case 4: {
                    n4 = 5;
                    break;
                }
                case 5: {
                    n4 = 4;
                    break;
                }
                case 6: {
                    n4 = 3;
                    break;
                }
                case 7: {
                    n4 = 2;
                    break;
                }
                case 8: {
                    n4 = 1;
                    break;
                }
                default:
                    break;
            }
            if (l != n) {
                this.scores[array[l]] += n4;
            } else {
                this.positionPoints += n4;
            }
        }
        // rank is 1 plus the number of drivers with strictly more points. Ties share the better
        // rank.
        this.rank = 1;
        for (int n6 = 0; n6 < 20; ++n6) {
            if (this.scores[n6] > this.positionPoints) {
                ++this.rank;
            }
        }
        // The career ends after the fourth race of season 3, or when the player is broke in the
        // same sense as onStageEnd. Otherwise it is saved.
        if ((this.trackNumber > 4 && this.seasonNumber + 1 > 3) || (this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.money < this.engineCost * this.upgradeStep) || (this.engineLevel >> 10 <= 0 && this.tireLevel <= 0 && this.money < this.tireCost * this.upgradeStep + this.engineCost * this.upgradeStep) || this.money <= 0) {
            this.deleteSave();
        } else {
            this.writeSave();
        }
    }

    /**
     * Mirrors onKeyPressed's mapping so held controls end on release. inc and dec need no release
     * because they are one-shot.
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
     * Appends n heading samples that turn a total of n2 degrees, spread evenly and continuing from
     * the last stored heading. Headings are kept in 1/128 degree. Example: n = 10, n2 = 20 adds
     * 256, 512, ... 2560 on top of the previous value. The caller must keep sampleCount + n <=
     * 300 or the array write throws.
     */
    public void appendHeadings(final int n, final int n2) {
        int n3 = 0;
        final int step = n2 << 7;
        if (this.sampleCount > 0) {
            n3 = this.headings[this.sampleCount - 1];
        }
        for (int n4 = 0; n4 < n; ++n4) {
            this.headings[this.sampleCount + n4] = n3 + step * (n4 + 1) / n;
            // 184320 is four full turns (4 * 46080). Adding it keeps the value positive before the
            // modulo, as long as a heading never drops more than four turns below zero.
            this.headings[this.sampleCount + n4] = (this.headings[this.sampleCount + n4] + 184320) % 46080;
        }
        this.sampleCount += n;
    }

    /**
     * Sets every n3-th sample from index n, for n2 samples, to feature n4. The index wraps around
     * the lap. n3 must be positive or the loop never advances.
     */
    public void setFeatureRange(final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < n2; i += n3) {
            this.trackFeatures[(i + n + this.trackLength) % this.trackLength] = n4;
        }
    }

    /**
     * Same ramp as appendHeadings, but on the elevation profile, with no wrap into a full turn.
     * After the final call the sample count reaches trackLength, and the whole loop is smoothed
     * once.
     */
    public void appendSmoothed(final int n, final int n2) {
        int n3 = 0;
        final int step = n2 << 7;
        if (this.sampleCount > 0) {
            n3 = this.smoothedHeights[this.sampleCount - 1];
        }
        for (int n4 = 0; n4 < n; ++n4) {
            this.smoothedHeights[this.sampleCount + n4] = n3 + step * (n4 + 1) / n;
        }
        this.sampleCount += n;
        // Smoothing runs only when the total is exactly trackLength. buildTrack makes 12 calls of
        // 25 = 300 samples, which matches trackLength.
        if (this.sampleCount == this.trackLength) {
            this.smoothHeights();
        }
    }

    /**
     * Blends each sample half-and-half with the mean of its two neighbours. The indices wrap so
     * the start and finish join smoothly. The pass works in place, so index i already sees the new
     * value of i - 1.
     */
    public void smoothHeights() {
        for (int i = 0; i < this.trackLength; ++i) {
            final int n = (i + this.trackLength - 1) % this.trackLength;
            final int n2 = (i + 1) % this.trackLength;
            final int average = this.smoothedHeights[n] + this.smoothedHeights[n2] >> 1;
            this.smoothedHeights[i] = this.smoothedHeights[i] + average >> 1;
        }
    }

    /**
     * trackNumber 1..4 picks one of four tracks, and it is used as an index minus one. Any other
     * value throws here. Heading: 30 blocks of 10 samples = 300. Elevation: 12 blocks of 25 = 300.
     * Both must equal trackLength.
     */
    public void buildTrack() {
        final int[][] curves = {
                {0, 5, -15, 10, 0, -15, -25, 10, 20, 20, 40, 30, 0, 10, -5, 10, 15, 40, 40, 25, 0, -20, 20, 40, 40, 40, 15, 10, 0, 0},
                {0, 20, 30, 15, 15, 10, 0, 30, 20, 0, -20, 20, 30, 30, 25, 0, -15, 20, 10, 30, -20, 0, -20, 40, 30, 30, 20, 10, 0, 0},
                {0, 35, 35, -5, -7, -8, 35, 40, 5, 0, -10, 40, 40, 15, 30, -20, -20, 30, 30, 15, 10, 20, 30, 30, -15, -35, 30, 10, 0, 0},
                {-10, 25, 25, 25, 25, -4, 4, 0, 35, 35, 0, 30, 0, 0, 0, -10, 10, 0, 0, 0, 5, 20, 35, 40, 40, 30, 0, 0, 0, 0}};
        final int[][] hills = {
                {0, 1, 0, -4, 0, -1, 4, 0, 5, -5, 1, -1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 1, 1, -1, 1, 1, -2, 0, 0, -1, 0, 0},
                {0, 2, 0, -2, 0, 0, -3, 0, 0, 3, 0, 0}};
        // sampleCount is shared between both profiles. It is reset before each so each fills
        // from index 0.
        this.sampleCount = 0;
        for (int n11 = 0; n11 < 30; ++n11) {
            this.appendHeadings(10, curves[this.trackNumber - 1][n11]);
        }
        // The hills table is doubled into degrees-like steps before ramping.
        this.sampleCount = 0;
        for (int n12 = 0; n12 < 12; ++n12) {
            this.appendSmoothed(25, hills[this.trackNumber - 1][n12] * 2);
        }
        // Clears all features first, since the array is reused across races.
        this.setFeatureRange(0, this.trackLength, 1, 0);
        for (int n13 = 0; n13 < this.trackLength; ++n13) {
            if (this.trackFeatures[n13] == 0) {
                if (n13 % 3 == 0) {
                    // curve warning signs ahead of sharp bends
                    int n14 = 0;
                    for (int n15 = 0; n15 < 6; ++n15) {
                        // Adds up the heading change over samples 6 to 11 ahead of this one, so a
                        // sign stands a few segments before its bend.
                        n14 += this.headings[(n13 + 6 + n15) % this.trackLength] - this.headings[(n13 + 5 + n15) % this.trackLength];
                    }
                    // >> 7 converts 1/128 degree to whole degrees. The result is then wrapped into
                    // -180..180 so a bend across the 0/360 seam is not read as a full turn.
                    int n16 = n14 >> 7;
                    if (n16 > 180) {
                        n16 -= 360;
                    }
                    if (n16 < -180) {
                        n16 += 360;
                    }
                    // Feature 5 is drawn as a sign on the left side and feature 6 on the right.
                    // Bends of 5 degrees or less get no sign.
                    if (n16 > 5) {
                        this.trackFeatures[n13] = 5;
                    }
                    if (n16 < -5) {
                        this.trackFeatures[n13] = 6;
                    }
                    continue;
                }
                // Only samples in the second half of each 100-sample block, and not on a multiple
                // of 3, can get a roadside pile. The chance is 1 in 8 per sample. Features 7 and 8
                // pick the side.
                if (this.nextRandom(8) == 0 && n13 % 100 >= 50) {
                    if (this.nextRandom(2) == 0) {
                        this.trackFeatures[n13] = 7;
                    } else {
                        this.trackFeatures[n13] = 8;
                    }
                }
            }
        }
        // Sample 0 always holds the start/finish gate. This overrides any sign or pile rolled
        // there.
        this.trackFeatures[0] = 9;
    }

    /**
     * Returns a value in 0..n-1. Random.nextInt() % n is negative for about half the draws, so the
     * loop draws again until the result is non-negative. n must be positive: for n <= 0 the loop
     * either throws on division by zero or never ends.
     */
    public int nextRandom(final int n) {
        int n2;
        // n2 starts at -1 so the loop body runs at least once.
        for (n2 = -1; n2 < 0; n2 = RaceScreen.random.nextInt() % n) {}
        return n2;
    }

    /**
     * Runs once per loading step with the current progress value (0, 5, 10, ... 100). Only the
     * steps listed below do work. Image loading failures are swallowed, which leaves that image
     * null.
     */
    private void loadRaceStep(int n) {
        this.trackLength = 300;
        try {
            switch (n) {
                case 0: {
                    for (int i = 0; i < 3; ++i) {
                        if (i == 0) {
                            // Positions are in 1/128 segment, so (trackLength - 24) << 7 puts the
                            // player 24 segments before the line. The shift binds after the
                            // subtraction.
                            this.carPosition[i] = this.trackLength - 24 << 7;
                        } else if (i == 1) {
                            this.carPosition[i] = this.trackLength - 7 << 7;
                            // behindPlayer marks an opponent as behind the player. Opponent 1 starts
                            // ahead (segment 293) and opponent 2 starts behind (segment 272).
                            this.behindPlayer[i] = false;
                        } else {
                            this.carPosition[i] = this.trackLength - 28 << 7;
                            this.behindPlayer[i] = true;
                        }
                        this.steerAngle[i] = 0;
                        // Laps start at -1 because every car begins before the line. Crossing it
                        // once puts them on lap 0.
                        this.lapNumber[i] = -1;
                        this.prevOffsetX[i] = 0;
                        this.prevPosition[i] = this.carPosition[i];
                        if (i == 0) {
                            // 14080 = 110 << 7. updateCar overwrites the player's maxSpeed from
                            // the upgrade levels every frame.
                            this.maxSpeed[i] = 14080;
                        } else if (i == 1) {
                            // Shift binds last: (55 + 2 * trackNumber + 10 + 10 * (season - 1)) << 7.
                            // Track 1, season 1 gives 67 << 7 = 8576.
                            this.maxSpeed[i] = 55 + this.trackNumber * 2 + 10 + (this.seasonNumber - 1) * 10 << 7;
                        } else {
                            this.maxSpeed[i] = 85 + this.trackNumber + 10 + (this.seasonNumber - 1) * 10 << 7;
                        }
                        // Cars start already at their maximum speed. The countdown state keeps
                        // them from being driven before the start.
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
                    // Lateral offset has 7 fraction bits: 4096 = 32 << 7 and 8192 = 64 << 7,
                    // inside the +-128 << 7 road edge.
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
                        // 22528 = 176 << 7, the screen width in 7-bit fixed point.
                        this.rainX[k] = this.nextRandom(22528);
                        // Streak rows start below roadTop, which was set by step 10 of the
                        // previous loading pass.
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
                    // horizonEdge and roadTop must be set before buildTrack and before any
                    // projection runs.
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

    private void releaseImages() {
        this.countdownImage = null;
        this.opponentImage = null;
        this.speedBarImage = null;
        this.carImage = null;
        this.horizonImage = null;
        this.dustImage = null;
    }

    /**
     * States 100 and above are menu and dialog screens. Lower states go through the loading state
     * 0, which steps transitionProgress up to 100 and then switches to requestedState. menuCursor
     * is reset on every change, so screens always open on their first item.
     */
    public void changeState(final int newState) {
        this.menuCursor = 0;
        if (newState >= 100) {
            // Entering the upgrade screen clears pending purchases and puts the player back at
            // grid position 20. An event picked afterwards may change that position.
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
        // Leaving the countdown/start screen drops menu images to free memory before the race.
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
     * Resets the career to its starting values. engineLevel 51200 = 50 << 10, which is 50 percent
     * with 10 fraction bits. The old save is deleted first, so quitting before the first save
     * leaves no record.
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
            final Image image2 = Image.createImage("/horizon.png");
            final int n = image2.getWidth() / 3;
            image = Image.createImage(n, image2.getHeight());
            image.getGraphics().drawImage(image2, -n * x, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {}
        return image;
    }

    /**
     * True when the rectangle overlaps the 176 x 182 play area at all.
     */
    public boolean isOnScreen(final int n, final int n2, final int n3, final int n4) {
        return n < 176 && n + n3 > 0 && n2 < 182 && n2 + n4 > 0;
    }

    /**
     * Replaces only the first match and returns s unchanged when s2 is absent.
     */
    private static String replaceFirst(final String s, final String s2, final String s3) {
        final int index = s.indexOf(s2);
        return (index >= 0) ? (s.substring(0, index) + s3 + s.substring(index + s2.length())) : s;
    }

    public int getSavedMoney() {
        return this.finalMoney;
    }

    /**
     * A 15-entry ring cache over a 100-slot table. Loading a new text clears whichever text was
     * loaded 15 loads earlier. Key slots start at 0, so the first 15 loads each clear slot 0. n
     * must be in 0..99.
     */
    public String getText(final int n) {
        if (this.textCache[n] == null) {
            this.textCache[this.textCacheKeys[this.textCacheIndex]] = null;
            this.textCache[n] = TextBundle.getString(n);
            this.textCacheKeys[this.textCacheIndex] = n;
            this.textCacheIndex++;
            if (this.textCacheIndex == 15) {
                this.textCacheIndex = 0;
            }
        }
        return this.textCache[n];
    }

    public void onResume() {
        super.onResume();
        SoundManager.stop();
        this.redrawNeeded = true;
    }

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

    public void onStop() {
        SoundManager.stop();
        this.releaseImages();
        super.onStop();
    }

    public void onLeave() {
        SoundManager.stop();
    }

    /**
     * Limits drawing to the area below roadTop, so race sprites never paint over the top HUD
     * strip.
     */
    private void setRaceClip(final Graphics graphics) {
        graphics.setClip(0, this.roadTop, 176, 182 - this.roadTop);
    }

    /**
     * Moves the 16 streaks down-left in proportion to elapsed ms n and their speed 3..5. Slower
     * streaks are recycled higher up the screen.
     */
    private void updateRain(final int n) {
        for (int i = 0; i < 16; ++i) {
            final int n2 = this.rainSpeed[i];
            this.rainX[i] -= n2 * 176 * n / 48;
            this.rainY[i] += n2 * 182 * n / 48;
            if (this.rainY[i] > 23296 - 128 * (5 - n2) * 182 / 10 || this.rainX[i] < 0) {
                this.rainX[i] = this.nextRandom(22528);
                this.rainY[i] = (this.roadTop << 7) + this.nextRandom(182 - this.roadTop << 7);
                this.rainSpeed[i] = 3 + this.nextRandom(3);
            }
        }
    }

    /**
     * AI driving for opponent n2. n is elapsed ms. It first keeps the opponent near the player,
     * then sets turn intent from the road edges, the bend direction and the nearest car ahead.
     */
    private void updateSteering(final int n, final int n2) {
        final int n3 = this.carOffsetX[n2] >> 7;
        int nearestGap = 1024;
        int lateralGap = 0;
        final int n6 = this.carPosition[n2] >> 7;
        boolean turnPositive = false;
        boolean turnNegative = false;
        // Heading change to the next segment, in 1/128 degree, wrapped into +-180 degrees below.
        int n9 = this.headings[(n6 + 1) % this.trackLength] - this.headings[n6 % this.trackLength];
        // Distance to the player in whole segments. It is wrapped to +-trackLength/2 so a car just
        // across the finish line counts as near.
        int n11 = this.carPosition[n2] - this.carPosition[0] >> 7;
        if (n9 > 23040) {
            n9 -= 46080;
        }
        if (n9 < -23040) {
            n9 += 46080;
        }
        if (n11 < -this.trackLength / 2) {
            n11 += this.trackLength;
        }
        if (n11 > this.trackLength / 2) {
            n11 -= this.trackLength;
        }
        boolean blocked = true;
        // Opponents more than 20 segments ahead or 8 behind are moved. A far-ahead car goes 8
        // segments behind (1024 = 8 << 7) and a far-behind car goes 20 ahead (2560 = 20 << 7), at
        // a random lane. It is retried until it is not within 3 segments and 64 lateral units of
        // the other opponent.
        if (n11 > 20 || n11 < -8) {
            // respawn an opponent that fell too far behind or ahead of the player
            while (blocked) {
                blocked = false;
                if (n11 >= 20) {
                    this.carPosition[n2] = this.carPosition[0] - 1024;
                } else if (n11 <= -8) {
                    this.carPosition[n2] = this.carPosition[0] + 2560;
                }
                this.carPosition[n2] = (this.carPosition[n2] + (this.trackLength << 7)) % (this.trackLength << 7);
                this.carOffsetX[n2] = this.nextRandom(256) - 128 << 7;
                for (int i = 0; i < 3 && !blocked; ++i) {
                    if (i != n2 && i != 0) {
                        int n12 = this.carPosition[n2] - this.carPosition[i] >> 7;
                        int n13 = this.carOffsetX[n2] - this.carOffsetX[i] >> 7;
                        if (n12 < 0) {
                            n12 = -n12;
                        }
                        if (n13 < 0) {
                            n13 = -n13;
                        }
                        if (n12 < 3 && n13 < 64) {
                            blocked = true;
                        }
                    }
                }
                // Moving past the player changes which side of them the car is on. The flag is set
                // directly so countOvertakes does not count it as an overtake.
                if (!blocked) {
                    if (n11 >= 20) {
                        this.behindPlayer[n2] = true;
                    }
                    if (n11 <= -8) {
                        this.behindPlayer[n2] = false;
                    }
                }
            }
        }
        // Looks for the closest car ahead, or up to one segment behind. 1024 limits it to 8
        // segments.
        for (int j = 0; j < 3; ++j) {
            final int n14 = this.carPosition[j] - this.carPosition[n2];
            if (j != n2 && n14 < nearestGap && n14 >= -128) {
                nearestGap = n14;
                lateralGap = this.carOffsetX[j] - this.carOffsetX[n2];
            }
        }
        // Lateral units run +-128. Past 96 the car always steers back toward the middle. Past 64
        // it does so only when the bend pushes it outward.
        if (n3 < -96) {
            turnPositive = true;
        } else if (n3 > 96) {
            turnNegative = true;
        } else if (n3 < -64 && n9 > 0) {
            turnPositive = true;
        } else if (n3 > 64 && n9 < 0) {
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
        // Steering rate per frame is 1.2 per elapsed ms. When there is no intent, the angle
        // relaxes back toward 0 without crossing it.
        final int n15 = 120 * n / 100;
        if (turnPositive) {
            this.steerAngle[n2] += n15;
        } else if (turnNegative) {
            this.steerAngle[n2] -= n15;
        } else if (this.steerAngle[n2] < 0) {
            this.steerAngle[n2] += n15;
            if (this.steerAngle[n2] > 0) {
                this.steerAngle[n2] = 0;
            }
        } else if (this.steerAngle[n2] > 0) {
            this.steerAngle[n2] -= n15;
            if (this.steerAngle[n2] < 0) {
                this.steerAngle[n2] = 0;
            }
        }
    }

    /**
     * Checks car n2 against every higher-numbered car, so each pair is handled once per frame.
     * Overlap is under 64 lateral units and under one segment (128) along the track. Each car's
     * previous-frame position decides the kind of hit: already one segment apart means a rear-end
     * hit, otherwise already 64 apart sideways means a side hit.
     */
    private void handleCollisions(final int n, final int n2) {
        final int n3 = this.carPosition[n2];
        final int n4 = this.carOffsetX[n2] >> 7;
        for (int i = n2 + 1; i < 3; ++i) {
            if (n2 != i) {
                final int n6 = this.carPosition[i];
                final int n7 = this.carOffsetX[i] >> 7;
                int n9 = n4 - n7;
                int n10 = n3 - n6;
                if (n9 < 0) {
                    n9 = -n9;
                }
                if (n10 < 0) {
                    n10 = -n10;
                }
                if (n9 < 64 && n10 < 128) {
                    int n11 = this.prevOffsetX[n2] - this.prevOffsetX[i] >> 7;
                    int n12 = this.prevPosition[n2] - this.prevPosition[i];
                    if (n11 < 0) {
                        n11 = -n11;
                    }
                    if (n12 < 0) {
                        n12 = -n12;
                    }
                    boolean hitFromBehind;
                    boolean hitAhead;
                    if (n12 < 128) {
                        hitFromBehind = false;
                        hitAhead = false;
                    } else if (this.prevPosition[n2] > this.prevPosition[i]) {
                        hitAhead = true;
                        hitFromBehind = false;
                    } else {
                        hitAhead = false;
                        hitFromBehind = true;
                    }
                    boolean pushLeft;
                    boolean pushRight;
                    if (n11 < 64) {
                        pushLeft = false;
                        pushRight = false;
                    } else if (this.prevOffsetX[n2] < this.prevOffsetX[i]) {
                        pushLeft = true;
                        pushRight = false;
                    } else {
                        pushLeft = false;
                        pushRight = true;
                    }
                    // Only the player takes damage, and only when running into a car ahead.
                    // Example: body 50 gives 17 - 2 = 15, halved to 7 while body is above 0.
                    // Events 13 and 14 halve tire and body damage.
                    if (n2 == 0 && hitFromBehind) {
                        int n17 = this.damageRate - this.bodyLevel / 20;
                        if (this.bodyLevel > 0) {
                            n17 >>= 1;
                        }
                        if (n17 < 1) {
                            n17 = 1;
                        }
                        if (this.eventType == 13) {
                            this.tireLevel -= n17 >> 1;
                        } else {
                            this.tireLevel -= n17;
                        }
                        if (this.eventType == 14) {
                            this.bodyLevel -= n17 >> 1;
                        } else {
                            this.bodyLevel -= n17;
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
                        int n18 = this.carOffsetX[n2] - this.carOffsetX[i];
                        if (n18 < 0) {
                            n18 = -n18;
                        }
                        final int n19 = 8192 - n18;
                        if (pushLeft) {
                            this.carOffsetX[n2] -= n19;
                            this.carOffsetX[i] += n19;
                        } else {
                            this.carOffsetX[n2] += n19;
                            this.carOffsetX[i] -= n19;
                        }
                        final int n22 = this.carSpin[n2];
                        this.carSpin[n2] = this.carSpin[i];
                        this.carSpin[i] = n22;
                        for (int j = 0; j < 2; ++j) {
                            int n23;
                            if (j == 0) {
                                n23 = n2;
                            } else {
                                n23 = i;
                            }
                            // If a push sends a car through a wall (+-16384 = +-128 << 7), both
                            // cars are shifted back together so their gap is kept.
                            if (this.carOffsetX[n23] > 16384) {
                                final int n24 = 16384 - this.carOffsetX[n23];
                                this.carOffsetX[i] += n24;
                                this.carOffsetX[n2] += n24;
                            }
                            if (this.carOffsetX[n23] < -16384) {
                                final int n27 = -16384 - this.carOffsetX[n23];
                                this.carOffsetX[i] += n27;
                                this.carOffsetX[n2] += n27;
                            }
                        }
                    }
                    // A rear-end hit moves the front car on so they are one segment apart. The
                    // front car gets the average of the two speeds and the rear car half of the
                    // front car's.
                    if (hitAhead || hitFromBehind) {
                        int n30 = this.carPosition[n2] - this.carPosition[i];
                        if (n30 < 0) {
                            n30 = -n30;
                        }
                        final int n31 = 128 - n30;
                        if (hitAhead) {
                            this.carPosition[n2] += n31;
                            final int n33 = this.carSpeed[n2];
                            this.carSpeed[n2] = this.carSpeed[i] + n33 >> 1;
                            this.carSpeed[i] = n33 / 2;
                        } else {
                            this.carPosition[i] += n31;
                            final int n35 = this.carSpeed[n2];
                            this.carSpeed[n2] = this.carSpeed[i] / 2;
                            this.carSpeed[i] = this.carSpeed[i] + n35 >> 1;
                        }
                    }
                    // The push can carry a car over the finish line. Only a push by the player
                    // counts the lap for either car, and the player also loses 2 tire points
                    // there.
                    if (this.carPosition[n2] >= this.trackLength << 7) {
                        if (n2 == 0) {
                            this.raceTicks = 0;
                            this.tireLevel -= 2;
                            this.lapNumber[n2]++;
                        }
                        this.carPosition[n2] -= this.trackLength << 7;
                    }
                    if (this.carPosition[i] >= this.trackLength << 7) {
                        if (n2 == 0) {
                            this.raceTicks = 0;
                            this.lapNumber[i]++;
                        }
                        this.carPosition[i] -= this.trackLength << 7;
                    }
                }
            }
        }
    }

    private boolean isOpponent(final int n) {
        return n == 1 || n == 2;
    }

    /**
     * Moves car n2 for n elapsed ms. Order: speed limits, player controls and failure checks,
     * steering clamp, sideways drift from the bend, forward advance and lap wrap, wall clamp, then
     * speed change. For the player only, dust, piles and damage follow.
     */
    private void updateCar(int n, final int n2) {
        final int n3 = (this.carPosition[n2] >> 7) % this.trackLength;
        final int n4 = (n3 - 1 + this.trackLength) % this.trackLength;
        final int n5 = (n3 + 1) % this.trackLength;
        // The part of the current segment still ahead, in 1/128: 128 when just entering it.
        final int n7 = 128 - (this.carPosition[n2] - (n3 << 7));
        int topSpeed;
        if (n2 != 0) {
            // Opponents get 500 more top speed for each place the player is behind first, plus the
            // 20 percent margin the player also has.
            topSpeed = 120 * (this.maxSpeed[n2] + (20 - this.getRacePosition()) * 500) / 100;
        } else {
            topSpeed = 120 * this.maxSpeed[n2] / 100;
        }
        int n9 = 100;
        boolean hitWall = false;
        final int n11 = this.carOffsetX[n2] >> 7;
        int n14 = this.headings[n4] - this.headings[n3];
        int n12 = 700;
        int n13 = 11;
        if (this.rainOn) {
            n13 = 8;
        }
        if (n14 > 23040) {
            n14 -= 46080;
        }
        if (n14 < -23040) {
            n14 += 46080;
        }
        this.prevOffsetX[n2] = this.carOffsetX[n2];
        this.prevPosition[n2] = this.carPosition[n2];
        if (n2 != 0) {
            // Opponents are scaled by (300 + opponentPace) / 400. A pace of 50 gives 87.5 percent
            // of acceleration and top speed.
            n9 = n9 * (300 + this.opponentPace) / 400;
            topSpeed = topSpeed * (300 + this.opponentPace) / 400;
            this.updateSteering(n, n2);
        } else {
            // The race ends for the player after lap 2, or when the engine or tires reach 0. Sound
            // and raceState switch once, guarded by raceState != 2.
            if ((this.lapNumber[n2] > 2 || this.engineLevel >> 10 <= 0 || this.tireLevel <= 0) && this.raceState != 2) {
                SoundManager.stop();
                if (this.lapNumber[n2] < 3 && (this.engineLevel >> 10 <= 0 || this.tireLevel <= 0)) {
                    SoundManager.playLose();
                } else {
                    SoundManager.playWin();
                }
                this.raceState = 2;
                this.startTimer = 0;
            }
            // The player's grip/speed cap comes from tires, gear upgrades and the steering bonus.
            // 17920 = 140 << 7. Tires 50 with no bonuses gives 17920 * 450 / 500 = 16128.
            this.maxSpeed[0] = 17920 * (400 + this.tireLevel + (this.gearUpgrades << 1) + this.steerBonus) / 500;
            // Low-speed boost: 100 when standing, falling to 0 once the car reaches a quarter of
            // top speed. n18 (0..400) then makes steering and spin faster when slow.
            int n17 = 100 - this.carSpeed[n2] * 100 / (topSpeed >> 2);
            if (n17 > 100) {
                n17 = 100;
            }
            if (n17 < 0) {
                n17 = 0;
            }
            final int n18 = n17 << 2;
            // Steering change per frame. Example: n = 40 ms, engine 50, no bonuses, full speed:
            // 120 * 40 * 250 / 400 / 100 = 30.
            final int n19 = 120 * n * (200 + (this.engineLevel >> 10) + (this.gearUpgrades << 1) + this.speedBonus + n18) / 400 / 100;
            if (this.steerLeft && this.carSpeed[n2] > 0) {
                // Steering against the current angle turns twice as fast as steering into it.
                if (this.steerAngle[n2] > 0) {
                    this.steerAngle[n2] -= 2 * n19;
                } else {
                    this.steerAngle[n2] -= n19;
                }
            } else if (this.steerRight && this.carSpeed[n2] > 0) {
                if (this.steerAngle[n2] < 0) {
                    this.steerAngle[n2] += 2 * n19;
                } else {
                    this.steerAngle[n2] += n19;
                }
            } else if (this.steerAngle[n2] < 0) {
                this.steerAngle[n2] += n19;
                if (this.steerAngle[n2] > 0) {
                    this.steerAngle[n2] = 0;
                }
            } else if (this.steerAngle[n2] > 0) {
                this.steerAngle[n2] -= n19;
                if (this.steerAngle[n2] < 0) {
                    this.steerAngle[n2] = 0;
                }
            }
            // Player steering limit and spin rate also grow with engine level. Opponents keep 700
            // and 11 (8 in rain).
            n12 = 700 * (300 + (this.engineLevel >> 10) + this.speedBonus + this.gearUpgrades + n18) / 400 + n18;
            n13 = n13 * (150 + (this.engineLevel >> 10) + this.speedBonus + this.gearUpgrades + n18) / 400;
        }
        if (this.steerAngle[n2] < -n12) {
            this.steerAngle[n2] = -n12;
        }
        if (this.steerAngle[n2] > n12) {
            this.steerAngle[n2] = n12;
        }
        // sideways drift caused by the curve
        int n26 = (this.cosInterpolated((n14 + 46080) % 46080) * (this.carSpeed[n2] >> 7) >> 4) / 3 * n >> 7;
        if (this.isOpponent(n2)) {
            n26 /= 3;
        }
        final int n27 = this.steerAngle[n2] / 2;
        // The steering angle sets a target sideways speed. The actual spin moves toward it at n13
        // per 3 ms, and twice as fast when it has to cross zero.
        this.spinLimit[n2] = (this.cosInterpolated(n27) * (this.carSpeed[n2] >> 7) >> 3) / 3;
        if (this.carSpin[n2] < this.spinLimit[n2]) {
            if (this.carSpin[n2] < 0) {
                this.carSpin[n2] += 2 * n13 * n / 3;
            } else {
                this.carSpin[n2] += n13 * n / 3;
            }
            if (this.carSpin[n2] > this.spinLimit[n2]) {
                this.carSpin[n2] = this.spinLimit[n2];
            }
        }
        if (this.carSpin[n2] > this.spinLimit[n2]) {
            if (this.carSpin[n2] > 0) {
                this.carSpin[n2] -= 2 * n13 * n / 3;
            } else {
                this.carSpin[n2] -= n13 * n / 3;
            }
            if (this.carSpin[n2] < this.spinLimit[n2]) {
                this.carSpin[n2] = this.spinLimit[n2];
            }
        }
        final int n32 = n26 + (this.carSpin[n2] * n >> 7);
        this.carOffsetX[n2] += n32;
        // Forward advance uses the cosine-like component of the steering angle. The angle is
        // divided by 3, and 92160 (two turns) is added so the modulo stays positive.
        final int n35 = ((this.sinInterpolated((-this.steerAngle[n2] / 3 + 92160) % 46080) >> 6) * (this.carSpeed[n2] >> 7) >> 7) / 3 * n >> 7;
        this.carPosition[n2] += n35;
        // Lap counting happens only on forward wrap. Reversing past the line does not uncount a
        // lap.
        if (this.carPosition[n2] >= this.trackLength << 7) {
            if (n2 == 0) {
                this.raceTicks = 0;
                this.lapNumber[n2]++;
            }
            this.carPosition[n2] -= this.trackLength << 7;
        }
        // The wall is at +-16384 (+-128 << 7). Any spin that points into the wall is cancelled.
        if (this.carOffsetX[n2] > 16384) {
            this.carOffsetX[n2] = 16384;
            if (this.carSpin[n2] > 0) {
                this.carSpin[n2] = 0;
            }
            hitWall = true;
        }
        if (this.carOffsetX[n2] < -16384) {
            this.carOffsetX[n2] = -16384;
            if (this.carSpin[n2] < 0) {
                this.carSpin[n2] = 0;
            }
            hitWall = true;
        }
        // Acceleration falls linearly from n9 at standstill to a tenth of n9 at top speed. It is
        // floored at 0 when speed exceeds top.
        int n39 = n9 - 9 * n9 * this.carSpeed[n2] / topSpeed / 10;
        if (n39 < 0) {
            n39 = 0;
        }
        // Against the wall, speed drops to a quarter of top speed and cannot climb above that. The
        // player also burns engine level: speed * ms * 3 / 10000, halved by event 12. Example:
        // speed 12800 for 40 ms costs 153 of 51200 units.
        if (hitWall && this.lapNumber[n2] < 3) {
            if (this.carSpeed[n2] > topSpeed >> 2) {
                this.carSpeed[n2] -= n * 10;
                if (this.carSpeed[n2] < topSpeed >> 2) {
                    this.carSpeed[n2] = topSpeed >> 2;
                }
            } else if (this.brakePressed && n2 == 0 || this.raceState != 1) {
                this.carSpeed[n2] -= n * 10;
            } else if (this.carSpeed[n2] < topSpeed >> 2) {
                this.carSpeed[n2] += n39 * n / 6 >> 1;
                if (this.carSpeed[n2] > topSpeed >> 2) {
                    this.carSpeed[n2] = topSpeed >> 2;
                }
            }
            if (n2 == 0) {
                if (this.eventType == 12) {
                    this.engineLevel -= this.carSpeed[n2] * n * this.engineWearRate / 20000;
                } else {
                    this.engineLevel -= this.carSpeed[n2] * n * this.engineWearRate / 10000;
                }
                this.engineFlash = true;
                if (this.engineLevel < 0) {
                    this.engineLevel = 0;
                }
            }
        } else if (this.brakePressed && n2 == 0 || this.raceState == 2) {
            this.carSpeed[n2] -= n * 10;
            if (this.carSpeed[n2] < 0) {
                this.carSpeed[n2] = 0;
            }
        } else if (this.carSpeed[n2] < topSpeed) {
            this.carSpeed[n2] += n39 * n / 6 >> 1;
            if (this.carSpeed[n2] > topSpeed) {
                this.carSpeed[n2] = topSpeed;
            }
        } else if (this.carSpeed[n2] > topSpeed) {
            this.carSpeed[n2] -= n * 10;
            if (this.carSpeed[n2] < topSpeed) {
                this.carSpeed[n2] = topSpeed;
            }
        }
        // Keeps the dust chance divisors below from dividing by zero on a zero-length frame.
        if (n == 0) {
            n = 1;
        }
        if (n2 == 0) {
            if (this.carSpeed[n2] > 0) {
                boolean spawnDust = false;
                if (this.rainOn) {
                    int n47 = 300 / n;
                    if (n47 < 2) {
                        n47 = 2;
                    }
                    if (this.dustLife[this.dustIndex] == 0 && this.nextRandom(n47) == 0) {
                        spawnDust = true;
                    }
                } else {
                    // Dust is spawned only into a free slot. The chance is one in 600 / n per
                    // frame (300 / n in rain), so it does not depend on frame rate.
                    int n48 = 600 / n;
                    if (n48 < 3) {
                        n48 = 3;
                    }
                    if (this.dustLife[this.dustIndex] == 0 && this.nextRandom(n48) == 0) {
                        spawnDust = true;
                    }
                }
                if (spawnDust) {
                    final int n49 = (270 + this.nextRandom(180)) % 360;
                    final int n50 = this.carImage.getWidth() / 7;
                    final int n51 = this.carImage.getHeight() / 4;
                    this.dustX[this.dustIndex] = n51 * this.cosDeg(n49) >> 8;
                    this.dustY[this.dustIndex] = n51 * this.sinDeg(n49) >> 8;
                    this.dustLife[this.dustIndex] = 1024;
                    this.dustIndex = (this.dustIndex + 1) % 3;
                }
            }
            // check the roadside piles between the last and the current segment
            final int n52 = (n5 + 1) % this.trackLength;
            int n53 = 0;
            for (int n54 = this.nextSegment[n2]; n54 != n52 && n53 < 8; n54 = (n54 + 1) % this.trackLength) {
                final int n55 = this.trackFeatures[n54];
                ++n53;
                if (n55 == 7 || n55 == 8) {
                    int n56;
                    // A left pile sits at lateral -153 and a right pile at +150, both outside the
                    // +-128 road. A hit needs the car within 40 units of it.
                    if (n55 == 7) {
                        n56 = -153;
                    } else {
                        n56 = 150;
                    }
                    final int n57 = n56 - n11;
                    if (n57 > -40 && n57 < 40) {
                        final int n58 = 100 * this.carSpeed[n2] / 120 >> 7;
                        this.sparkX[this.sparkIndex] = this.projectX(n56 << 3, n7 << 3) - this.getPileWidth(0) / 2;
                        this.sparkX[this.sparkIndex] = this.sparkX[this.sparkIndex] << 5;
                        this.sparkY[this.sparkIndex] = this.projectY(n7 << 3) - this.getPileHeight(0);
                        this.sparkY[this.sparkIndex] = this.sparkY[this.sparkIndex] << 5;
                        int n59 = n57 * 2;
                        if (n59 < 0) {
                            n59 -= 20;
                        } else {
                            n59 += 20;
                        }
                        this.sparkVelY[this.sparkIndex] = n58 * this.sinDeg(n59) * 6 >> 6;
                        this.sparkVelX[this.sparkIndex] = n58 * this.cosDeg(n59) * 6 >> 6;
                        this.sparkActive[this.sparkIndex] = true;
                        this.sparkIndex = (this.sparkIndex + 1) % 3;
                        // The pile is removed so it is hit once. The player loses 20 percent of
                        // speed.
                        this.trackFeatures[n54] = 0;
                        this.carSpeed[0] = 8 * this.carSpeed[0] / 10;
                        // Example: body 50 gives 17 - 5 = 12, halved to 6. The floor of 2 is
                        // applied before the halving, so the loss can be 1.
                        int n60 = this.damageRate - this.bodyLevel / 10;
                        if (n60 < 2) {
                            n60 = 2;
                        }
                        if (this.bodyLevel > 0) {
                            n60 >>= 1;
                        }
                        if (this.eventType == 13) {
                            this.tireLevel -= n60 >> 1;
                        } else {
                            this.tireLevel -= n60;
                        }
                        if (this.eventType == 14) {
                            this.bodyLevel -= n60 >> 1;
                        } else {
                            this.bodyLevel -= n60;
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
        // Remembered so the next frame's pile scan starts where this one stopped.
        this.nextSegment[n2] = (n5 + 1) % this.trackLength;
        this.nextTrackIndex[n2] = (n3 + 1) % this.trackLength;
    }

    /**
     * Dust puffs start at 1024 and lose 3 per ms, which is about 341 ms of life.
     */
    private void decayDust(final int n) {
        for (int i = 0; i < 3; ++i) {
            this.dustLife[i] -= n * 3;
            if (this.dustLife[i] < 0) {
                this.dustLife[i] = 0;
            }
        }
    }

    /**
     * Spark fragments fly with their velocity and lose 4 per ms of upward velocity. A fragment is
     * dropped once falling faster than 700, and it still moves on that last frame.
     */
    private void updateSparks(final int n) {
        for (int i = 0; i < 3; ++i) {
            if (this.sparkActive[i]) {
                if (this.sparkVelY[i] < -700) {
                    this.sparkActive[i] = false;
                }
                this.sparkX[i] += (176 * n >> 4) * this.sparkVelX[i] >> 12;
                this.sparkY[i] -= (182 * n >> 4) * this.sparkVelY[i] >> 12;
                this.sparkVelY[i] -= n * 4;
            }
        }
    }

    /**
     * Milliseconds to m:ss:cc. Example: 83456 gives 1:23:45.
     */
    private String formatTime(final int n) {
        final int n2 = n / 60000;
        final int n3 = n - 60000 * n2;
        final int n4 = n3 / 1000;
        final int n5 = (n3 - 1000 * n4) / 10;
        final String s = "" + n2;
        String string;
        if (n4 < 10) {
            string = "0" + n4;
        } else {
            string = "" + n4;
        }
        String string2;
        if (n5 < 10) {
            string2 = "0" + n5;
        } else {
            string2 = "" + n5;
        }
        return s + ":" + string + ":" + string2;
    }

    /**
     * Advances the race clock by n ms. Seconds carry into minutes, and the display stops at 99:59.
     * raceTimeTotal is cleared when a race loads (loadRaceStep 0).
     */
    private void updateTimer(final int n) {
        this.prevMinutes = this.minutes;
        this.prevSeconds = this.seconds;
        this.raceTicks += n;
        this.raceTimeTotal += n;
        this.millisAcc += n;
        final int n2 = this.millisAcc / 1000;
        this.millisAcc -= n2 * 1000;
        this.seconds += n2;
        final int n3 = this.seconds / 60;
        this.seconds -= n3 * 60;
        this.minutes += n3;
        if (this.minutes > 99) {
            this.minutes = 99;
            this.seconds = 59;
        }
    }

    /**
     * Counts overtakes. behindPlayer says whether opponent n was behind the player last frame. When
     * it passes the player, the player loses a place. When the player passes it, the player gains
     * one. Both opponents are sped up or slowed by 2 << 7 per change, so the field follows the
     * player's position. Nothing changes after the player's third lap.
     */
    private void countOvertakes(final int n) {
        if (this.lapNumber[0] < 3) {
            int n2 = this.carPosition[n] - this.carPosition[0] >> 7;
            if (n2 < -this.trackLength / 2) {
                n2 += this.trackLength;
            }
            if (n2 > this.trackLength / 2) {
                n2 -= this.trackLength;
            }
            if (n2 > 0 && this.behindPlayer[n]) {
                if (this.lapNumber[0] < 3) {
                    if (this.racePosition < 20) {
                        this.maxSpeed[1] += 256;
                        this.maxSpeed[2] += 256;
                    }
                    ++this.racePosition;
                }
                this.behindPlayer[n] = false;
            }
            if (n2 < 0 && !this.behindPlayer[n]) {
                if (this.lapNumber[0] < 3) {
                    if (this.racePosition > 1) {
                        this.maxSpeed[1] -= 256;
                        this.maxSpeed[2] -= 256;
                    }
                    --this.racePosition;
                }
                this.behindPlayer[n] = true;
            }
        }
    }

    /**
     * One race frame of n ms. All cars move before collisions are checked, so collisions see final
     * positions.
     */
    private void updateRace(final int n) {
        if (this.crashCooldown > 0) {
            this.crashCooldown -= n;
            if (this.crashCooldown < 0) {
                this.crashCooldown = 0;
            }
        }
        this.updateSparks(n);
        for (int i = 0; i < 3; ++i) {
            this.updateCar(n, i);
            if (this.isOpponent(i)) {
                this.countOvertakes(i);
            }
        }
        for (int j = 0; j < 3; ++j) {
            this.handleCollisions(n, j);
        }
        this.decayDust(n);
        if (this.raceState == 1) {
            this.updateTimer(n);
        }
        // raceState 0 is the countdown and switches to racing after 4 s. startTimer is then reused
        // to time the first "go" second and the end of race.
        if (this.raceState == 0 && this.startTimer > 4000) {
            this.raceState = 1;
            this.startTimer = 0;
        }
        if (this.startTimer < 16000) {
            this.startTimer += n;
        }
        if (this.rainOn) {
            this.updateRain(n);
        }
        // Results open once the player has stopped, at least 5 s after finishing.
        if (this.raceState == 2 && this.startTimer > 5000 && this.carSpeed[0] == 0) {
            this.changeState(4);
        }
    }

    /**
     * Frame update with n elapsed ms. The 10 ms sleep yields to other threads on every tick.
     */
    public synchronized void tick(final int n, final int n2) {
        this.elapsedMod1000 = (this.elapsedMod1000 + n) % 1000;
        this.phaseTicks = (this.phaseTicks + n) % 6000;
        if (this.transitionTimer < 20000) {
            this.transitionTimer += n;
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
                // The requested state takes over only after progress passes 100, so the last
                // loading step always runs.
                if (this.transitionProgress > 100) {
                    this.transitionProgress = 100;
                    this.transitionTimer = 0;
                    this.screenState = this.requestedState;
                }
                break;
            }
            case 2: {
                this.updateRace(n);
                break;
            }
            // Runs once: changeState moves out of state 4 right away. Prizes are paid by finishing
            // place. Event 4 doubles the prize and event 10 takes 10000 from places below 8th,
            // which can make the prize negative.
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
                if (this.eventType == 4) {
                    prize *= 2;
                } else if (this.eventType == 10 && this.getRacePosition() > 8) {
                    prize -= 10000;
                }
                this.money += prize;
                String s = "";
                if (this.lapNumber[0] < 3) {
                    if (this.engineLevel >> 10 <= 0) {
                        s = s + this.getText(93) + " ";
                    }
                    if (this.tireLevel <= 0) {
                        s = s + this.getText(92);
                    }
                } else {
                    s = s + this.getText(51) + " " + this.getRacePosition() + "\n " + this.getText(52) + " " + this.formatTime(this.raceTimeTotal);
                }
                if (prize > 0) {
                    s = s + "\n " + this.getText(53) + " " + prize;
                }
                if (prize < 0) {
                    s = s + "\n " + this.getText(54) + " " + prize;
                }
                this.wrapText(s);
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
     * Draws the sky gradient and the horizon strip at horizonEdge, tiled sideways from
     * horizonOffset. The strip is clipped where a hill crest (horizonY) rises above it.
     */
    public void drawHorizon(final Graphics graphics) {
        final int height = this.horizonImage.getHeight();
        int n = height;
        if (this.horizonEdge > this.horizonY) {
            n -= this.horizonEdge - this.horizonY;
        }
        if (n > 0) {
            graphics.setClip(0, 0, 176, 182);
            graphics.clipRect(0, this.horizonEdge - height, 176, n);
            graphics.drawImage(this.horizonImage, this.horizonOffset - this.horizonImage.getWidth(), this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.horizonImage, this.horizonOffset, this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            for (int i = this.horizonOffset + this.horizonImage.getWidth(); i < 176; i += this.horizonImage.getWidth()) {
                graphics.drawImage(this.horizonImage, i, this.horizonEdge - height, Graphics.TOP | Graphics.LEFT);
            }
        }
        int n2;
        // After the first frame of a lap, the top rows under the lap counter are left unpainted.
        if (!this.firstFrame && this.lastLap == this.lapNumber[0]) {
            n2 = this.fontHeight;
        } else {
            n2 = 0;
        }
        final int n3 = this.horizonEdge - height - this.roadTop;
        int skyRows;
        if (this.horizonY < this.horizonEdge - height) {
            skyRows = this.horizonY - this.roadTop;
        } else {
            skyRows = this.horizonEdge - height - this.roadTop;
        }
        graphics.setClip(0, 0, 176, 182);
        // Sky is painted in 3-pixel bands from the horizon upward. Colours blend with height, and
        // n3 must not be 0.
        for (int j = skyRows; j >= 0; j -= 3) {
            int red;
            int green;
            int blue;
            if (this.trackNumber == 1) {
                red = 22 + 54 * j / n3;
                green = 112 + 45 * j / n3;
                blue = 198 + 31 * j / n3;
            } else if (this.trackNumber != 3 && this.trackNumber != 2) {
                red = 21 + 119 * j / n3;
                green = 131 + 59 * j / n3;
                blue = 233 + 10 * j / n3;
            } else {
                red = 103 + 12 * j / n3;
                green = 133 + 22 * j / n3;
                blue = 193 + 17 * j / n3;
            }
            graphics.setColor(red, green, blue);
            if (j >= n2) {
                graphics.fillRect(0, this.roadTop + j - 2, 176, 3);
            }
        }
        if (this.needsFullRedraw) {
            graphics.fillRect(0, 0, 176, this.roadTop);
            this.needsFullRedraw = false;
        }
    }

    /**
     * Fills a right triangle column by column, narrowing to the right. Used for the arrow on
     * left-hand curve signs. The third and sixth parameters are not read.
     */
    public void fillSlopeLeft(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n5 - n;
        final int n8 = n4 - n2;
        if (n7 > 0) {
            final int slope = 65536 * n8 / n7;
            for (int i = n; i <= n5; ++i) {
                final int n11 = i - n;
                // Slope is in 16.16 fixed point. Each column spans the midline (n2 + n4) / 2 plus
                // or minus half the remaining height.
                final int top = n2 + n4 - ((n7 - n11) * slope >> 16) >> 1;
                graphics.fillRect(i, top, 1, (n2 + n4 + ((n7 - n11) * slope >> 16) >> 1) - top);
            }
        }
    }

    /**
     * Mirror of fillSlopeLeft: the triangle widens to the right.
     */
    public void fillSlopeRight(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n5 - n;
        final int n8 = n4 - n2;
        if (n7 > 0) {
            final int slope = 65536 * n8 / n7;
            for (int i = n; i <= n5; ++i) {
                final int n11 = i - n;
                final int top = n2 + n4 - (n11 * slope >> 16) >> 1;
                graphics.fillRect(i, top, 1, (n2 + n4 + (n11 * slope >> 16) >> 1) - top);
            }
        }
    }

    /**
     * Fills the trapezoid from (n..n3, y n2) to (n5..n7, y n6) in horizontal bands n9 rows tall.
     * The edges are interpolated with a 16.16 reciprocal of the height. A band never exceeds the
     * full height.
     */
    public void fillRoadSegment(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        final int n10 = n6 - n2;
        int n13 = n9;
        if (n13 > n6 - n2) {
            n13 = n6 - n2;
        }
        if (n10 > 0) {
            final int n14 = 65536 / n10;
            for (int i = n2; i < n6; i += n13) {
                final int n15 = i + n13 - n2;
                final int left = ((n10 - n15) * n + n15 * n5) * n14 >> 16;
                graphics.fillRect(left, i, (((n10 - n15) * n3 + n15 * n7) * n14 >> 16) - left, n13);
            }
        }
    }

    /**
     * Saves one projected road row for back-to-front drawing: 11 ints per row, 14 rows fill
     * drawParams (154).
     */
    public void storeSegment(final int row, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11, final int n12) {
        this.drawParams[row * 11] = n2;
        this.drawParams[row * 11 + 1] = n3;
        this.drawParams[row * 11 + 2] = n4;
        this.drawParams[row * 11 + 3] = n5;
        this.drawParams[row * 11 + 4] = n6;
        this.drawParams[row * 11 + 5] = n7;
        this.drawParams[row * 11 + 6] = n8;
        this.drawParams[row * 11 + 7] = n9;
        this.drawParams[row * 11 + 8] = n10;
        this.drawParams[row * 11 + 9] = n11;
        this.drawParams[row * 11 + 10] = n12;
    }

    public void setCurbColor(final Graphics graphics, final int n, final int n2) {
        if (n2 == 0) {
            graphics.setColor(128 + n, 0, 0);
        } else {
            graphics.setColor(191 + n, 191 + n, 191 + n);
        }
    }

    public void drawRoadRow(final Graphics graphics, final int n) {
        this.drawRoadSlice(graphics, this.drawParams[n * 11], this.drawParams[n * 11 + 1], this.drawParams[n * 11 + 2], this.drawParams[n * 11 + 3], this.drawParams[n * 11 + 4], this.drawParams[n * 11 + 5], this.drawParams[n * 11 + 6], this.drawParams[n * 11 + 7], this.drawParams[n * 11 + 8], this.drawParams[n * 11 + 9], this.drawParams[n * 11 + 10]);
    }

    public void setShadeColor(final Graphics graphics, final int n, final int n2) {
        if (n2 == 0) {
            graphics.setColor(9 * n / 10, 9 * n / 10, 9 * n / 10);
        } else {
            graphics.setColor(n, 95 * n / 100, n);
        }
    }

    /**
     * Draws one road slice between its far and near edges, then red/white or plain curbs. Order: n
     * farLeft, n2 farY, n3 farRight, n5 nearLeft, n6 nearY, n7 nearRight, n9 segment, n10 and n11
     * the height lifts.
     */
    public void drawRoadSlice(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11) {
        this.setRaceClip(graphics);
        final int n12 = 182 - this.horizonEdge;
        // Curb width grows with nearness, from 2 px at the horizon to about 176/6 + 2 px at the
        // bottom.
        final int farCurb = 176 * (n2 - this.horizonEdge) / (182 - this.horizonEdge) / 6 + 2;
        final int nearCurb = 176 * (n6 - this.horizonEdge) / (182 - this.horizonEdge) / 6 + 2;
        int shade = 64 * (n6 - this.horizonEdge) / n12;
        final int n17 = n2 - n10;
        final int n19 = n6 - n11;
        if (shade < 0) {
            shade = 0;
        }
        if (shade > 64) {
            shade = 64;
        }
        int n21;
        if (n9 == 0) {
            n21 = shade + 32;
        } else {
            n21 = shade + 48;
        }
        this.setShadeColor(graphics, n21, n9 | 1);
        // The slice is drawn as two half-height rectangles so its width roughly follows the
        // trapezoid without per-row work.
        final int n22 = n19 - n17 >> 1;
        final int n23 = n5 + n >> 1;
        final int n24 = n3 + n7 >> 1;
        final int n25 = (n < n23) ? n : n23;
        final int n26 = (n3 > n24) ? n3 : n24;
        graphics.fillRect(n25, n17, n26 - n25, n22);
        final int n27 = (n5 < n23) ? n5 : n23;
        final int n28 = (n7 > n24) ? n7 : n24;
        graphics.fillRect(n27, n17 + n22, n28 - n27, n19 - n17 - n22);
        final int step = 1;
        // The bend test uses the heading change into this segment: within +-32 (a quarter degree)
        // counts as straight.
        int n30 = this.headings[(n9 + this.trackLength - 1) % this.trackLength] - this.headings[n9];
        if (n30 > 23040) {
            n30 -= 46080;
        } else if (n30 < -23040) {
            n30 = 46080 + n30;
        }
        // curbs are plain on straights and striped in bends
        int stripe;
        if (n30 >= -32 && n30 <= 32) {
            stripe = 1;
        } else {
            stripe = n9 % 2;
        }
        this.setCurbColor(graphics, shade, stripe);
        this.fillRoadSegment(graphics, n - farCurb + 1, n17, n + 1, n17, n5 - nearCurb + 1, n19, n5 + 1, n19, step);
        this.setCurbColor(graphics, shade, stripe);
        this.fillRoadSegment(graphics, n3 - 1, n17, n3 + farCurb - 1, n17, n7 - 1, n19, n7 + nearCurb - 1, n19, step);
    }

    private int getDustWidth(final int n) {
        if (n == 0) {
            return 12;
        }
        if (n == 1) {
            return 12;
        }
        if (n == 2) {
            return 20;
        }
        return 12;
    }

    private int getDustHeight(final int n) {
        if (n == 0) {
            return 10;
        }
        if (n == 1) {
            return 12;
        }
        if (n == 2) {
            return 15;
        }
        return 10;
    }

    private int getDustOffset(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.getDustWidth(i);
        }
        return n2;
    }

    /**
     * Piles are drawn in 5 size frames picked by distance, from sheet indices 2..6.
     */
    private int getPileFrameCount() {
        return 5;
    }

    /**
     * Pile sprite sheet widths. Frames 0 and 1 are the flying fragment, frames 2..6 the roadside
     * sizes. The sheet offset of a frame is the sum of the widths before it.
     */
    private int getPileWidth(final int n) {
        if (n == 0) {
            return 32;
        }
        if (n == 1) {
            return 32;
        }
        if (n == 2) {
            return 26;
        }
        if (n == 3) {
            return 18;
        }
        if (n == 4) {
            return 17;
        }
        if (n == 5) {
            return 14;
        }
        return 10;
    }

    private int getPileHeight(final int n) {
        if (n == 0) {
            return 28;
        }
        if (n == 1) {
            return 28;
        }
        if (n == 2) {
            return 28;
        }
        if (n == 3) {
            return 22;
        }
        if (n == 4) {
            return 18;
        }
        if (n == 5) {
            return 14;
        }
        return 10;
    }

    private int getPileOffset(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.getPileWidth(i);
        }
        return n2;
    }

    private int getCountdownWidth(final int n) {
        if (n == 0) {
            return 29;
        }
        if (n == 1) {
            return 7;
        }
        if (n == 2) {
            return 9;
        }
        return 8;
    }

    private int getCountdownHeight(final int n) {
        if (n == 0) {
            return 15;
        }
        if (n == 1) {
            return 15;
        }
        if (n == 2) {
            return 13;
        }
        return 12;
    }

    private int getCountdownOffset(final int n) {
        int n2 = 0;
        // Only the first three widths are summed, and frame 3 uses the 8 px default.
        for (int i = 0; i < n && i < 3; ++i) {
            n2 += this.getCountdownWidth(i);
        }
        return n2;
    }

    /**
     * Draws frame n3 of the pile sheet at (n, n2) by clipping to the frame and shifting the sheet
     * left by its offset.
     */
    public void drawPileAt(final Graphics graphics, final int n, final int n2, final int n3) {
        final int pileOffset = this.getPileOffset(n3);
        final int pileWidth = this.getPileWidth(n3);
        final int pileHeight = this.getPileHeight(n3);
        if (this.isOnScreen(n, n2, pileWidth, pileHeight)) {
            this.setRaceClip(graphics);
            graphics.clipRect(n, n2, pileWidth, pileHeight);
            graphics.drawImage(this.pileImage, n - pileOffset, n2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawSparkSprites(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            if (this.sparkActive[i]) {
                int n;
                if (this.sparkVelX[i] < 0) {
                    n = 1;
                } else {
                    n = 0;
                }
                // Fragments are stored relative to the road, so the player's current lateral shift
                // is subtracted to keep them fixed on the road.
                this.drawPileAt(graphics, 88 + (this.sparkX[i] >> 5) - this.projectX(this.carOffsetX[0] >> 4, 0), this.sparkY[i] >> 5, n);
            }
        }
    }

    /**
     * Draws the roadside feature n4 of one row between road edges n and n2 at screen row n3,
     * lifted by n5. n10 brightens features from dark at the horizon to full at mid-screen.
     */
    public void drawRoadObject(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = 182 - this.horizonEdge;
        final int n9 = n3 - this.horizonEdge;
        this.setRaceClip(graphics);
        int n10;
        if (n3 - this.horizonEdge < n6 >> 1) {
            n10 = 128 * (n3 - this.horizonEdge) / (n6 >> 1);
        } else {
            n10 = 128;
        }
        if (n4 == 4) {
            final int n11 = 182 / 8 + 3 * 182 * n9 / n6 / 5;
            final int n13 = n2 - n;
            final int n14 = n - n13 / 5;
            final int n15 = n2 + n13 / 5;
            graphics.setColor(64 + n10, 64 + n10, 64 + n10);
            graphics.fillRect(n14 - n11 / 11, n3 - n11 - n5, n11 / 11, n11);
            graphics.fillRect(n14, n3 - n11 - n5 + n11 / 11, (n15 - n14) / 4, n11 / 11);
            this.setRaceClip(graphics);
            graphics.setColor(64 + n10, 64 + n10, 64 + n10);
            graphics.fillRect(n15, n3 - n11 - n5, n11 / 11, n11);
            graphics.fillRect(n15 - (n15 - n14) / 4, n3 - n11 - n5 + n11 / 11, (n15 - n14) / 4, n11 / 11);
        } else if (n4 == 1) {
            final int n18 = n2 - n;
            final int n19 = n - n18 / 5;
            final int n20 = n2 + n18 / 5;
            this.setRaceClip(graphics);
            final int n21 = 182 / 10 + 3 * 182 * n9 / n6 / 5;
            final int n22 = n3 - n21 + n21 / 5;
            graphics.setColor(64 + n10, 64 + n10, 64 + n10);
            graphics.fillRect(n19 - n21 / 8, n3 - n21 - n5, n21 / 8, n21);
            graphics.fillRect(n20, n3 - n21 - n5, n21 / 8, n21);
            graphics.fillRect(n19, n22 - n21 / 10 - n5, n20 - n19, n21 / 10);
        } else if (n4 == 9) {
            // start / finish gate
            final int n23 = n2 - n;
            final int n24 = n - n23 / 5;
            final int n25 = n2 + n23 / 5;
            this.setRaceClip(graphics);
            final int n26 = 182 / 10 + 3 * 182 * n9 / n6 / 5;
            graphics.setColor(159 + (n10 >> 1), 159 + (n10 >> 1), 159 + (n10 >> 1));
            graphics.fillRect(n24 - n26 / 7, n3 - n26 - n5, n26 / 7, n26);
            graphics.fillRect(n25, n3 - n26 - n5, n26 / 7, n26);
            graphics.fillRect(n24, n3 - n26 - n5, n25 - n24, n26 / 9);
            graphics.setColor(191 + (n10 >> 1), 191 + (n10 >> 1), 32 + (n10 >> 2));
            graphics.fillRect(n24 + (n25 - n24) / 6, n3 - n26 - n5 - n26 / 20, 4 * (n25 - n24) / 6, n26 / 6);
        } else if (n4 == 5) {
            // curve warning sign on the left side
            this.setRaceClip(graphics);
            final int n28 = 7 + n9 * 176 / n6 / 10;
            final int n29 = n - 8 * n28 / 10 - n28;
            final int n31 = n3 - 9 * n28 / 10;
            graphics.setColor(127 + n10, 110 + n10, n10 / 2);
            graphics.fillRect(n - n28 * 2, n3 - n28 - n5, n28, n28);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(n - n28 * 2 - 1, n3 - n28 - n5 - 1, n28 + 1, n28 + 1);
            this.fillSlopeLeft(graphics, n29, n31 - n5, n29, n31 + 8 * n28 / 10 - n5, n29 + 8 * n28 / 10, n31 + 8 * n28 / 10 - n5);
        } else if (n4 == 6) {
            // curve warning sign on the right side
            this.setRaceClip(graphics);
            final int n33 = 8 + n9 * 176 / n6 / 10;
            final int n34 = n2 + n33;
            final int n35 = n3 - 9 * n33 / 10;
            graphics.setColor(127 + n10, 127 + n10, n10 / 2);
            graphics.fillRect(n2 + n33, n3 - n33 - n5, n33, n33);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(n2 + n33 - 1, n3 - n33 - n5 - 1, n33 + 1, n33 + 1);
            this.fillSlopeRight(graphics, n34, n35 - n5, n34, n35 + 8 * n33 / 10 - n5, n34 + 8 * n33 / 10, n35 + 8 * n33 / 10 - n5);
        } else if (n4 == 7 || n4 == 8) {
            // Nearer rows pick larger pile frames: distance 0..n6 maps to frames 6 down to 2.
            int n37 = this.getPileFrameCount() * n9 / n6;
            if (n37 >= this.getPileFrameCount()) {
                n37 = this.getPileFrameCount() - 1;
            }
            final int n38 = this.getPileFrameCount() - 1 - n37 + 2;
            final int pileWidth = this.getPileWidth(n38);
            final int pileHeight = this.getPileHeight(n38);
            int n39 = -25;
            if (n4 == 8) {
                n39 = 153;
            }
            // Piles sit at -25/128 (left, 7) or 153/128 (right, 8) of the way across the road,
            // matching the -153 and 150 lateral hit positions in updateCar.
            this.drawPileAt(graphics, (n39 * n2 + (128 - n39) * n >> 7) - pileWidth / 2, n3 - n5 - pileHeight, n38);
        }
    }

    public int getSpriteRows() {
        return 6;
    }

    /**
     * Opponent sprite sheet: 6 sizes from 38 x 24 near to 12 x 7 far.
     */
    public int getSpriteWidth(final int n) {
        if (n == 0) {
            return 38;
        }
        if (n == 1) {
            return 31;
        }
        if (n == 2) {
            return 27;
        }
        if (n == 3) {
            return 19;
        }
        if (n == 4) {
            return 16;
        }
        return 12;
    }

    public int getSpriteHeight(final int n) {
        if (n == 0) {
            return 24;
        }
        if (n == 1) {
            return 18;
        }
        if (n == 2) {
            return 16;
        }
        if (n == 3) {
            return 11;
        }
        if (n == 4) {
            return 9;
        }
        return 7;
    }

    public int getSpriteOffsetSum(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.getSpriteWidth(i);
        }
        return n2;
    }

    public void drawOpponent(final Graphics graphics, final int n) {
        final int spriteWidth = this.getSpriteWidth(this.spriteIndex[n]);
        final int spriteHeight = this.getSpriteHeight(this.spriteIndex[n]);
        final int n2 = this.screenX[n] - (spriteWidth >> 1);
        final int n3 = this.screenY[n] - spriteHeight;
        if (this.isOnScreen(n2, n3, spriteWidth, spriteHeight)) {
            this.setRaceClip(graphics);
            graphics.clipRect(n2, n3, spriteWidth, spriteHeight);
            graphics.drawImage(this.opponentImage, n2 - this.getSpriteOffsetSum(this.spriteIndex[n]), n3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Projects lateral position n at depth n2 to screen x, relative to the player's lane, centred
     * on column 88. At depth 0 the scale factor is 128, so x = 88 + 3 * (n - lane) / 32.
     */
    public int projectX(final int n, final int n2) {
        final int n4 = this.carOffsetX[0] >> 4;
        final int n5 = 13312 - n2;
        return ((96 * (n - n4) >> 5) * (32 + (96 * (n5 / 13 * n5 / 128) >> 6) / 13 / 128) >> 12) + 88;
    }

    /**
     * Vertical lift of height n2 at depth n, using the same depth curve as projectX.
     */
    public int projectScale(final int n, final int n2) {
        final int n4 = 13312 - n;
        return (182 * n2 >> 9) * (32 + (96 * (n4 / 13 * n4 / 128) >> 6) / 13 / 128) >> 10;
    }

    /**
     * Depth 0 maps to the bottom row: 13312 / 13 * 13312 / 128 = 106496, and (n2 * 106496 >> 6) /
     * 13 / 128 = n2, so y = 182. Depth 13312 maps to horizonEdge. In between the curve is
     * quadratic.
     */
    public int projectY(final int n) {
        final int n2 = 182 - this.horizonEdge;
        final int n3 = 13312 - n;
        final int depth = n3 / 13 * n3 / 128;
        return this.horizonEdge + (n2 * depth >> 6) / 13 / 128;
    }

    /**
     * Blends two headings with weights n3 and n4 summing to 128. It first moves one input by a
     * full turn if they are more than half a turn apart, so 359 and 1 degrees blend near 0 instead
     * of 180.
     */
    public int interpolateAngle(int n, int n2, final int n3, final int n4) {
        if (n < 0) {
            n += 46080;
        }
        if (n2 < 0) {
            n2 += 46080;
        }
        if (n < n2 && n2 - n > 23040) {
            n += 46080;
        }
        if (n > n2 && n - n2 > 23040) {
            n2 += 46080;
        }
        return ((n * n3 + n2 * n4 >> 7) + 92160) % 46080;
    }

    /**
     * Walks up to 14 segments ahead of the player. Each row is projected, stored for drawing, and
     * opponent and feature positions are noted. Then the ground below the nearest crest is filled.
     */
    public void drawRoad(final Graphics graphics) {
        int segment = (this.carPosition[0] >> 7) % this.trackLength;
        final int prevSeg = (segment - 1 + this.trackLength) % this.trackLength;
        int nextSeg = (segment + 1) % this.trackLength;
        final int afterNext = (segment + 2) % this.trackLength;
        final int n16 = this.carPosition[0] - (segment << 7);
        final int n17 = 128 - n16;
        int worldX = 0;
        int worldZ = 0;
        final int rows = 14;
        // The player's heading blended across the current segment boundary. Every row's direction
        // is measured relative to it, so the road ahead turns while the car stays centred.
        final int interpolateAngle = this.interpolateAngle(this.headings[prevSeg], this.headings[segment], n17, n16);
        final int n21 = this.headings[segment] - interpolateAngle;
        int dx = this.cosInterpolated(n21) * n17 >> 7 >> 4;
        int dz = this.sinInterpolated(n21) * n17 >> 7 >> 4;
        int dh = n17 * (this.smoothedHeights[nextSeg] - this.smoothedHeights[segment]) >> 7;
        final int halfWidth = 1024;
        int height = 0;
        // Difference in slope just ahead, used to tilt the player car sprite up or down on crests.
        this.crestLift = n17 * this.smoothedHeights[nextSeg] + n16 * this.smoothedHeights[afterNext] >> 7;
        this.crestLift -= n16 * this.smoothedHeights[nextSeg] + n17 * this.smoothedHeights[segment] >> 7;
        this.crestLift = this.projectScale(1024, this.crestLift) >> 1;
        for (int k = 1; k < 3; ++k) {
            this.spriteVisible[k] = false;
        }
        // The horizon scrolls by 1/4 of its width per 90 degrees of heading and slightly with the
        // lane. It is wrapped into 0..width.
        this.horizonOffset = 176 - (this.carOffsetX[0] >> 11) - (interpolateAngle + 184320) % 46080 * this.horizonImage.getWidth() / 11520;
        this.horizonOffset = (this.horizonOffset + 2 * this.horizonImage.getWidth()) % this.horizonImage.getWidth();
        // Stops early if the road turns back toward the camera (dz < 0). In that case lastRow
        // limits what drawFrame draws.
        for (int row = 0; row < rows && dz >= 0; ++row) {
            final int nearScale = this.projectScale(worldZ, height);
            final int nearLeft = this.projectX(worldX - halfWidth, worldZ);
            final int nearY = this.projectY(worldZ);
            final int nearRight = this.projectX(worldX + halfWidth, worldZ);
            final int n28 = this.headings[segment] - interpolateAngle;
            // The first and last rows are partial segments, n17 and n16 of 128, so the row edges
            // stay aligned with whole segments as the car moves.
            if (row == rows - 1) {
                dx = this.cosInterpolated(n28) * n16 >> 7 >> 4;
                dz = this.sinInterpolated(n28) * n16 >> 7 >> 4;
                dh = (this.smoothedHeights[nextSeg] - this.smoothedHeights[segment]) * n16 >> 7;
            } else if (row > 0) {
                dx = this.cosInterpolated(n28) >> 4;
                dz = this.sinInterpolated(n28) >> 4;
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
                int n32 = this.carPosition[k] - (segment << 7);
                if (row == 0) {
                    n32 -= n16;
                }
                if (n32 >= 0 && n32 < 128) {
                    final int n33 = farLeft * (128 - (this.carOffsetX[k] >> 7)) + farRight * (128 + (this.carOffsetX[k] >> 7)) >> 8;
                    final int n34 = nearLeft * (128 - (this.carOffsetX[k] >> 7)) + nearRight * (128 + (this.carOffsetX[k] >> 7)) >> 8;
                    final int n35 = (row << 7) - n16;
                    // hysteresis keeps the sprite size from flickering
                    if (n35 > this.lastDistance[k] + 200 || n35 < this.lastDistance[k] - 200) {
                        this.spriteIndex[k] = this.getSpriteRows() * n35 / 1536;
                        this.lastDistance[k] = n35;
                    }
                    if (this.spriteIndex[k] >= this.getSpriteRows()) {
                        this.spriteIndex[k] = this.getSpriteRows() - 1;
                    }
                    this.spriteVisible[k] = true;
                    this.screenX[k] = n33 * n32 + n34 * (128 - n32) >> 7;
                    final int n36 = (farScale * n32 + nearScale * (128 - n32) >> 7) + (this.projectScale((row << 7) + n17 << 3, 0) >> 1);
                    this.screenY[k] = (farY * n32 + nearY * (128 - n32) >> 7) - n36;
                    this.spriteDepth[k] = row;
                }
            }
            if (row > 0 && row < 14) {
                this.sampleLeftX[row] = nearLeft;
                this.sampleRightX[row] = nearRight;
                this.sampleY[row] = nearY;
                this.sampleScale[row] = nearScale;
                this.sampleFeature[row] = this.trackFeatures[segment];
            }
            segment = (segment + 1) % this.trackLength;
            nextSeg = (nextSeg + 1) % this.trackLength;
            // horizonY tracks the highest projected road point. Ground and sky are filled to it,
            // not to the flat horizon.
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
        if (this.horizonY > this.horizonEdge) {
            graphics.fillRect(0, this.horizonEdge, 176, 182 - this.horizonEdge);
        } else {
            graphics.fillRect(0, this.horizonY, 176, 182 - this.horizonY);
        }
    }

    /**
     * Draws the 16 rain streaks as short diagonal lines. Faster streaks are brighter and longer.
     */
    public void drawRain(final Graphics graphics) {
        this.setRaceClip(graphics);
        for (int i = 0; i < 16; ++i) {
            final int n = ((this.rainX[i] >> 7) + 176) % 176;
            final int n2 = this.rainY[i] >> 7;
            final int n3 = this.rainSpeed[i];
            graphics.setColor(n3 * 48, n3 * 48, n3 * 48);
            graphics.drawLine(n, n2, n - (176 * n3 >> 7), n2 + (182 * n3 >> 7));
        }
    }

    /**
     * Draws the live dust puffs around the car. Puffs older than half their life use the second
     * frame, and track 3 uses the other pair of frames.
     */
    public void drawDust(final Graphics graphics, final int n, final int n2, final int n3) {
        final int n4 = this.carImage.getWidth() / 7;
        for (int i = 0; i < 3; ++i) {
            if (this.dustLife[i] > 0) {
                int n5;
                if (this.dustLife[i] > 512) {
                    n5 = 0;
                } else {
                    n5 = 1;
                }
                if (this.trackNumber == 3) {
                    n5 += 2;
                }
                final int dustWidth = this.getDustWidth(n5);
                final int dustHeight = this.getDustHeight(n5);
                final int dustOffset = this.getDustOffset(n5);
                final int n6 = n - dustWidth / 2 + (n3 + this.dustX[i]);
                final int n7 = n2 - dustHeight / 2 - this.dustY[i];
                this.setRaceClip(graphics);
                graphics.clipRect(n6, n7, dustWidth, dustHeight);
                graphics.drawImage(this.dustImage, n6 - dustOffset, n7, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Picks one of 7 car frames from the steering angle in 150-wide bands and lifts the car by the
     * crest tilt.
     */
    public void drawPlayerCar(final Graphics graphics) {
        final int height = this.carImage.getHeight();
        final int n = this.carImage.getWidth() / 7;
        final int n2 = (176 - n) / 2;
        final int n3 = 182 - 7 * height / 10 - this.crestLift;
        int n4;
        if (this.steerAngle[0] < -450) {
            n4 = 0;
        } else if (this.steerAngle[0] < -300) {
            n4 = 1;
        } else if (this.steerAngle[0] < -150) {
            n4 = 2;
        } else if (this.steerAngle[0] < 150) {
            n4 = 3;
        } else if (this.steerAngle[0] < 300) {
            n4 = 4;
        } else if (this.steerAngle[0] < 450) {
            n4 = 5;
        } else {
            n4 = 6;
        }
        this.setRaceClip(graphics);
        graphics.clipRect(n2, n3, n, height);
        graphics.drawImage(this.carImage, n2 - n * n4, n3, Graphics.TOP | Graphics.LEFT);
        // Dust is offset sideways against the steering frame so it trails the turned car.
        this.drawDust(graphics, n2 + n / 2, 182, n * (2 - n4) / 8);
    }

    /**
     * Redraws the speed bar only when it moved more than 2 px, reached either end, or on the first
     * frame.
     */
    public void drawHud(final Graphics graphics) {
        final int n = this.speedBarImage.getWidth() / 2;
        final int height = this.speedBarImage.getHeight();
        // Example: speed equal to maxSpeed fills (n + 2) * 100 / 120 px, clamped to the bar width.
        int n3 = 100 * this.carSpeed[0] * (n + 2) / this.maxSpeed[0] / 120;
        final int n4 = (-n + 176) / 2;
        final int n5 = 6;
        if (n3 > n) {
            n3 = n;
        }
        int n6 = n3 - this.speedBarPrev;
        if (n6 < 0) {
            n6 = -n6;
        }
        // Part icons blink: a flagged part draws black for one frame and sets statusRedraw, so the
        // next HUD pass draws the real colours again.
        if (this.firstFrame || n6 > 2 || (n3 == n && this.speedBarPrev < n3) || (n3 == 0 && this.speedBarPrev > n3)) {
            graphics.setClip(n4, n5, n3, height);
            graphics.drawImage(this.speedBarImage, n4 - n, n5, 0);
            graphics.setClip(n4 + n3, n5, n - n3, height);
            graphics.drawImage(this.speedBarImage, n4, n5, 0);
            this.speedBarPrev = n3;
        }
        if (this.statusRedraw || this.bodyFlash || this.engineFlash || this.tireFlash) {
            graphics.setClip(0, 0, 176, 182);
            final int n7 = 176 - this.statusBarImage.getWidth() + 4;
            final int n8 = 1;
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
                final int n9 = this.engineLevel >> 10;
                // Colour runs red at 0, yellow at 50, green at 100 percent.
                if (n9 <= 50) {
                    red = 255;
                    green = 255 * n9 / 50;
                } else {
                    red = 255 - 255 * (n9 - 50) / 50;
                    green = 255;
                }
            }
            graphics.setColor(red, green, 0);
            graphics.fillRect(n7 + 3, n8 + 5, 12, 4);
            graphics.fillRect(n7, n8 + 24, 17, 5);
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
            graphics.fillRect(n7 + 3, n8, 10, 4);
            graphics.fillRect(n7 + 6, n8 + 4, 5, 11);
            graphics.fillRect(n7 + 4, n8 + 15, 9, 8);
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
            graphics.fillRect(n7 + 6, n8 + 22, 5, 7);
            graphics.drawImage(this.statusBarImage, n7, n8, 0);
        }
    }

    public void drawOverlays(final Graphics graphics) {
        this.drawCountdown(graphics);
    }

    /**
     * The countdown shows 3, 2, 1 during the last three seconds of state 0, then frame 0 for the
     * first second of racing. Each digit rises as its second passes.
     */
    public void drawCountdown(final Graphics graphics) {
        if ((this.raceState == 0 && this.startTimer >= 1000) || (this.raceState == 1 && this.startTimer < 1000)) {
            int n = 0;
            if (this.startTimer >= 1000 && this.startTimer < 2000) {
                n = 3;
            } else if (this.startTimer >= 2000 && this.startTimer < 3000) {
                n = 2;
            } else if (this.startTimer >= 3000 && this.startTimer < 4000) {
                n = 1;
            }
            final int countdownWidth = this.getCountdownWidth(n);
            int n2 = 182 * (this.startTimer % 1000) / 1000 / 16;
            n2 -= 5;
            final int countdownHeight = this.getCountdownHeight(n);
            final int countdownOffset = this.getCountdownOffset(n);
            final int n3 = 176 - countdownWidth >> 1;
            final int n4 = (182 - countdownHeight >> 1) - n2;
            this.setRaceClip(graphics);
            graphics.clipRect(n3, n4, countdownWidth, countdownHeight);
            graphics.drawImage(this.countdownImage, n3 - countdownOffset, n4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Redraws the position box and lap box only when they change. The lap shown is capped at 3/3.
     */
    public void drawLapCounter(final Graphics graphics) {
        final int racePosition = this.getRacePosition();
        final int n = 2;
        final int n2 = 2;
        final int n3 = this.font.stringWidth("3/3") + 4;
        final int n4 = this.fontHeight + 4;
        if (this.firstFrame || this.lastPosition != racePosition) {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, 176, 182);
            final String string = "" + racePosition;
            graphics.setColor(16632323);
            graphics.fillRect(n, n2, n3, n4);
            graphics.setColor(0);
            graphics.drawRect(n, n2, n3, n4);
            graphics.drawString(string, n + 1 + (n3 - this.font.stringWidth(string)) / 2, n2 + 3, 0);
        }
        if (this.firstFrame || this.lastLap != this.lapNumber[0]) {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, 176, 182);
            final int n5 = n2 + n4;
            int n6 = 1 + this.lapNumber[0];
            if (n6 > 3) {
                n6 = 3;
            }
            final String string2 = n6 + "/3";
            graphics.setColor(0);
            graphics.fillRect(n + 1, n5, n3 - 1, n4);
            graphics.setColor(16777215);
            graphics.drawString(string2, n + 1 + (n3 - this.font.stringWidth(string2)) / 2, n5 + 3, 0);
        }
        this.drawHud(graphics);
        this.firstFrame = false;
    }

    /**
     * Paints back to front: road rows from far to near, each with its roadside feature and any
     * opponent in it, then fragments, the player car, rain, countdown and HUD.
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
     * Position is clamped to 1..20. A car that has failed before finishing is always last.
     */
    public int getRacePosition() {
        int n = this.racePosition;
        if (n < 1) {
            n = 1;
        }
        if (n > 20 || (this.lapNumber[0] < 3 && (this.engineLevel >> 10 <= 0 || this.tireLevel <= 0))) {
            n = 20;
        }
        return n;
    }

    /**
     * The loading screen. Ten boxes light up as transitionProgress passes each 10.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int n = width / 10 - 2;
        for (int i = 0; i < 10; ++i) {
            int n2;
            if (this.transitionProgress >= i * 10) {
                n2 = 16711680;
            } else {
                n2 = 8716288;
            }
            graphics.setColor(n2);
            graphics.fillRect(width * i / 10, height - n - 5, n, n);
            graphics.setColor(16711680);
            graphics.drawRect(width * i / 10, height - n - 5, n, n);
        }
        if (this.requestedState == 1 || this.screenState == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, height / 2 - 2 * this.fontHeight, width, this.fontHeight * 4 + 4);
            String s;
            if (this.screenState == 0) {
                s = this.getText(85);
            } else {
                s = this.getText(24);
            }
            graphics.setColor(16711680);
            this.drawCenteredText(s, 3, height - n - 10 - this.font.getHeight(), 170, graphics);
            graphics.setColor(16777215);
            String string = this.getText(88) + " " + (2003 + this.seasonNumber);
            this.drawCenteredText(string, 3, height / 2 - 2 - this.font.getHeight(), 170, graphics);
            switch (this.trackNumber) {
                case 1: {
                    string = this.getText(44);
                    break;
                }
                case 2: {
                    string = this.getText(46);
                    break;
                }
                case 3: {
                    string = this.getText(47);
                    break;
                }
                case 4: {
                    string = this.getText(45);
                    break;
                }
                default:
                    break;
            }
            this.drawCenteredText(string, 3, height / 2 + 2, 170, graphics);
        }
    }

    /**
     * Centres text in a box n3 wide. Wider text slides back and forth over a range of its overflow
     * plus 20 px, driven by the clock.
     */
    public void drawCenteredText(final String s, final int n, final int n2, final int n3, final Graphics graphics) {
        final int stringWidth = this.font.stringWidth(s);
        graphics.setClip(n, n2, n3, this.fontHeight);
        if (stringWidth < n3) {
            graphics.drawString(s, n + (n3 - stringWidth) / 2, n2, 0);
        } else {
            // text wider than the box scrolls back and forth
            int n4 = ((int) System.currentTimeMillis() * this.charWidth >>> 8) / 3 % (stringWidth - n3 + 20 << 1);
            if (n4 > stringWidth - n3 + 20) {
                n4 = (stringWidth - n3 + 20) * 2 - n4;
            }
            graphics.drawString(s, n + 10 - n4, n2, 0);
        }
    }

    public void drawThreeLineMenu(final Graphics graphics, final String s, final String s2, final String s3) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        graphics.drawImage(this.images[11], 0, 3, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 151, 176, 30);
        graphics.setColor(13369344);
        graphics.fillRect(0, 121, 176, 30);
        graphics.setColor(16776960);
        this.drawCenteredText(s, 35, (30 - this.font.getHeight()) / 2 + 3, 123, graphics);
        graphics.setColor(16777215);
        this.drawCenteredText(s2, 5, 121 + (30 - this.font.getHeight()) / 2 + 3, 166, graphics);
        graphics.setColor(16777215);
        this.drawCenteredText(s3, 5, 151 + (30 - this.font.getHeight()) / 2 + 3, 166, graphics);
        graphics.setClip(0, 0, 176, 182);
    }

    /**
     * Draws a triangular arrow of n4 lines stepping by n3. The inner colour goes from dark toward
     * yellow in steps of 0x111100.
     */
    public static void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        int n5 = 16776960 - 1118464 * (n4 - 1);
        for (int i = 0; i < n4; ++i) {
            graphics.setColor(0);
            final int n6 = i * n3;
            if (b) {
                graphics.drawLine(n + n6, n2 - i, n + n6, n2 + i);
            } else {
                graphics.drawLine(n - i, n2 + n6, n + i, n2 + n6);
            }
            if (i != 0 && i != n4 - 1) {
                graphics.setColor(n5);
                if (b) {
                    graphics.drawLine(n + n6, n2 + 1 - i, n + n6, n2 - 1 + i);
                } else {
                    graphics.drawLine(n + 1 - i, n2 + n6, n - 1 + i, n2 + n6);
                }
            }
            n5 += 1118464;
        }
    }

    /**
     * Shared dialog: header bar style n (0 or 1), picture images[n2], and the wrapped text page.
     * images must already be loaded.
     */
    public void drawDialog(final Graphics graphics, final String s, final int n, final int n2) {
        graphics.setFont(this.font);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 176, 182);
        int n3 = 0;
        int n4 = 0;
        switch (n) {
            case 0: {
                graphics.drawImage(this.images[11], 0, 3, 0);
                graphics.setColor(16776960);
                n3 = 35;
                n4 = 123;
                break;
            }
            case 1: {
                graphics.drawImage(this.images[12], 0, 3, 0);
                graphics.setColor(0);
                n3 = 17;
                n4 = 140;
                break;
            }
            default:
                break;
        }
        this.drawCenteredText(s, n3, (30 - this.font.getHeight()) / 2 + 3, n4, graphics);
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(5395026);
        int n5 = 36;
        for (int i = 0; i < 5; ++i) {
            graphics.fillRect(0, n5 + 3, 176, 7);
            n5 += 10;
        }
        try {
            graphics.drawImage(this.images[n2], 88, 30 + (151 - n5) / 2, Graphics.HCENTER | Graphics.VCENTER);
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
        // The arrow is drawn 2 px smaller than arrowSize and restored after, so text spacing keeps
        // the full value.
        this.arrowSize -= 2;
        if (this.scrollOffset > 0) {
            drawArrow(graphics, 88, textTop, 1, this.arrowSize, false);
        }
        // A down arrow appears while more pages remain. The last page shows a close box instead.
        if (this.visibleLines + this.scrollOffset < this.lineCount) {
            drawArrow(graphics, 88, 179, -1, this.arrowSize, false);
        } else {
            // close box shown on the last page
            final int n6 = 176 - this.arrowSize >> 1;
            final int n7 = 182 - this.arrowSize - 3;
            graphics.setColor(16711680);
            graphics.fillRect(n6, n7, this.arrowSize, this.arrowSize);
            graphics.setColor(16777215);
            graphics.drawLine(n6 + 2, n7 + 2, n6 + this.arrowSize - 2, n7 + this.arrowSize - 2);
            graphics.drawLine(n6 + 2, n7 + this.arrowSize - 2, n6 + this.arrowSize - 2, n7 + 2);
            graphics.setColor(0);
            graphics.drawRect(n6, n7, this.arrowSize, this.arrowSize);
        }
        graphics.setColor(16777215);
        this.arrowSize += 2;
        for (int n8 = 0; n8 < this.visibleLines; ++n8) {
            final String substring = this.textContent.substring(this.lineRanges[n8 + this.scrollOffset][0], this.lineRanges[n8 + this.scrollOffset][1]);
            if (this.textCentered) {
                graphics.drawString(substring, this.textX + (this.textWidth - this.font.stringWidth(substring)) / 2, textTop + this.arrowSize, 0);
            } else {
                graphics.drawString(substring, this.textX, textTop + this.arrowSize, 0);
            }
            textTop += this.font.getHeight();
        }
    }

    public void scrollTextUp() {
        this.scrollOffset -= this.visibleLines;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Returns false on the last page. Callers use that to leave the dialog.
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
            this.textAreaHeight = 182 - this.textTop - this.arrowSize * 2;
            this.visibleLines = this.textAreaHeight / this.fontHeight;
            this.scrollOffset = 0;
            this.lineCount = 0;
            this.textCentered = true;
            int n2 = 0;
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            boolean restart = false;
            // When the first word alone is too wide, the first pass only measures, and wrapping
            // restarts from the beginning.
            if (this.font.stringWidth(textContent.substring(0, textContent.indexOf(' ', 0))) >= this.textWidth) {
                restart = true;
            }
            while (n3 < textContent.length()) {
                int n7 = 1;
                boolean brokenWord = false;
                while (n2 != textContent.length()) {
                    if (this.font.stringWidth(textContent.substring(n3, n4)) >= this.textWidth) {
                        if (n7 == 1) {
                            // a single word longer than the line is cut
                            for (; this.font.stringWidth(textContent.substring(n3, n4)) >= this.textWidth - this.font.stringWidth("w"); --n4) {}
                            n2 = n4 + 1;
                            n4 = textContent.indexOf(' ', n2);
                            final int nextIndex2 = textContent.indexOf('\n', n2);
                            if (n4 == -1) {
                                n4 = textContent.length();
                            }
                            if (nextIndex2 > 0 && nextIndex2 < n4) {
                                n4 = nextIndex2;
                                n5 = 1;
                            }
                            this.textCentered = false;
                            brokenWord = true;
                        }
                        break;
                    }
                    ++n7;
                    n2 = n4;
                    n4 = textContent.indexOf(' ', n2 + 1);
                    final int nextIndex = textContent.indexOf('\n', n2 + 1);
                    if (n4 == -1) {
                        n4 = textContent.length();
                    }
                    if (nextIndex > 0 && nextIndex <= n4) {
                        n4 = nextIndex;
                    }
                    if (n4 == nextIndex) {
                        if (n5 != 1) {
                            n5 = 1;
                            continue;
                        }
                    } else {
                        if (n5 != 1) {
                            continue;
                        }
                        n5 = 0;
                    }
                    break;
                }
                if (restart) {
                    n3 = 0;
                    restart = false;
                } else {
                    if (brokenWord) {
                        this.lineRanges[this.lineCount][0] = n3;
                        this.lineRanges[this.lineCount][1] = n2 + 1;
                    } else {
                        this.lineRanges[this.lineCount][0] = n3;
                        this.lineRanges[this.lineCount][1] = n2;
                    }
                    ++this.lineCount;
                    n3 = n2 + 1;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Loads menu art in four stages keyed on progress 20, 40, 60 and 80, so the loading bar moves
     * between them. images[12], built last, means everything is ready.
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
                    final Graphics graphics = this.images[11].getGraphics();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 44, 30);
                    for (int i = 0; i < 88; ++i) {
                        graphics.setColor(204 * i * 2 / 176 << 16);
                        graphics.drawLine(44 + i, 0, 44 + i, 30);
                    }
                    graphics.setColor(13369344);
                    graphics.fillRect(132, 0, 44, 30);
                    graphics.drawImage(Image.createImage("/mflogo.png"), 17, 15, Graphics.HCENTER | Graphics.VCENTER);
                    this.images[12] = Image.createImage(176, 30);
                    final Graphics graphics2 = this.images[12].getGraphics();
                    for (int j = 0; j < 44; ++j) {
                        graphics2.setColor(253 * j * 4 / 176, 202 * j * 4 / 176, 0);
                        graphics2.drawLine(j, 0, j, 30);
                        graphics2.drawLine(175 - j, 0, 175 - j, 30);
                    }
                    graphics2.setColor(16632320);
                    graphics2.fillRect(44, 0, 88, 30);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    public synchronized void drawScreen(final Graphics graphics) {
        // pulsing highlight color for the selected item
        int n = (int) System.currentTimeMillis() >> 5 & 0x1f;
        if (n > 15) {
            n = 31 - n;
        }
        final int n2 = 16711680 + 4352 * n;
        final int n3 = 2;
        switch (this.screenState) {
            case 0: {
                this.drawLoadingScreen(graphics);
                break;
            }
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
                    if (this.menuCursor == 0) {
                        this.headerText = this.getText(22);
                    } else {
                        this.headerText = this.getText(23);
                    }
                    this.drawThreeLineMenu(graphics, this.getText(1), this.headerText, this.getText(24));
                    this.redrawNeeded = false;
                    final int n5 = this.images[0].getWidth();
                    final int n6 = this.images[0].getHeight();
                    final int n7 = 36 + (85 - n6) / 2;
                    final int n8 = (88 - n5) / 2;
                    int n9;
                    if (this.menuCursor == 0) {
                        n9 = n2;
                    } else {
                        n9 = 0;
                    }
                    graphics.setColor(n9);
                    graphics.fillRect(n8 - n3, n7 - n3, n5 + n3 * 2, n6 + n3 * 2);
                    graphics.drawImage(this.images[0], n8, n7, 0);
                    int n10;
                    if (this.menuCursor == 1) {
                        n10 = n2;
                    } else {
                        n10 = 0;
                    }
                    graphics.setColor(n10);
                    graphics.fillRect(n8 - n3 + 88, n7 - n3, n5 + n3 * 2, n6 + n3 * 2);
                    graphics.drawImage(this.images[1], 88 + n8, n7, 0);
                } catch (Exception ex) {}
                break;
            }
            case 101: {
                this.drawUpgradeScreen(graphics, n2);
                break;
            }
            case 102: {
                this.drawEventScreen(graphics, n2);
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
                int n4;
                if (this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                    n4 = 65;
                } else {
                    n4 = 64;
                }
                this.drawDialog(graphics, this.getText(n4), 1, 6);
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
     * Upgrade screen: five boxes with a bar each. The dim bar shows the level after pending
     * purchases and the bright bar the current level.
     */
    public void drawUpgradeScreen(final Graphics graphics, final int n) {
        final int n2 = 2;
        try {
            String text = " ";
            String text2 = " ";
            switch (this.menuCursor) {
                case 0: {
                    text = this.getText(26) + " (" + (this.tireLevel + this.tireAdjust) + "%)";
                    text2 = this.getText(68);
                    break;
                }
                case 1: {
                    text = this.getText(25) + " (" + ((this.engineLevel >> 10) + this.engineAdjust) + "%)";
                    text2 = this.getText(69);
                    break;
                }
                case 2: {
                    text = this.getText(27) + " (" + (this.bodyLevel + this.bodyAdjust) + "%)";
                    text2 = this.getText(70);
                    break;
                }
                case 3: {
                    // The hidden research slot shows blank texts.
                    if (this.seasonNumber == 3 && this.gearUpgrades >= 20 * (this.seasonNumber - 1)) {
                        break;
                    }
                    text = this.getText(28) + " (" + (this.researchLevel + this.researchAdjust) + "%)";
                    text2 = this.getText(71);
                    break;
                }
                case 4: {
                    text = this.getText(21);
                    if (this.tireLevel + this.tireAdjust <= 0) {
                        text2 = this.getText(95);
                    } else if ((this.engineLevel >> 10) + this.engineAdjust <= 0) {
                        text2 = this.getText(94);
                    } else {
                        text2 = this.getText(91);
                    }
                    break;
                }
                default:
                    break;
            }
            this.drawThreeLineMenu(graphics, text, text2, this.getText(29) + ": " + this.money);
            final int n3 = this.images[10].getWidth();
            final int n4 = this.images[10].getHeight();
            final int n5 = 36 + (85 - n4) / 2 - 5;
            final int n6 = (35 - n3) / 2;
            final int n7 = n4 + 10;
            int n8;
            if (this.menuCursor == 0) {
                n8 = n;
            } else {
                n8 = 0;
            }
            graphics.setColor(n8);
            graphics.fillRect(n6 - n2, n5 - n2, n3 + n2 * 2, n7 + n2 * 2);
            graphics.drawImage(this.images[10], n6, n5, 0);
            graphics.setColor(0);
            graphics.fillRect(n6, n5 + n7 - 8, n3, 8);
            final int n9 = this.tireLevel + this.tireAdjust;
            int n10;
            int n11;
            if (n9 <= 50) {
                n10 = 255;
                n11 = 255 * n9 / 50;
            } else {
                n10 = 255 - 255 * (n9 - 50) / 50;
                n11 = 255;
            }
            graphics.setColor(n10 * 2 / 3, n11 * 2 / 3, 0);
            graphics.fillRect(n6, n5 + n7 - 8, n3 * n9 / 100, 8);
            graphics.setColor(n10, n11, 0);
            graphics.fillRect(n6, n5 + n7 - 8, n3 * this.tireLevel / 100, 8);
            final int n12 = n6 + 35;
            int n13;
            if (this.menuCursor == 1) {
                n13 = n;
            } else {
                n13 = 0;
            }
            graphics.setColor(n13);
            graphics.fillRect(n12 - n2, n5 - n2, n3 + n2 * 2, n7 + n2 * 2);
            graphics.drawImage(this.images[4], n12, n5, 0);
            graphics.setColor(0);
            graphics.fillRect(n12, n5 + n7 - 8, n3, 8);
            final int n14 = (this.engineLevel >> 10) + this.engineAdjust;
            int n15;
            int n16;
            if (n14 <= 50) {
                n15 = 255;
                n16 = 255 * n14 / 50;
            } else {
                n15 = 255 - 255 * (n14 - 50) / 50;
                n16 = 255;
            }
            graphics.setColor(n15 * 2 / 3, n16 * 2 / 3, 0);
            graphics.fillRect(n12, n5 + n7 - 8, n3 * n14 / 100, 8);
            graphics.setColor(n15, n16, 0);
            graphics.fillRect(n12, n5 + n7 - 8, n3 * (this.engineLevel >> 10) / 100, 8);
            final int n17 = n12 + 35;
            int n18;
            if (this.menuCursor == 2) {
                n18 = n;
            } else {
                n18 = 0;
            }
            graphics.setColor(n18);
            graphics.fillRect(n17 - n2, n5 - n2, n3 + n2 * 2, n7 + n2 * 2);
            graphics.drawImage(this.images[5], n17, n5, 0);
            graphics.setColor(0);
            graphics.fillRect(n17, n5 + n7 - 8, n3, 8);
            final int n19 = this.bodyLevel + this.bodyAdjust;
            int n20;
            int n21;
            if (n19 <= 50) {
                n20 = 255;
                n21 = 255 * n19 / 50;
            } else {
                n20 = 255 - 255 * (n19 - 50) / 50;
                n21 = 255;
            }
            graphics.setColor(n20 * 2 / 3, n21 * 2 / 3, 0);
            graphics.fillRect(n17, n5 + n7 - 8, n3 * n19 / 100, 8);
            graphics.setColor(n20, n21, 0);
            graphics.fillRect(n17, n5 + n7 - 8, n3 * this.bodyLevel / 100, 8);
            final int n22 = n17 + 35;
            int n23;
            if (this.menuCursor == 3) {
                n23 = n;
            } else {
                n23 = 0;
            }
            graphics.setColor(n23);
            graphics.fillRect(n22 - n2, n5 - n2, n3 + n2 * 2, n7 + n2 * 2);
            if (this.seasonNumber != 3 || this.gearUpgrades < 20 * (this.seasonNumber - 1)) {
                graphics.drawImage(this.images[7], n22, n5, 0);
                graphics.setColor(0);
                graphics.fillRect(n22, n5 + n7 - 8, n3, 8);
                final int n24 = this.researchLevel + this.researchAdjust;
                int n25;
                int n26;
                if (n24 <= 50) {
                    n25 = 255;
                    n26 = 255 * n24 / 50;
                } else {
                    n25 = 255 - 255 * (n24 - 50) / 50;
                    n26 = 255;
                }
                graphics.setColor(n25 * 2 / 3, n26 * 2 / 3, 0);
                graphics.fillRect(n22, n5 + n7 - 8, n3 * n24 / 100, 8);
                graphics.setColor(n25, n26, 0);
                graphics.fillRect(n22, n5 + n7 - 8, n3 * this.researchLevel / 100, 8);
            }
            final int n27 = n22 + 35;
            int n28;
            if (this.menuCursor == 4) {
                n28 = n;
            } else {
                n28 = 0;
            }
            graphics.setColor(n28);
            graphics.fillRect(n27 - n2, n5 - n2, n3 + n2 * 2, n7 + n2 * 2);
            graphics.drawImage(this.images[8], n27, n5, 0);
        } catch (Exception ex) {
            this.redrawNeeded = false;
        }
        this.redrawNeeded = false;
    }

    public void drawEventScreen(final Graphics graphics, final int n) {
        final int n2 = 2;
        String s;
        if (this.menuCursor == 0) {
            s = this.getText(30);
        } else {
            s = this.getText(31);
        }
        this.drawThreeLineMenu(graphics, this.getText(3), this.getText(86), s);
        final int n3 = this.images[9].getWidth();
        final int n4 = this.images[9].getHeight();
        final int n5 = 36 + (85 - n4) / 2;
        final int n6 = (35 - n3) / 2 + 52;
        int n7;
        if (this.menuCursor == 0) {
            n7 = n;
        } else {
            n7 = 0;
        }
        graphics.setColor(n7);
        graphics.fillRect(n6 - n2, n5 - n2, n3 + n2 * 2, n4 + n2 * 2);
        graphics.drawImage(this.images[9], n6, n5, 0);
        final int n8 = n6 + 35;
        int n9;
        if (this.menuCursor == 1) {
            n9 = n;
        } else {
            n9 = 0;
        }
        graphics.setColor(n9);
        graphics.fillRect(n8 - n2, n5 - n2, n3 + n2 * 2, n4 + n2 * 2);
        graphics.drawImage(this.images[8], n8, n5, 0);
    }

    /**
     * Picks title and picture: win (good.png), finished lower, or broke down (bad.png).
     */
    public void drawResultScreen(final Graphics graphics) {
        String s;
        int n3;
        if ((this.tireLevel > 0 && this.engineLevel >> 10 > 0) || this.lapNumber[0] >= 3) {
            if (this.getRacePosition() == 1) {
                s = this.getText(48);
                n3 = 3;
            } else {
                s = this.getText(49);
                n3 = 6;
            }
        } else {
            s = this.getText(50);
            n3 = 2;
        }
        this.drawDialog(graphics, s, 0, n3);
    }

    public void drawStandings(final Graphics graphics) {
        int n;
        if (this.trackNumber == 1) {
            if (this.rank == 1) {
                n = 7;
            } else {
                n = 8;
            }
        } else {
            n = 6;
        }
        this.drawDialog(graphics, this.getText(n), 0, 6);
    }

    public void drawGameOver(final Graphics graphics) {
        // The sad ending shows when the career ends broke or before season 4. Otherwise the
        // completed-career ending shows.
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
     * Wraps the counter at 12000 so it never overflows.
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
