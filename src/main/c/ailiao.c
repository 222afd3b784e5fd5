/* JNI side of com.taldelor.jni.Native: hands each call on to Opus and speexdsp. Handles are pointers. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <opus/opus.h>
#include <speex/speex_jitter.h>
#include <speex/speex_resampler.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define FN(name) JNICALL Java_com_taldelor_jni_Native_##name
#define MIN(a, b) ((a) < (b) ? (a) : (b))

static jint alen(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

/* ---- Opus: the handle points to the codec state and its channel count ---- */
typedef struct { int ch; void *st; } Coder;

static jlong coder(int ch, void *st) {
    Coder *k = malloc(sizeof *k);
    k->ch = ch; k->st = st;
    return (jlong)(intptr_t)k;
}

JNIEXPORT jlong FN(ailiaoEncoderCreate)(JNIEnv *env, jclass c, jint rate, jint ch, jint app) {
    int err;
    OpusEncoder *st = opus_encoder_create(rate, ch, app, &err);
    return err == OPUS_OK ? coder(ch, st) : 0;
}

JNIEXPORT jint FN(ailiaoEncoderCtl)(JNIEnv *env, jclass c, jlong h, jint request, jint value) {
    return h ? opus_encoder_ctl(((Coder *)(intptr_t)h)->st, request, (opus_int32)value) : OPUS_BAD_ARG;
}

JNIEXPORT jint FN(ailiaoEncode)(JNIEnv *env, jclass c, jlong h, jshortArray pcm, jint frame, jbyteArray data, jint max) {
    Coder *k = (Coder *)(intptr_t)h;
    if (!k || !data || frame <= 0 || (jlong)frame * k->ch > alen(env, pcm)) return OPUS_BAD_ARG;
    max = MIN(max, alen(env, data)); /* never write past the Java array */
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_encode(k->st, in, frame, (unsigned char *)out, max);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}

JNIEXPORT void FN(ailiaoEncoderDestroy)(JNIEnv *env, jclass c, jlong h) {
    Coder *k = (Coder *)(intptr_t)h;
    if (k) { opus_encoder_destroy(k->st); free(k); }
}

JNIEXPORT jlong FN(ailiaoDecoderCreate)(JNIEnv *env, jclass c, jint rate, jint ch) {
    int err;
    OpusDecoder *st = opus_decoder_create(rate, ch, &err);
    return err == OPUS_OK ? coder(ch, st) : 0;
}

/* null data conceals a lost packet */
JNIEXPORT jint FN(ailiaoDecodeFloat)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint len, jfloatArray pcm, jint frame, jint fec) {
    Coder *k = (Coder *)(intptr_t)h;
    if (!k || !pcm) return OPUS_BAD_ARG;
    frame = MIN(frame, alen(env, pcm) / k->ch);
    jbyte *in = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jfloat *out = (*env)->GetFloatArrayElements(env, pcm, NULL);
    int n = opus_decode_float(k->st, (unsigned char *)in, in ? MIN(len, alen(env, data)) : 0, out, frame, fec);
    (*env)->ReleaseFloatArrayElements(env, pcm, out, 0);
    if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return n;
}

JNIEXPORT void FN(ailiaoDecoderDestroy)(JNIEnv *env, jclass c, jlong h) {
    Coder *k = (Coder *)(intptr_t)h;
    if (k) { opus_decoder_destroy(k->st); free(k); }
}

JNIEXPORT jint FN(ailiaoPacketGetFrames)(JNIEnv *env, jclass c, jbyteArray data, jint len) {
    len = MIN(len, alen(env, data));
    if (len <= 0) return OPUS_BAD_ARG;
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_packet_get_nb_frames((unsigned char *)p, len);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return n;
}

JNIEXPORT jint FN(ailiaoPacketGetSamplesPerFrame)(JNIEnv *env, jclass c, jbyteArray data, jint rate) {
    jbyte toc;
    if (alen(env, data) < 1) return OPUS_BAD_ARG;
    (*env)->GetByteArrayRegion(env, data, 0, 1, &toc);
    return opus_packet_get_samples_per_frame((unsigned char *)&toc, rate);
}

