/*
 * Tests the native decoders on media made with ffmpeg through TestMedia. NativeVideoDecoder is
 * checked for size, duration, frame order, seeking and which bytes it writes, NativeAudioDecoder
 * for its 16-bit PCM, and Mp4Video for drawing a decoded frame through the host's texture manager.
 * makeClip starts the host and makes clip.mp4. If the native decoder is missing, the failed
 * assumption in that @BeforeAll skips every test in the class. frames() drains a decoder,
 * asserting that timestamps rise, and returns copies that are compared byte for byte.
 */
package pers.XiaoShadiao.skydiao.utils.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.GuiDraw;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import pers.XiaoShadiao.skydiao.TestMedia;
import pers.XiaoShadiao.skydiao.utils.renderutils.Mp4Video;

class DecodersTest {
    private static final Path MP4 = Path.of("media/clip.mp4");

    @BeforeAll
    static void makeClip() throws Exception {
        TestHost.mc();
        assumeTrue(NativeVideoDecoder.isAvailable());
        TestMedia.mp4(MP4);
    }

    /** The RGBA frames to EOF, their timestamps rising from after. */
    private static List<byte[]> frames(NativeVideoDecoder decoder, long after) {
        // Sized for one 64x36 RGBA frame. decode writes into it and returns that frame's
        // timestamp, or a negative value once there are no more frames.
        ByteBuffer rgba = ByteBuffer.allocateDirect(64 * 36 * 4);
        List<byte[]> frames = new ArrayList<>();
        long t;
        for (long last = after; (t = decoder.decode(rgba)) >= 0; last = t) {
            // Timestamps must rise strictly from after, so after = -1 allows a first frame at 0.
            assertTrue(t > last);
            frames.add(new byte[rgba.capacity()]);
            // The absolute bulk get copies the frame without moving the buffer's position, so the
            // same buffer serves every decode.
            rgba.get(0, frames.getLast());
        }
        // The loop stops at the first negative value, and that value must be EOF rather than some
        // other negative code.
        assertEquals(NativeVideoDecoder.EOF, t);
        return frames;
    }

    @Test
    void videoDecoderGivesSizeDurationRisingFramesSeeksAndEnds() {
        try (NativeVideoDecoder decoder = new NativeVideoDecoder()) {
            assertFalse(decoder.open(Path.of("media/missing.mp4")));
            assertTrue(decoder.open(MP4));
            assertEquals("64x36", decoder.width() + "x" + decoder.height());
            // 2 s, allowing 50 ms either way.
            assertEquals(2_000_000, decoder.durationMicros(), 50_000);
            List<byte[]> all = frames(decoder, -1);
            assertEquals(50, all.size());
            // a key frame each second: seeking lands on frame 25
            assertTrue(decoder.seek(1_000_000));
            // A lower bound of 999_999 forces the first frame after the seek to be at 1 s or
            // later.
            List<byte[]> second = frames(decoder, 999_999);
            assertEquals(25, second.size());
            // After the seek, 25 frames remain and the first one equals frame 25 of the full run,
            // byte for byte.
            assertTrue(Arrays.equals(all.get(25), second.get(0)));
        }
    }

