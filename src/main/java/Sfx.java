import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The sound effects: one WAV player per entry of /snd.pak. */
public final class Sfx {
    private static Player[] players = new Player[3];
    private static boolean[] interrupted = new boolean[3];
    private static int volume;

    public static void play(int id) {
        play(id, 0);
    }

    /** Mode 0 plays sound id; mode 1 prepares it from the open /snd.pak. */
    public static void play(int id, int mode) {
        try {
            if (mode == 1) {
                players[id] = Manager.createPlayer(
                    new ByteArrayInputStream(ResourceLoader.entryData(id)), "audio/x-wav");
                players[id].prefetch();
            } else if (volume > 0 && players[id] != null) {
                players[id].stop();
                players[id].setMediaTime(0);
                players[id].start();
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void setVolume(int percent) {
        volume = percent;
        GameCanvas.soundOn = percent > 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(percent);
                }
            }
        }
    }

    /** Stops the sounds now playing; resume() starts them again. */
    public static void pause() {
        for (int i = 0; i < players.length; i++) {
            interrupted[i] = false;
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                    interrupted[i] = true;
                } catch (Exception e) {
                }
            }
        }
    }

    public static void resume() {
        for (int i = 0; i < players.length; i++) {
            if (interrupted[i]) {
                interrupted[i] = false;
                try {
                    players[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