/* ---- speexdsp jitter buffer; JitterBufferPacket fields are copied both ways ---- */
static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void read_packet(JNIEnv *env, jobject o, JitterBufferPacket *p) {
    memset(p, 0, sizeof *p);
    p->len = (*env)->GetIntField(env, o, fid(env, o, "len", "I"));
    p->timestamp = (*env)->GetIntField(env, o, fid(env, o, "timestamp", "I"));
    p->span = (*env)->GetIntField(env, o, fid(env, o, "span", "I"));
    p->sequence = (*env)->GetIntField(env, o, fid(env, o, "sequence", "I"));
}

static void write_packet(JNIEnv *env, jobject o, const JitterBufferPacket *p) {
    (*env)->SetIntField(env, o, fid(env, o, "len", "I"), p->len);
    (*env)->SetIntField(env, o, fid(env, o, "timestamp", "I"), p->timestamp);
    (*env)->SetIntField(env, o, fid(env, o, "span", "I"), p->span);
    (*env)->SetIntField(env, o, fid(env, o, "sequence", "I"), p->sequence);
}

static jbyteArray packet_data(JNIEnv *env, jobject o) {
    return (*env)->GetObjectField(env, o, fid(env, o, "data", "[B"));
}

JNIEXPORT jlong FN(ailiao_1buffer_1init)(JNIEnv *env, jclass c, jint step) {
    return (jlong)(intptr_t)jitter_buffer_init(step);
}

JNIEXPORT void FN(ailiao_1buffer_1put)(JNIEnv *env, jclass c, jlong h, jobject packet) {
    JitterBufferPacket p;
    if (!h || !packet) return;
    jbyteArray data = packet_data(env, packet);
    if (!data) return;
    read_packet(env, packet, &p);
    p.len = MIN(p.len, (spx_uint32_t)alen(env, data));
    p.data = (char *)(*env)->GetByteArrayElements(env, data, NULL);
    jitter_buffer_put((JitterBuffer *)(intptr_t)h, &p); /* the buffer keeps its own copy */
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)p.data, JNI_ABORT);
}

JNIEXPORT jint FN(ailiao_1buffer_1get)(JNIEnv *env, jclass c, jlong h, jobject packet, jint span, jintArray offset) {
    JitterBufferPacket p;
    spx_int32_t off = 0;
    if (!h || !packet) return JITTER_BUFFER_BAD_ARGUMENT;
    jbyteArray data = packet_data(env, packet);
    int n = alen(env, data);
    read_packet(env, packet, &p);
    p.len = n;
    p.data = malloc(n ? n : 1);
    int r = jitter_buffer_get((JitterBuffer *)(intptr_t)h, &p, span, offset ? &off : NULL);
    if (r != JITTER_BUFFER_OK) p.len = 0;
    if (p.len) (*env)->SetByteArrayRegion(env, data, 0, p.len, (jbyte *)p.data);
    free(p.data);
    write_packet(env, packet, &p);
    if (offset && alen(env, offset) > 0) (*env)->SetIntArrayRegion(env, offset, 0, 1, &off);
    return r;
}

JNIEXPORT jint FN(ailiao_1buffer_1get_1pointer_1timestamp)(JNIEnv *env, jclass c, jlong h) {
    return h ? (jint)jitter_buffer_get_pointer_timestamp((JitterBuffer *)(intptr_t)h) : 0;
}

JNIEXPORT void FN(ailiao_1buffer_1tick)(JNIEnv *env, jclass c, jlong h) {
    if (h) jitter_buffer_tick((JitterBuffer *)(intptr_t)h);
}

JNIEXPORT jint FN(ailiao_1buffer_1ctl)(JNIEnv *env, jclass c, jlong h, jint request, jintArray value) {
    spx_int32_t v = 0;
    if (!h) return JITTER_BUFFER_BAD_ARGUMENT;
    int has = alen(env, value) > 0;
    if (has) (*env)->GetIntArrayRegion(env, value, 0, 1, &v);
    int r = jitter_buffer_ctl((JitterBuffer *)(intptr_t)h, request, &v);
    if (has) (*env)->SetIntArrayRegion(env, value, 0, 1, &v);
    return r;
}

