/*
 * Checks the music player against the sound the game actually mixes. OpenAL writes that sound to
 * sound.wav, and tones() turns the bytes added since mark() into one left-channel frequency for
 * each 100 ms window. The first test writes two files into the music folder and starts the player.
 * It then uses await() to wait for tone patterns, pressing key 78 and ticking the game between
 * steps while TestHost.config switches the sound effect and volume; the finally block restores
 * them and deletes the files. The second test runs CaveReverb on one buffer, once whole and once
 * in two halves, and requires the same result.
 */
package pers.XiaoShadiao.skydiao.utils.musicplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.TestMedia;
import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.video.NativeAudioDecoder;

class PlayerThreadTest {
    /** What OpenAL Soft's wave backend writes (alsoft.conf): 44.1 kHz 16-bit stereo after a 44-byte header. */
    private static final Path WAV = Path.of("sound.wav");

    /**
     * Rounds the file size down to whole 4-byte stereo frames past the 44-byte header, so a read
     * from the mark starts on a left sample. For example, a size of 1003 gives 44 + 959 / 4 * 4 =
     * 1000.
     */
    private static long mark() throws Exception {
        return 44 + (Files.size(WAV) - 44) / 4 * 4;
    }

    /** The left channel's tone in each 100 ms written since from: its frequency to 220 Hz, 0 for silence. */
    private static String tones(long from) throws Exception {
        // Reads everything appended since from. After the read, the buffer's position says how
        // many bytes actually arrived.
        ByteBuffer mix = ByteBuffer.allocate((int) (Files.size(WAV) - from)).order(ByteOrder.LITTLE_ENDIAN);
        try (FileChannel channel = FileChannel.open(WAV)) {
            channel.read(mix, from);
        }
        // Each value has a space on both sides, so patterns can match whole numbers such as " 440
        // ".
        StringBuilder tones = new StringBuilder(" ");
        // 17640 bytes is 100 ms: 4410 frames of 4 bytes at 44.1 kHz. A last window that is only
        // partly written is skipped.
        for (int w = 0; w + 17640 <= mix.position(); w += 17640) {
            int peak = 0, crossings = 0;
            boolean negative = false;
            // Stepping by 4 reads only the left sample of each frame.
            for (int i = w; i < w + 17640; i += 4) {
                peak = Math.max(peak, Math.abs(mix.getShort(i)));
            }
            for (int i = w; i < w + 17640; i += 4) {
                short sample = mix.getShort(i);
                // Only samples louder than a quarter of the window's peak count, so noise near
                // zero adds no crossings. For example, a peak of 8000 needs a sample louder than
                // 2000.
                if (Math.abs(sample) * 4 > peak) {
                    crossings += sample < 0 != negative ? 1 : 0;
                    negative = sample < 0;
                }
            }
            // A 220 Hz tone changes sign 44 times in 100 ms, so crossings / 44, rounded and times
            // 220, gives the nearest multiple of 220. For example, 440 Hz gives 88 crossings,
            // which becomes 2 * 220 = 440, and silence gives 0.
            tones.append(Math.round(crossings / 44.0) * 220).append(' ');
        }
        return tones.toString();
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 s), until pattern is found in the tones since
     * from. If it never is, the assertion fails and shows what was heard.
     */
    private static String await(long from, String pattern) throws Exception {
        String heard = "";
        for (int i = 0; i < 100 && !Pattern.compile(pattern).matcher(heard).find(); i++) {
            Thread.sleep(100);
            heard = tones(from);
        }
        assertTrue(Pattern.compile(pattern).matcher(heard).find(), heard);
        return heard;
    }

