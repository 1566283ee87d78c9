// JNI natives of NativeVideoDecoder and NativeAudioDecoder on FFmpeg (libavformat, libavcodec,
// libswscale, libswresample). Timestamps are microseconds from the container's start.
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include <libavutil/imgutils.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    AVStream *st;
    AVPacket *pkt;
    AVFrame *frame;
    int64_t start;  // container start time, subtracted from every timestamp
    int draining;   // the end of input was sent to the decoder
    int pending;    // video: frame held back after FORMAT_CHANGED
    int width, height;
    struct SwsContext *sws;
    AVFrame *rgba;  // sws output with padded rows; libswscale may write past a row's width
    int swsFormat, swsRange;
    enum AVColorSpace swsSpace;
    SwrContext *swr;
    int inFormat, inRate, rate, channels, changed;
    AVChannelLayout inLayout;
    uint8_t *pcm;   // converted samples not yet handed out
    unsigned pcmSize;
    int pcmOff, pcmLen;
    int64_t pcmTs, nextTs, chunkTs;
} Dec;

static _Thread_local char lastError[256];

static void fail(const char *what, int err) {
    char msg[128] = "";
    if (err) av_strerror(err, msg, sizeof msg);
    snprintf(lastError, sizeof lastError, err ? "%s: %s" : "%s", what, msg);
}

static void closeDec(Dec *d) {
    avformat_close_input(&d->fmt);
    avcodec_free_context(&d->dec);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    av_frame_free(&d->rgba);
    swr_free(&d->swr);
    av_channel_layout_uninit(&d->inLayout);
    av_free(d->pcm);
    av_free(d);
}

static Dec *openDec(JNIEnv *env, jstring path, enum AVMediaType type) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!file) return NULL;
    av_log_set_level(AV_LOG_ERROR);
    Dec *d = av_mallocz(sizeof(Dec));
    const AVCodec *codec = NULL;
    int r = avformat_open_input(&d->fmt, file, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (r < 0) { fail("avformat_open_input", r); av_free(d); return NULL; }
    if ((r = avformat_find_stream_info(d->fmt, NULL)) < 0) { fail("avformat_find_stream_info", r); goto error; }
    if ((r = av_find_best_stream(d->fmt, type, -1, -1, &codec, 0)) < 0) { fail("av_find_best_stream", r); goto error; }
    d->st = d->fmt->streams[r];
    d->dec = avcodec_alloc_context3(codec);
    if ((r = avcodec_parameters_to_context(d->dec, d->st->codecpar)) < 0) { fail("avcodec_parameters_to_context", r); goto error; }
    if (type == AVMEDIA_TYPE_VIDEO) d->dec->thread_count = 0;
    if ((r = avcodec_open2(d->dec, codec, NULL)) < 0) { fail("avcodec_open2", r); goto error; }
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->start = d->fmt->start_time == AV_NOPTS_VALUE ? 0 : d->fmt->start_time;
    d->width = d->dec->width;
    d->height = d->dec->height;
    d->swsFormat = d->inFormat = -1;
    d->rate = d->dec->sample_rate;
    d->channels = d->dec->ch_layout.nb_channels > 1 ? 2 : d->dec->ch_layout.nb_channels;
    return d;
error:
    closeDec(d);
    return NULL;
}

// Next decoded frame of the stream into d->frame: 0, AVERROR_EOF at the end, or another error.
static int nextFrame(Dec *d) {
    for (;;) {
        int r = avcodec_receive_frame(d->dec, d->frame);
        if (r != AVERROR(EAGAIN)) {
            if (r < 0 && r != AVERROR_EOF) fail("avcodec_receive_frame", r);
            return r;
        }
        r = av_read_frame(d->fmt, d->pkt);
        if (r < 0) {
            if (r != AVERROR_EOF && !avio_feof(d->fmt->pb)) { fail("av_read_frame", r); return r; }
            if (d->draining) return AVERROR_EOF;
            d->draining = 1;
            avcodec_send_packet(d->dec, NULL);
            continue;
        }
        if (d->pkt->stream_index == d->st->index) r = avcodec_send_packet(d->dec, d->pkt);
        av_packet_unref(d->pkt);
        if (r < 0 && r != AVERROR_INVALIDDATA) { fail("avcodec_send_packet", r); return r; }
    }
}

static int64_t frameMicros(Dec *d, int64_t fallback) {
    int64_t ts = d->frame->best_effort_timestamp;
    if (ts == AV_NOPTS_VALUE) ts = d->frame->pts;
    if (ts == AV_NOPTS_VALUE) return fallback;
    ts = av_rescale_q(ts, d->st->time_base, AV_TIME_BASE_Q) - d->start;
    return ts < 0 ? 0 : ts;
}