JNIEXPORT jint FN(ailiao_1buffer_1update_1delay)(JNIEnv *env, jclass c, jlong h, jobject packet, jintArray offset) {
    JitterBufferPacket p;
    spx_int32_t off = 0;
    if (!h) return 0;
    if (packet) read_packet(env, packet, &p);
    int r = jitter_buffer_update_delay((JitterBuffer *)(intptr_t)h, packet ? &p : NULL, offset ? &off : NULL);
    if (offset && alen(env, offset) > 0) (*env)->SetIntArrayRegion(env, offset, 0, 1, &off);
    return r;
}

JNIEXPORT void FN(ailiao_1buffer_1destroy)(JNIEnv *env, jclass c, jlong h) {
    if (h) jitter_buffer_destroy((JitterBuffer *)(intptr_t)h);
}

/* ---- speexdsp resampler ---- */
JNIEXPORT jlong FN(ailiao_1resampler_1init)(JNIEnv *env, jclass c, jint ch, jint in, jint out, jint quality) {
    int err;
    return (jlong)(intptr_t)speex_resampler_init(ch, in, out, quality, &err);
}

JNIEXPORT jint FN(ailiao_1resampler_1process_1int)(JNIEnv *env, jclass c, jlong h, jint channel,
        jshortArray in, jintArray inLen, jshortArray out, jintArray outLen) {
    jint il, ol;
    if (!h || !in || !out || alen(env, inLen) < 1 || alen(env, outLen) < 1) return RESAMPLER_ERR_BAD_STATE;
    (*env)->GetIntArrayRegion(env, inLen, 0, 1, &il);
    (*env)->GetIntArrayRegion(env, outLen, 0, 1, &ol);
    spx_uint32_t i = MIN(il, alen(env, in)), o = MIN(ol, alen(env, out));
    jshort *ip = (*env)->GetShortArrayElements(env, in, NULL);
    jshort *op = (*env)->GetShortArrayElements(env, out, NULL);
    int r = speex_resampler_process_int((SpeexResamplerState *)(intptr_t)h, channel, ip, &i, op, &o);
    (*env)->ReleaseShortArrayElements(env, out, op, 0);
    (*env)->ReleaseShortArrayElements(env, in, ip, JNI_ABORT);
    il = i; ol = o;
    (*env)->SetIntArrayRegion(env, inLen, 0, 1, &il);
    (*env)->SetIntArrayRegion(env, outLen, 0, 1, &ol);
    return r;
}

JNIEXPORT void FN(ailiao_1resampler_1destroy)(JNIEnv *env, jclass c, jlong h) {
    if (h) speex_resampler_destroy((SpeexResamplerState *)(intptr_t)h);
}

/* ---- the one echo canceller, followed by the preprocessor with VAD ---- */
static pthread_mutex_t ec_lock = PTHREAD_MUTEX_INITIALIZER;
static SpeexEchoState *echo;
static SpeexPreprocessState *pre;
static int ec_rate, ec_frame;

/* copies up to len samples of a Java array into the n-sample dst, zero-filling the rest */
static void get_frame(JNIEnv *env, jshortArray a, jint len, jshort *dst, int n) {
    int m = MIN(MIN(len, n), alen(env, a));
    memset(dst, 0, n * sizeof *dst);
    if (m > 0) (*env)->GetShortArrayRegion(env, a, 0, m, dst);
}

static void ec_reset(void) {
    int on = 1;
    speex_echo_state_reset(echo);
    if (pre) speex_preprocess_state_destroy(pre);
    pre = speex_preprocess_state_init(ec_frame, ec_rate);
    speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_VAD, &on);
}