    @Test
    void playsTheFolderInOrderLoopingSkipsOnTheKeyWithTheCaveTailAndMutesAtVolume0() throws Exception {
        Minecraft mc = TestHost.joinSkyblock("dynamic");
        // assumeTrue skips the test, rather than failing it, when the native decoder is not
        // available.
        assumeTrue(NativeAudioDecoder.isAvailable());
        TestHost.config("xsdmusicvolume", 100);
        TestHost.config("enablemusicplayersoundeffect", false);
        Path folder = ConfigManager.getCustomConfigFileName("music").toPath();
        // half a second of tone, then half a second of silence
        TestMedia.ffmpeg(folder.resolve("a.mp3"), "-f lavfi -i sine=frequency=440:duration=0.5,apad=whole_dur=1 -ac 2");
        TestMedia.ffmpeg(folder.resolve("b.m4a"), "-f lavfi -i sine=frequency=880:duration=20 -ac 2 -c:a aac");
        try {
            long from = mark();
            PlayerThread.startIfMusicPresent();
            // First one or two windows of 440, then at most one window where tone and silence mix,
            // then four silent windows, and later b.m4a's 880.
            await(from, " 440 (\\d+ )?0 0 0 0 (.* )?880 ");

            TestHost.config("enablemusicplayersoundeffect", true);
            from = mark();
            mc.pressKey(78);
            mc.tick();
            // b.m4a is cut off and a.mp3 comes again; its silent half now holds the reverb's tail
            assertFalse(await(from, " 440 (.* )?880 ").matches(".* 440 (\\d+ )?0 0 0 0 .*"));

            // muted: the rest of b.m4a, then a.mp3 again
            TestHost.config("xsdmusicvolume", 0);
            // Lets the volume change take effect before the mark, so the windows read afterwards
            // hold only output made at volume 0.
            Thread.sleep(200);
            from = mark();
            mc.pressKey(78);
            mc.tick();
            Thread.sleep(1200);
            // Every full window since the mark must be 0. At least one window is needed for the
            // match, and 1.2 s gives 12, more than a.mp3's one second.
            assertTrue(tones(from).matches(" (0 )+"), tones(from));
        } finally {
            // Volume 50 and the effect off are what the finally block leaves for any test that
            // runs afterwards; the key press afterwards runs on every exit.
            TestHost.config("xsdmusicvolume", 50);
            TestHost.config("enablemusicplayersoundeffect", false);
            Files.delete(folder.resolve("a.mp3"));
            Files.delete(folder.resolve("b.m4a"));
            mc.pressKey(78);
            mc.tick();
        }
    }

    @Test
    void caveReverbWorksInPlaceAndCarriesItsTailAcrossCalls() {
        // a 0.1 s stereo tone, then 0.9 s of silence, between two frames it must not touch
        short[] once = new short[88204];
        once[0] = once[1] = once[88202] = once[88203] = 1000;
        for (int i = 2; i < 8822; i++) {
            // i / 2 is the frame index, so both channels of a frame get the same 440 Hz value. The
            // tone fills indices 2 to 8821, which is 4410 frames or 0.1 s.
            once[i] = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 44100));
        }
        short[] dry = once.clone(), split = once.clone();
        // As these calls use them, the second and third arguments are an offset and a length in
        // shorts. Offset 2 with length 88200 covers everything between the guards.
        new CaveReverb(44100, 2).process(once, 2, 88200, 2, 44100);
        CaveReverb reverb = new CaveReverb(44100, 2);
        // The halves are 2 to 44101 and 44102 to 88201. The result can match the single call only
        // if the reverb keeps its ringing state from one call to the next.
        reverb.process(split, 2, 44100, 2, 44100);
        reverb.process(split, 44102, 44100, 2, 44100);
        assertArrayEquals(once, split);
        assertFalse(Arrays.equals(dry, once));
        // Each guard still holds 1000, so nothing outside the given range was written.
        assertEquals(4000, once[0] + once[1] + once[88202] + once[88203]);
        // 0.2 to 0.3 s: the tone is over but the cave still rings
        int tail = 0;
        // Shorts 17640 to 26459 are frames 8820 to 13229, 0.2 to 0.3 s, where the dry signal is 0.
        for (int i = 17640; i < 26460; i++) {
            tail = Math.max(tail, Math.abs(once[i]));
        }
        assertTrue(tail > 100, "tail " + tail);
    }
}