static jboolean seekDec(Dec *d, jlong micros) {
    int64_t ts = av_rescale_q(micros + d->start, AV_TIME_BASE_Q, d->st->time_base);
    int r = av_seek_frame(d->fmt, d->st->index, ts, AVSEEK_FLAG_BACKWARD);
    if (r < 0) { fail("av_seek_frame", r); return JNI_FALSE; }
    avcodec_flush_buffers(d->dec);
    d->draining = d->pending = d->pcmLen = 0;
    d->nextTs = micros;
    return JNI_TRUE;
}

static jlong durationMicros(Dec *d) {
    if (d->fmt->duration > 0) return d->fmt->duration;
    return d->st->duration > 0 ? av_rescale_q(d->st->duration, d->st->time_base, AV_TIME_BASE_Q) : 0;
}

#define VIDEO(name) JNICALL Java_pers_XiaoShadiao_skydiao_utils_video_NativeVideoDecoder_##name
#define AUDIO(name) JNICALL Java_pers_XiaoShadiao_skydiao_utils_video_NativeAudioDecoder_##name

JNIEXPORT jlong VIDEO(nativeOpen)(JNIEnv *env, jclass c, jstring path) {
    return (jlong) (intptr_t) openDec(env, path, AVMEDIA_TYPE_VIDEO);
}

JNIEXPORT jint VIDEO(nativeWidth)(JNIEnv *env, jclass c, jlong h) {
    return ((Dec *) (intptr_t) h)->width;
}

JNIEXPORT jint VIDEO(nativeHeight)(JNIEnv *env, jclass c, jlong h) {
    return ((Dec *) (intptr_t) h)->height;
}

JNIEXPORT jlong VIDEO(nativeDurationMicros)(JNIEnv *env, jclass c, jlong h) {
    return durationMicros((Dec *) (intptr_t) h);
}

JNIEXPORT jlong VIDEO(nativeDecode)(JNIEnv *env, jclass c, jlong h, jlong rgba) {
    Dec *d = (Dec *) (intptr_t) h;
    AVFrame *f = d->frame;
    if (!d->pending) {
        int r = nextFrame(d);
        if (r < 0) return r == AVERROR_EOF ? -1 : -2;
    }
    if (f->width != d->width || f->height != d->height) {
        d->width = f->width;
        d->height = f->height;
        d->pending = 1;
        sws_freeContext(d->sws);
        d->sws = NULL;
        return -3;
    }
    d->pending = 0;
    int range = f->color_range == AVCOL_RANGE_JPEG;
    if (!d->sws || d->swsFormat != f->format || d->swsSpace != f->colorspace || d->swsRange != range) {
        sws_freeContext(d->sws);
        av_frame_free(&d->rgba);
        d->sws = sws_getContext(f->width, f->height, f->format, f->width, f->height, AV_PIX_FMT_RGBA,
                                SWS_BILINEAR, NULL, NULL, NULL);
        if (!d->sws) { fail("sws_getContext failed", 0); return -2; }
        d->rgba = av_frame_alloc();
        d->rgba->format = AV_PIX_FMT_RGBA;
        d->rgba->width = f->width;
        d->rgba->height = f->height;
        int r = av_frame_get_buffer(d->rgba, 64);
        if (r < 0) { fail("av_frame_get_buffer", r); sws_freeContext(d->sws); d->sws = NULL; return -2; }
        const int *coefficients = sws_getCoefficients(f->colorspace);
        int *inv, *table, srcRange, dstRange, brightness, contrast, saturation;
        sws_getColorspaceDetails(d->sws, &inv, &srcRange, &table, &dstRange, &brightness, &contrast, &saturation);
        sws_setColorspaceDetails(d->sws, coefficients, range || srcRange, table, dstRange, brightness, contrast, saturation);
        d->swsFormat = f->format;
        d->swsSpace = f->colorspace;
        d->swsRange = range;
    }
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, d->rgba->data, d->rgba->linesize);
    av_image_copy_plane((uint8_t *) (intptr_t) rgba, f->width * 4, d->rgba->data[0], d->rgba->linesize[0], f->width * 4, f->height);
    return frameMicros(d, 0);
}

JNIEXPORT jboolean VIDEO(nativeSeek)(JNIEnv *env, jclass c, jlong h, jlong micros) {
    return seekDec((Dec *) (intptr_t) h, micros);
}

JNIEXPORT jstring VIDEO(nativeLastError)(JNIEnv *env, jclass c) {
    return lastError[0] ? (*env)->NewStringUTF(env, lastError) : NULL;
}

JNIEXPORT void VIDEO(nativeClose)(JNIEnv *env, jclass c, jlong h) {
    closeDec((Dec *) (intptr_t) h);
}