JNIEXPORT void FN(ailiaoCreate)(JNIEnv *env, jclass c, jint rate, jint frame) {
    pthread_mutex_lock(&ec_lock);
    if (echo) speex_echo_state_destroy(echo);
    ec_rate = rate; ec_frame = frame;
    echo = speex_echo_state_init(frame, rate / 5); /* 200 ms tail */
    speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &ec_rate);
    ec_reset();
    pthread_mutex_unlock(&ec_lock);
}

JNIEXPORT void FN(ailiaoReset)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&ec_lock);
    if (echo) ec_reset();
    pthread_mutex_unlock(&ec_lock);
}

JNIEXPORT void FN(ailiaoBufferFarend)(JNIEnv *env, jclass c, jshortArray farend, jint len) {
    pthread_mutex_lock(&ec_lock);
    if (echo) {
        jshort far[ec_frame];
        get_frame(env, farend, len, far, ec_frame);
        speex_echo_playback(echo, far);
    }
    pthread_mutex_unlock(&ec_lock);
}

/* returns the VAD flag: 1 speech, 0 not */
JNIEXPORT jint FN(ailiaoProcess)(JNIEnv *env, jclass c, jshortArray neared, jshortArray playback, jshortArray out, jint len, jint disableAec) {
    int vad = 0;
    pthread_mutex_lock(&ec_lock);
    if (echo) {
        jshort near[ec_frame], play[ec_frame], res[ec_frame];
        get_frame(env, neared, len, near, ec_frame);
        if (disableAec) memcpy(res, near, sizeof res);
        else if (playback) { get_frame(env, playback, len, play, ec_frame); speex_echo_cancellation(echo, near, play, res); }
        else speex_echo_capture(echo, near, res);
        speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_ECHO_STATE, disableAec ? NULL : echo);
        vad = speex_preprocess_run(pre, res) ? 1 : 0;
        int n = MIN(MIN(len, ec_frame), alen(env, out));
        if (n > 0) (*env)->SetShortArrayRegion(env, out, 0, n, res);
    }
    pthread_mutex_unlock(&ec_lock);
    return vad;
}

/* ---- device models ---- */
/* models whose platform echo canceller is used instead of speex's (examples; extend as devices are verified) */
static const char *aec_models[] = { "Nexus 5", "Nexus 6P", "Pixel 2" };
/* audio mode (AudioManager.MODE_*), stream type (AudioManager.STREAM_*), mic (MediaRecorder.AudioSource.*); row 0 is the default */
static const struct { const char *model; int mode, stream, mic; } settings_rows[] = {
    { "", 0 /* MODE_NORMAL */, 3 /* STREAM_MUSIC */, 1 /* MIC */ },
    { "Nexus 5", 3 /* MODE_IN_COMMUNICATION */, 0 /* STREAM_VOICE_CALL */, 7 /* VOICE_COMMUNICATION */ },
};

static int model_is(JNIEnv *env, jbyteArray model, jint len, const char *name) {
    len = MIN(len, alen(env, model));
    if (len < 0 || (size_t)len != strlen(name)) return 0;
    jbyte buf[len + 1];
    if (len) (*env)->GetByteArrayRegion(env, model, 0, len, buf);
    return memcmp(buf, name, len) == 0;
}

JNIEXPORT jboolean FN(ailiaoSupportedModels)(JNIEnv *env, jclass c, jbyteArray model, jint len) {
    for (size_t i = 0; i < sizeof aec_models / sizeof *aec_models; i++)
        if (model_is(env, model, len, aec_models[i])) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT void FN(ailiaoSettings)(JNIEnv *env, jclass c, jbyteArray model, jint len, jintArray settings) {
    size_t row = 0;
    for (size_t i = 1; i < sizeof settings_rows / sizeof *settings_rows; i++)
        if (model_is(env, model, len, settings_rows[i].model)) row = i;
    jint v[3] = { settings_rows[row].mode, settings_rows[row].stream, settings_rows[row].mic };
    int n = MIN(3, alen(env, settings));
    if (n > 0) (*env)->SetIntArrayRegion(env, settings, 0, n, v);
}