    @Test
    void widthEightPastASixteenDecodesEveryPixelAndWritesNothingPastTheFrame() throws Exception {
        // 40 is 32 + 8, a width that is not a multiple of 16. The flat colour lets every pixel be
        // checked.
        Path clip = TestMedia.ffmpeg(Path.of("media/narrow.mp4"),
                "-f lavfi -i color=c=0x2080E0:size=40x24:rate=25:duration=2 -c:v libx264 -pix_fmt yuv420p");
        // 64 spare bytes past the 40x24 RGBA frame must stay 0. They catch any write beyond the
        // frame.
        ByteBuffer rgba = ByteBuffer.allocateDirect(40 * 24 * 4 + 64);
        try (NativeVideoDecoder decoder = new NativeVideoDecoder()) {
            assertTrue(decoder.open(clip));
            int frames = 0;
            while (decoder.decode(rgba) >= 0) {
                frames++;
                for (int i = 0; i < 40 * 24 * 4; i += 4) {
                    // Each colour channel may be within 6 of 0x20, 0x80 and 0xE0, allowing for YUV
                    // 4:2:0 rounding; alpha must be exactly 0xFF.
                    assertEquals(0x20, rgba.get(i) & 0xFF, 6);
                    assertEquals(0x80, rgba.get(i + 1) & 0xFF, 6);
                    assertEquals(0xE0, rgba.get(i + 2) & 0xFF, 6);
                    assertEquals(0xFF, rgba.get(i + 3) & 0xFF);
                }
                for (int i = 40 * 24 * 4; i < rgba.capacity(); i++) {
                    assertEquals(0, rgba.get(i));
                }
            }
            // 2 s at 25 frames a second.
            assertEquals(50, frames);
        }
    }

    @Test
    void audioDecoderGives16BitPcmAtTheTrackRateAndChannels() {
        try (NativeAudioDecoder decoder = new NativeAudioDecoder()) {
            assertTrue(decoder.open(MP4));
            assertEquals(44100, decoder.sampleRate());
            assertEquals(2, decoder.channels());
            // getShort reads in native byte order, the order the test expects the decoder's
            // samples to be in.
            ByteBuffer pcm = ByteBuffer.allocateDirect(16384).order(ByteOrder.nativeOrder());
            int bytes = 0, crossings = 0, n;
            boolean negative = false;
            // decode fills at most 16384 bytes and returns how many it wrote. The loop ends on 0,
            // which the test then asserts, so a negative result fails.
            while ((n = decoder.decode(pcm.clear(), 16384)) > 0) {
                bytes += n;
                // left channel sign changes (past the coding noise): 880 a second at 440 Hz
                for (int i = 0; i < n; i += 4) {
                    short sample = pcm.getShort(i);
                    // Samples no louder than 1000 are ignored. Because negative starts false, the
                    // first loud negative sample also counts as a change.
                    if (Math.abs(sample) > 1000 && sample < 0 != negative) {
                        crossings++;
                        negative = sample < 0;
                    }
                }
            }
            assertEquals(0, n);
            // 2 s of 44.1 kHz 16-bit stereo is 2 * 44100 * 4 = 352800 bytes, allowing 17640 (0.1
            // s) either way.
            assertEquals(2 * 44100 * 4, bytes, 17640);
            // 880 sign changes a second over 2 s gives 1760, give or take 4.
            assertEquals(1760, crossings, 4);
        }
    }

    @Test
    void mp4VideoBecomesReadyAndUploadsAFrameToItsTexture() throws Exception {
        List<byte[]> frames;
        try (NativeVideoDecoder decoder = new NativeVideoDecoder()) {
            decoder.open(MP4);
            // Every frame is decoded first, so whichever frame the texture holds can be found
            // among them.
            frames = frames(decoder, -1);
        }
        Mp4Video video = new Mp4Video(MP4, false, false);
        GuiGraphicsExtractor graphics;
        int i = 0;
        // Renders into a fresh 427x240 extractor every 20 ms until the first recorded draw is a
        // blit, giving up after about 100 tries.
        do {
            Thread.sleep(20);
            graphics = new GuiGraphicsExtractor(427, 240);
            video.render(graphics, 10, 20, 64, 36);
        } while (graphics.draws().getFirst().kind() != GuiDraw.Kind.BLIT && i++ < 100);
        assertTrue(video.isReady());
        assertEquals(video.textureId(), graphics.draws().getFirst().id());
        byte[] pixels = TestHost.mc().getTextureManager().getTexture(video.textureId()).getTexture().pixels();
        // Any decoded frame passes, as the test does not know how far playback had got.
        assertTrue(frames.stream().anyMatch(frame -> Arrays.equals(frame, pixels)));
        video.close();
    }
}
