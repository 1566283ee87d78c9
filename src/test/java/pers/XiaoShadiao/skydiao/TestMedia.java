/*
 * Builds small media fixtures for tests by running the ffmpeg command-line tool, failing the test
 * unless it exits with 0; mp4 has ffmpeg generate a test picture and a sine tone.
 */
package pers.XiaoShadiao.skydiao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class TestMedia {
    public static Path ffmpeg(Path out, String args) throws Exception {
        Files.createDirectories(out.toAbsolutePath().getParent());
        // The arguments are split on single spaces, so no argument may contain a space; the
        // bitexact flag goes last, just before the output path added next.
        List<String> command = new ArrayList<>(List.of(("ffmpeg -y -v error " + args + " -fflags +bitexact").split(" ")));
        command.add(out.toString());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    /** 2 s of 64x36 test picture (a key frame each second) and a 440 Hz stereo tone. */
    public static Path mp4(Path out) throws Exception {
        return ffmpeg(out, "-f lavfi -i testsrc=size=64x36:rate=25:duration=2 -f lavfi -i sine=frequency=440:duration=2"
                + " -ac 2 -c:v libx264 -g 25 -pix_fmt yuv420p -c:a aac -shortest");
    }
}
