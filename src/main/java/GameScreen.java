import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of a full-screen game canvas. One thread ticks and repaints it about every 20 ms, for as
 * long as that thread is the one held in this.thread.
 */
public abstract class GameScreen extends Canvas implements Runnable {
    private RaceMidlet midlet;
    private Thread thread;
    private boolean paused;
    private long lastTime;
    private int frames;

    public GameScreen() {
        this.setFullScreenMode(true);
    }

    public abstract void tick(int elapsed, int frame);

    public abstract void drawScreen(Graphics graphics);

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode, int gameAction);

    public abstract boolean isRaceOver();

    /**
     * The argument must be the RaceMidlet; any other object fails the cast with
     * ClassCastException.
     */
    public void initGame(final Object o) throws Exception {
        this.midlet = (RaceMidlet) o;
    }

    public void startNewGame() {
        this.frames = 0;
    }

    /**
     * Starts the game loop, or wakes it if it is paused.
     */
    public void onStart() {
        this.paused = false;
        this.lastTime = System.currentTimeMillis();
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void onStop() {
        // Clearing the field ends run's loop at its next check, because run compares the field
        // with its own thread. A later onStart then makes a new thread.
        this.thread = null;
    }

    /**
     * Restarts the clock, so the time spent paused is not one huge tick.
     */
    public void onResume() {
        this.paused = false;
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Pausing only skips ticks; the thread keeps looping and sleeping.
     */
    protected void hideNotify() {
        this.paused = true;
    }

    /**
     * Ticks and repaints until onStop. A finished career hands control back to the MIDlet.
     */
    public void run() {
        final Thread current = Thread.currentThread();
        while (this.thread == current) {
            if (!this.paused) {
                final long now = System.currentTimeMillis();
                // elapsed is the wall time since the last tick in ms. frames is pre-incremented,
                // so the first tick after startNewGame gets 1.
                this.tick((int) (now - this.lastTime), ++this.frames);
                this.lastTime = now;
                this.repaint();
                this.serviceRepaints();
            }
            // showMenu calls onStop on this screen, which clears the thread, so this loop ends and
            // the menu is shown once.
            if (this.isRaceOver()) {
                this.midlet.showMenu();
            }
            try {
                // Sleeps on every pass, paused or not, so a paused loop does not spin.
                Thread.sleep(20L);
            } catch (Exception ex) {}
        }
    }

    /**
     * The game draws a 176 x 182 area. What lies below it is cleared, so no earlier screen shows
     * through there.
     */
    protected void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 182, this.getWidth(), this.getHeight() - 182);
        this.drawScreen(graphics);
    }

    /**
     * A full-screen canvas gets the soft keys (-6 left, -7 right) as key presses; either one leaves
     * the game like the Back command.
     */
    protected void keyPressed(final int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            this.midlet.showMenu();
            return;
        }
        this.onKeyPressed(keyCode, this.getGameAction(keyCode));
    }

    protected void keyReleased(final int keyCode) {
        this.onKeyReleased(keyCode, this.getGameAction(keyCode));
    }
}
