/*
 * Plays the music folder on one background thread, with startIfMusicPresent as the only way in.
 * The thread loops over the sorted file list, handing .mp3 files to a JLayer Player writing to an
 * OpenAL device and .m4a files to M4aMusicPlayer. Two pieces of state are shared: the static
 * thread field, guarded by the synchronized start, and the volatile switchMusicFlag, which any
 * thread may set to end the current track. A file that fails to play is logged and skipped.
 */
package pers.XiaoShadiao.skydiao.utils.musicplayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pers.XiaoShadiao.skydiao.config.ConfigManager;

/**
 * Plays the .mp3 and .m4a files of the music folder in name order, looping, on a daemon thread.
 * The folder is listed again on each pass; the thread ends when a pass plays nothing.
 */
public final class PlayerThread extends Thread {
    private static final Logger LOGGER = LogManager.getLogger("XSD Music");
    /** A request to skip to the next track. */
    public static volatile boolean switchMusicFlag;
    private static PlayerThread thread;

    private PlayerThread() {
        super("skydiao-music");
        setDaemon(true);
    }

    /** Starts the player when the music folder holds music and it is not running yet. */
    public static synchronized void startIfMusicPresent() {
        // Starts only when no live thread exists, so repeated calls never run two players. The
        // flag is cleared first so an old request does not skip the first track.
        if ((thread == null || !thread.isAlive()) && !musicFiles().isEmpty()) {
            switchMusicFlag = false;
            thread = new PlayerThread();
            thread.start();
        }
    }

    private static List<File> musicFiles() {
        File[] files = ConfigManager.getCustomConfigFileName("music").listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".m4a"));
        // Sorted by File ordering, that is by path; an unreadable or missing folder gives an empty
        // list.
        return files == null ? List.of() : Arrays.stream(files).sorted().toList();
    }

    @Override
    public void run() {
        boolean played = true;
        while (played) {
            played = false;
            for (File file : musicFiles()) {
                try {
                    // One track that plays is enough to keep the loop going; a failure is logged
                    // and the next file is tried.
                    played |= file.getName().endsWith(".mp3") ? playMp3(file) : playM4a(file);
                } catch (Exception e) {
                    LOGGER.warn("无法播放 {}", file, e);
                }
            }
        }
    }

    /** Whether any of it played. */
    private static boolean playMp3(File file) throws Exception {
        OpenAlAudioDevice device = new OpenAlAudioDevice();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Player player = new Player(in, device);
            // One frame at a time, so a volume change or a skip request applies at once; the
            // device opens at the first frame, when the stream's rate and channels are known.
            // The volume takes M4aMusicPlayer's dB scale.
            do {
                int percent = ConfigManager.xsdmusicvolume.getValue();
                // Example: 100% gives -15 dB, 50% gives -25 dB, and 0% or less gives -80 dB. The
                // gain is read again before each frame.
                device.setGainDb(percent <= 0 ? -80f : percent * 0.2f - 35f);
            } while (!switchMusicFlag && player.play(1));
        } finally {
            switchMusicFlag = false;
            // Here, so a frame that fails to decode does not leak the OpenAL source.
            device.close();
        }
        // The track counts as played only when the device's position moved past zero.
        return device.getPosition() > 0;
    }

    private static boolean playM4a(File file) {
        M4aMusicPlayer player = new M4aMusicPlayer(file);
        player.play();
        // Not finished means skipped: cut it off. A finished one plays out its queue meanwhile.
        if (!player.isFinished()) {
            player.close();
        }
        // A track that never advanced counts as not played, so a folder where nothing plays ends
        // the thread.
        return player.currentPlayTime() > 0;
    }
}
