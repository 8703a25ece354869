/*
 * Plays one of three MIDI tracks at a time through a single instance built when the class is first
 * used. The constructor creates and realizes a Player for each file. playTrack maps 0, 1 and 2 to
 * the menu, game and win tracks and stops whatever was selected before. stopPlayback clears both
 * the selected player and the track number, which are the state all methods share.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private static final MusicPlayer instance = new MusicPlayer();

    private final Player gameTrack;

    private final Player menuTrack;

    private final Player winTrack;

    private Player currentPlayer;

    private int currentTrack = -1;

    public static final MusicPlayer getInstance() {
        return instance;
    }

    private MusicPlayer() {
        this.gameTrack = loadPlayer("/midi/game.mid", "audio/midi");
        this.menuTrack = loadPlayer("/midi/menu.mid", "audio/midi");
        this.winTrack = loadPlayer("/midi/win.mid", "audio/midi");
    }

    private Player loadPlayer(String path, String contentType) {
        try {
            Player createPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), contentType);
            createPlayer.realize();
            return createPlayer;
        } catch (Exception e) {
            new Exception("Unable to load sound: " + path + "\n" + e).printStackTrace();
            // A failed load is reported and leaves that track null, which then plays nothing.
            return null;
        }
    }

    public final void playTrack(int track) {
        if (this.currentTrack == track) {
            // 400 is Player.STARTED, so asking again for the current track restarts it only when
            // it is not already playing.
            if (this.currentPlayer != null && this.currentPlayer.getState() != 400) {
                startCurrent();
                return;
            }
            return;
        }
        // stopPlayback() resets currentTrack to -1, so the new number is stored after it.
        stopPlayback();
        this.currentTrack = track;
        // A number other than 0, 1 or 2 leaves currentPlayer null, because stopPlayback just
        // cleared it; nothing plays while currentTrack still holds that number.
        switch (this.currentTrack) {
            case 0:
                this.currentPlayer = this.menuTrack;
                break;
            case 1:
                this.currentPlayer = this.gameTrack;
                break;
            case 2:
                this.currentPlayer = this.winTrack;
                break;
        }
        startCurrent();
    }

    private void startCurrent() {
        try {
            if (this.currentPlayer != null) {
                this.currentPlayer.start();
            }
        } catch (MediaException e) {
        }
    }

    public final void stopPlayback() {
        if (this.currentPlayer != null) {
            if (this.currentPlayer.getState() == 400) {
                try {
                    // stop() keeps the media position, so a later playTrack for the same track
                    // resumes where it stopped rather than from the start.
                    this.currentPlayer.stop();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            this.currentPlayer = null;
        }
        this.currentTrack = -1;
    }
}
