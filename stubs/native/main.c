/*
 * Stand-in da biblioteca nativa do jogo (libmain.so): não é o jogo. Serve os métodos native
 * que o lado Java declara. O que o jogo recebe (texto, Enter, logo de guilda, toques) é
 * informado por android.util.Log com a tag "jogo"; o Opus da voz é real, pela libopus.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *what, jstring text) {
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : "";
    char *msg = malloc(strlen(what) + strlen(s) + 3);
    sprintf(msg, "%s: %s", what, s);
    if (text) (*env)->ReleaseStringUTFChars(env, text, s);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "jogo"), (*env)->NewStringUTF(env, msg));
    free(msg);
}

JNIEXPORT void JNICALL Java_com_obvotro_client_MainActivity_nativeInputText(JNIEnv *env, jclass c, jstring text) {
    report(env, "nativeInputText", text);
}

JNIEXPORT void JNICALL Java_com_obvotro_client_MainActivity_nativeInputEnter(JNIEnv *env, jclass c) {
    report(env, "nativeInputEnter", NULL);
}

JNIEXPORT void JNICALL Java_com_obvotro_client_MainActivity_nativeInputClosed(JNIEnv *env, jclass c) {
    report(env, "nativeInputClosed", NULL);
}

JNIEXPORT void JNICALL Java_com_obvotro_client_MainActivity_nativeGuildLogoResult(JNIEnv *env, jclass c, jstring pixels) {
    report(env, "nativeGuildLogoResult", pixels);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeTouch(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d %.0f %.0f", action, x, y);
    report(env, "onNativeTouch", (*env)->NewStringUTF(env, buf));
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeClipboardChanged(JNIEnv *env, jclass c) {
    report(env, "onNativeClipboardChanged", NULL);
}

/* Voz: 48 kHz mono, quadros de 960 amostras; um decodificador por id de fluxo. */
struct stream { int id; OpusDecoder *dec; struct stream *next; };
static struct stream *streams;
static OpusEncoder *encoder;
static pthread_mutex_t codec_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jbyteArray JNICALL Java_com_obvotro_client_AndroidVoice_encode(JNIEnv *env, jclass c, jshortArray pcm) {
    if ((*env)->GetArrayLength(env, pcm) != 960) return NULL;
    jshort samples[960];
    unsigned char out[1275];
    (*env)->GetShortArrayRegion(env, pcm, 0, 960, samples);
    pthread_mutex_lock(&codec_lock);
    int err = OPUS_OK, n = -1;
    if (!encoder) encoder = opus_encoder_create(48000, 1, OPUS_APPLICATION_VOIP, &err);
    if (encoder) n = opus_encode(encoder, samples, 960, out, sizeof out);
    pthread_mutex_unlock(&codec_lock);
    if (n < 1) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
    return result;
}

JNIEXPORT jshortArray JNICALL Java_com_obvotro_client_AndroidVoice_decode(JNIEnv *env, jclass c, jint id, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < 1 || len > 1275) return NULL;
    unsigned char in[1275];
    jshort samples[960] = {0};
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) in);
    pthread_mutex_lock(&codec_lock);
    struct stream *s = streams;
    while (s && s->id != id) s = s->next;
    if (!s) {
        int err = OPUS_OK;
        OpusDecoder *dec = opus_decoder_create(48000, 1, &err);
        if (dec) {
            s = malloc(sizeof *s);
            s->id = id;
            s->dec = dec;
            s->next = streams;
            streams = s;
        }
    }
    int n = s ? opus_decode(s->dec, in, len, samples, 960, 0) : -1;
    pthread_mutex_unlock(&codec_lock);
    if (n < 0) return NULL;
    jshortArray result = (*env)->NewShortArray(env, 960);
    (*env)->SetShortArrayRegion(env, result, 0, 960, samples);
    return result;
}

JNIEXPORT void JNICALL Java_com_obvotro_client_AndroidVoice_resetCodec(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&codec_lock);
    while (streams) {
        struct stream *next = streams->next;
        opus_decoder_destroy(streams->dec);
        free(streams);
        streams = next;
    }
    if (encoder) opus_encoder_destroy(encoder);
    encoder = NULL;
    pthread_mutex_unlock(&codec_lock);
}
