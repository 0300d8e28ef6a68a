/*
 * Wraps one MMAPI Player for a WAV resource. prepare opens and prefetches it at the current
 * volume, and only after that can loop or playOnce start it and close free it.
 */
package engine.core.platform;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A track played through MMAPI from the resource /sound/name.wav at GameCanvas.volume.
 */
public class Track {

    private final String name;
    private Player player;

    public Track(String name) {
        this.name = name;
    }

    public void prepare() throws IOException, MediaException {
        InputStream in = getClass().getResourceAsStream("/sound/" + name + ".wav");
        if (in == null) {
            throw new IOException("missing track " + name);
        }
        player = Manager.createPlayer(in, "audio/x-wav");
        player.realize();
        player.prefetch();
        // Volume is set only when the player returns a VolumeControl; otherwise the track plays at
        // the player's own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // The volume is read once here, so later changes to GameCanvas.volume do not reach an
            // already prepared track.
            control.setLevel(GameCanvas.volume);
        }
    }

    public void loop() throws MediaException {
        // A loop count of -1 repeats the track until it is stopped or closed.
        player.setLoopCount(-1);
        player.start();
    }

    public void playOnce() throws MediaException {
        player.start();
    }

    public void close() {
        player.close();
    }
}
