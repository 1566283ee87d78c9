/*
 * Adds a cave-like reverb to interleaved 16-bit PCM in place. The constructor sizes one set of
 * delay lines per channel from the sample rate. process runs each sample through its channel's
 * combs and all-passes and mixes the result back with the dry sample. Line contents, read
 * positions and comb low-pass states persist between calls, so one instance must serve a single
 * continuous stream.
 */
package pers.XiaoShadiao.skydiao.utils.musicplayer;

/**
 * A cave-like reverb (Schroeder): per channel four damped feedback combs in parallel, then two
 * all-passes in series, added to the dry signal. The delay lines carry the tail across calls.
 */
public final class CaveReverb {
    /** Delay lengths in samples at 44.1 kHz. */
    private static final int[] COMBS = {1557, 1617, 1491, 1422};
    private static final int[] ALLPASSES = {556, 441};
    /**
     * INPUT scales the signal fed into the combs, and the output is WET times the reverb plus DRY
     * times the original.
     */
    private static final float FEEDBACK = 0.84f, DAMP = 0.2f, INPUT = 0.015f, WET = 1f, DRY = 0.8f;

    /** [channel][filter]: the combs first, then the all-passes. */
    private final float[][][] lines;
    private final int[][] positions;
    /**
     * One-pole low-pass state for each channel's combs, which dulls each echo in the feedback
     * loop.
     */
    private final float[][] lowPass;

    public CaveReverb(int sampleRate, int channels) {
        int filters = COMBS.length + ALLPASSES.length;
        lines = new float[channels][filters][];
        positions = new int[channels][filters];
        lowPass = new float[channels][COMBS.length];
        for (int c = 0; c < channels; c++) {
            for (int f = 0; f < filters; f++) {
                // Each further channel is spread by 23 samples so the channels do not ring alike.
                int length = (f < COMBS.length ? COMBS[f] : ALLPASSES[f - COMBS.length]) + 23 * c;
                // Lengths scale with the sample rate: 1557 samples at 48 kHz become 1557 * 48000 /
                // 44100 = 1694. The long product avoids int overflow, and the minimum of 1 keeps
                // the arrays usable at tiny rates.
                lines[c][f] = new float[Math.max(1, (int) ((long) length * sampleRate / 44100))];
            }
        }
    }

    /** Applies the reverb in place to len interleaved samples from off. */
    public void process(short[] samples, int off, int len, int channels, int sampleRate) {
        for (int i = 0; i < len; i++) {
            // The channel comes from the index, so off must fall on a frame's first sample.
            // Channels beyond those built in the constructor pass through unchanged.
            int c = i % channels;
            if (c >= lines.length) {
                continue;
            }
            float[][] line = lines[c];
            int[] pos = positions[c];
            float dry = samples[off + i], in = dry * INPUT, out = 0;
            for (int f = 0; f < line.length; f++) {
                float delayed = line[f][pos[f]];
                if (f < COMBS.length) {
                    lowPass[c][f] = delayed * (1 - DAMP) + lowPass[c][f] * DAMP;
                    // Each comb stores the new input plus its damped, fed-back output, and its
                    // delayed value joins the sum sent to the all-passes.
                    line[f][pos[f]] = in + lowPass[c][f] * FEEDBACK;
                    out += delayed;
                } else {
                    // All-pass stage: the line stores the input plus half the delayed value, and
                    // the output is the delayed value minus the input.
                    line[f][pos[f]] = out + delayed * 0.5f;
                    out = delayed - out;
                }
                pos[f] = (pos[f] + 1) % line[f].length;
            }
            // Rounded and clamped to the short range, so loud sums clip instead of wrapping
            // around.
            samples[off + i] = (short) Math.max(-32768, Math.min(32767, Math.round(dry * DRY + out * WET)));
        }
    }
}
