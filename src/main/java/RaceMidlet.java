/*
 * Runs the game as a MIDlet with a main menu List and one RaceScreen canvas, both sending their
 * commands to commandAction. Every trip to the menu builds a fresh screen, so menu choices act on
 * that new screen. The Continue entry appears only when a save exists. The lifecycle calls are
 * passed on to the screen, and the screen's game loop calls showMenu when a career ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class RaceMidlet extends MIDlet implements CommandListener {
    private RaceScreen screen;
    private List menu;
    private final Command leave = new Command(TextBundle.getString(16), Command.BACK, 1);

    /**
     * The first start has no menu yet and builds it; later starts come back from a pause and
     * restart the screen's clock.
     */
    protected void startApp() {
        if (this.menu == null) {
            this.showMenu();
        } else {
            this.screen.onResume();
        }
    }

    protected void pauseApp() {
        // GameScreen.hideNotify sets the loop's paused flag, so no tick runs until startApp
        // resumes it.
        this.screen.onLeave();
        this.screen.hideNotify();
    }

    protected void destroyApp(final boolean unconditional) {
        this.screen.onStop();
    }

    /**
     * Ends the running game, if any, and shows the main menu on a freshly initialised screen. After
     * a finished career the menu's title shows the final money.
     */
    public void showMenu() {
        String title = TextBundle.getString(0);
        if (this.screen != null) {
            // onStop clears the loop's thread field so the old screen's loop ends; the race-over
            // check below still reads that old screen before it is replaced.
            this.screen.onStop();
            if (this.screen.isRaceOver()) {
                title = TextBundle.getString(81) + ": " + this.screen.getSavedMoney();
            }
        }
        this.screen = new RaceScreen();
        try {
            this.screen.initGame(this);
        } catch (Exception ex) {}
        this.screen.addCommand(this.leave);
        this.screen.setCommandListener(this);
        this.menu = new List(title, List.IMPLICIT);
        this.menu.append(TextBundle.getString(13), null);
        // Continue is offered only when the fresh screen finds a save, so the item count is two or
        // three.
        if (this.screen.isSaveExists()) {
            this.menu.append(TextBundle.getString(14), null);
        }
        this.menu.append(TextBundle.getString(15), null);
        this.menu.setCommandListener(this);
        Display.getDisplay(this).setCurrent(this.menu);
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.leave) {
            this.showMenu();
            return;
        }
        // Any other command comes from the menu. The selected label picks the action, and anything
        // that is not Exit or New game is Continue, which runs the screen as it was loaded.
        final String item = this.menu.getString(this.menu.getSelectedIndex());
        if (item.equals(TextBundle.getString(15))) {
            this.destroyApp(true);
            this.notifyDestroyed();
            return;
        }
        if (item.equals(TextBundle.getString(13))) {
            this.screen.startNewGame();
        }
        Display.getDisplay(this).setCurrent(this.screen);
        // onStart creates a loop thread, since a fresh screen has none.
        this.screen.onStart();
    }
}