JNIEXPORT jlong AUDIO(nativeAudioOpen)(JNIEnv *env, jclass c, jstring path) {
    return (jlong) (intptr_t) openDec(env, path, AVMEDIA_TYPE_AUDIO);
}

JNIEXPORT jint AUDIO(nativeAudioSampleRate)(JNIEnv *env, jclass c, jlong h) {
    return ((Dec *) (intptr_t) h)->rate;
}

JNIEXPORT jint AUDIO(nativeAudioChannels)(JNIEnv *env, jclass c, jlong h) {
    return ((Dec *) (intptr_t) h)->channels;
}

JNIEXPORT jlong AUDIO(nativeAudioDurationMicros)(JNIEnv *env, jclass c, jlong h) {
    return durationMicros((Dec *) (intptr_t) h);
}

// Decodes one frame and converts it to 16-bit PCM in d->pcm; a new input format rebuilds the
// resampler and sets d->changed when the output rate or channel count differs.
static int convertFrame(Dec *d) {
    int r = nextFrame(d);
    if (r < 0) return r;
    AVFrame *f = d->frame;
    if (!d->swr || f->format != d->inFormat || f->sample_rate != d->inRate
            || av_channel_layout_compare(&f->ch_layout, &d->inLayout)) {
        AVChannelLayout in, out;
        if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&in, f->ch_layout.nb_channels);
        else av_channel_layout_copy(&in, &f->ch_layout);
        int channels = in.nb_channels > 1 ? 2 : 1;
        av_channel_layout_default(&out, channels);
        swr_free(&d->swr);
        r = swr_alloc_set_opts2(&d->swr, &out, AV_SAMPLE_FMT_S16, f->sample_rate, &in, f->format, f->sample_rate, 0, NULL);
        av_channel_layout_uninit(&in);
        if (r < 0 || (r = swr_init(d->swr)) < 0) { fail("swr_init", r); return r; }
        av_channel_layout_uninit(&d->inLayout);
        av_channel_layout_copy(&d->inLayout, &f->ch_layout);
        d->inFormat = f->format;
        d->inRate = f->sample_rate;
        if (channels != d->channels || f->sample_rate != d->rate) d->changed = 1;
        d->channels = channels;
        d->rate = f->sample_rate;
    }
    int max = swr_get_out_samples(d->swr, f->nb_samples);
    av_fast_malloc(&d->pcm, &d->pcmSize, (size_t) max * d->channels * 2);
    if (!d->pcm) { fail("out of memory", 0); return AVERROR(ENOMEM); }
    r = swr_convert(d->swr, &d->pcm, max, (const uint8_t **) f->extended_data, f->nb_samples);
    if (r < 0) { fail("swr_convert", r); return r; }
    d->pcmTs = frameMicros(d, d->nextTs);
    d->nextTs = d->pcmTs + (int64_t) r * 1000000 / d->rate;
    d->pcmOff = 0;
    d->pcmLen = r * d->channels * 2;
    return 0;
}

JNIEXPORT jint AUDIO(nativeAudioDecode)(JNIEnv *env, jclass c, jlong h, jlong address, jint maxBytes) {
    Dec *d = (Dec *) (intptr_t) h;
    uint8_t *out = (uint8_t *) (intptr_t) address;
    int n = 0;
    while (n < maxBytes && !d->changed) {
        if (!d->pcmLen) {
            int r = convertFrame(d);
            if (r == AVERROR_EOF) break;
            if (r < 0) return -1;
            continue;
        }
        int frameBytes = d->channels * 2;
        int k = FFMIN(d->pcmLen, (maxBytes - n) / frameBytes * frameBytes);
        if (k <= 0) break;
        if (!n) d->chunkTs = d->pcmTs + (int64_t) d->pcmOff / frameBytes * 1000000 / d->rate;
        memcpy(out + n, d->pcm + d->pcmOff, k);
        d->pcmOff += k;
        d->pcmLen -= k;
        n += k;
    }
    if (!n && d->changed) {
        d->changed = 0;
        return -2;
    }
    return n;
}

JNIEXPORT jlong AUDIO(nativeAudioTimestampMicros)(JNIEnv *env, jclass c, jlong h) {
    return ((Dec *) (intptr_t) h)->chunkTs;
}

JNIEXPORT jboolean AUDIO(nativeAudioSeek)(JNIEnv *env, jclass c, jlong h, jlong micros) {
    return seekDec((Dec *) (intptr_t) h, micros);
}

JNIEXPORT void AUDIO(nativeAudioClose)(JNIEnv *env, jclass c, jlong h) {
    closeDec((Dec *) (intptr_t) h);
}
