package pers.XiaoShadiao.skydiao.utils.musicplayer;

// TODO(issue): skeleton
public final class PlayerThread {
    /** A request to skip to the next track. */
    public static volatile boolean switchMusicFlag;

    private PlayerThread() {
    }

    /** Starts the player when the music folder holds music. */
    public static void startIfMusicPresent() {
    }
}
