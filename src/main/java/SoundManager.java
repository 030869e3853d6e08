/*
 * Plays one MIDI tune at a time from the jar through a single shared Player, and each tune
 * replaces whatever is playing. The menu and race tunes loop for ever; the win and lose tunes play
 * once.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
    private static Player player;

    public static void playMenu() {
        SoundManager.play("/menu.mid", -1);
    }

    public static void playRace() {
        SoundManager.play("/race.mid", -1);
    }

    public static void playWin() {
        SoundManager.play("/win.mid", 1);
    }

    public static void playLose() {
        SoundManager.play("/lose.mid", 1);
    }

    public static void stop() {
        if (SoundManager.player != null) {
            SoundManager.player.close();
            SoundManager.player = null;
        }
    }

    /**
     * Stops what plays and starts the tune, looping it loops times (-1 for ever). A tune that
     * cannot play is skipped.
     */
    private static void play(final String name, final int loops) {
        // Closing first keeps at most one Player alive, and stop leaves the field null so it can
        // be called again.
        SoundManager.stop();
        try {
            SoundManager.player = Manager.createPlayer(SoundManager.class.getResourceAsStream(name), "audio/midi");
            SoundManager.player.setLoopCount(loops);
            SoundManager.player.start();
        } catch (Exception ex) {}
    }
}
