/*
 * Stand-in for libneutronmp, the app's native audio and UI engine, which is not rebuilt here.
 * It keeps the engine's settings in a name -> value table. Every other call prints one line,
 * its name and its arguments, to standard output (and appends it to the file that the
 * environment variable NEUTRONMP_TRACE names, if any) and returns 0, false or null.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ralbenex_mp_NeutronMP_##name
#define S(i, s) str(env, s, b[i])

static void say(const char *fmt, ...) {
    const char *trace = getenv("NEUTRONMP_TRACE");
    FILE *outs[2] = {stdout, trace ? fopen(trace, "a") : NULL};
    for (int i = 0; i < 2; i++) {
        if (!outs[i]) continue;
        va_list ap;
        va_start(ap, fmt);
        vfprintf(outs[i], fmt, ap);
        va_end(ap);
        fputc('\n', outs[i]);
        fflush(outs[i]);
    }
    if (outs[1]) fclose(outs[1]);
}

/* The Java string in UTF-8, copied to buf, or "null". */
static const char *str(JNIEnv *env, jstring s, char buf[1024]) {
    if (!s) return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, 1024, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* The Java string in UTF-8, in memory of its own, or NULL. */
static char *copy(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

struct setting { char *name, *value; struct setting *next; };
static struct setting *settings;

static struct setting *find(const char *name) {
    struct setting *e = settings;
    while (e && strcmp(e->name, name)) e = e->next;
    return e;
}

FN(jstring, APPSettingGet)(JNIEnv *env, jclass c, jstring name) {
    char *n = copy(env, name);
    struct setting *e = n ? find(n) : NULL;
    free(n);
    return e && e->value ? (*env)->NewStringUTF(env, e->value) : NULL;
}

FN(void, APPSettingSet)(JNIEnv *env, jclass c, jstring name, jstring value, jboolean apply) {
    char *n = copy(env, name);
    if (!n) return;
    struct setting *e = find(n);
    if (!e) {
        e = calloc(1, sizeof *e);
        e->name = n;
        e->next = settings;
        settings = e;
    } else {
        free(n);
    }
    free(e->value);
    e->value = copy(env, value);
}

FN(jstring, APPStringGet)(JNIEnv *env, jclass c, jstring name) {
    return name;
}

FN(jobjectArray, APPMlibTreeLeaf)(JNIEnv *env, jclass c, jstring a, jstring b2) {
    char b[2][1024];
    say("APPMlibTreeLeaf %s %s", S(0, a), S(1, b2));
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/Object"), NULL);
}

FN(jint, APPStart)(JNIEnv *env, jclass c, jobject service, jint i1, jint i2, jint i3, jint i4,
                   jstring s5, jstring s6, jstring s7, jstring s8, jstring s9, jstring s10,
                   jstring s11, jstring s12, jstring s13, jstring s14, jstring s15) {
    char b[11][1024];
    say("APPStart %d %d %d %d %s %s %s %s %s %s %s %s %s %s %s", i1, i2, i3, i4, S(0, s5), S(1, s6),
        S(2, s7), S(3, s8), S(4, s9), S(5, s10), S(6, s11), S(7, s12), S(8, s13), S(9, s14), S(10, s15));
    return 0;
}

FN(void, APPStop)(JNIEnv *env, jclass c) { say("APPStop"); }

FN(void, COREClipboardResult)(JNIEnv *env, jclass c, jstring s) {
    char b[1][1024];
    say("COREClipboardResult %s", S(0, s));
}

FN(jint, APPRunOneFrame)(JNIEnv *env, jclass c) {
    say("APPRunOneFrame");
    return 0;
}

FN(jboolean, APPIsReadyToTerminate)(JNIEnv *env, jclass c, jint i) {
    say("APPIsReadyToTerminate %d", i);
    return JNI_FALSE;
}

FN(jboolean, APPNotify)(JNIEnv *env, jclass c, jboolean z0, jboolean z1, jboolean z2, jboolean z3,
                        jstring s4, jstring s5, jstring s6, jstring s7) {
    char b[4][1024];
    say("APPNotify %d %d %d %d %s %s %s %s", z0, z1, z2, z3, S(0, s4), S(1, s5), S(2, s6), S(3, s7));
    return JNI_FALSE;
}

FN(void, APPUserFolder)(JNIEnv *env, jclass c, jstring s, jboolean z1, jboolean z2) {
    char b[1][1024];
    say("APPUserFolder %s %d %d", S(0, s), z1, z2);
}

FN(void, COREAction)(JNIEnv *env, jclass c, jint i0, jint i1, jint i2, jlong l3) {
    say("COREAction %d %d %d %lld", i0, i1, i2, (long long) l3);
}

FN(void, COREOnPlayFile)(JNIEnv *env, jclass c, jstring s, jint i) {
    char b[1][1024];
    say("COREOnPlayFile %s %d", S(0, s), i);
}

FN(jboolean, UIOnVisible)(JNIEnv *env, jclass c, jboolean z0, jboolean z1, jboolean z2) {
    say("UIOnVisible %d %d %d", z0, z1, z2);
    return JNI_FALSE;
}

FN(void, INPOnTouchDown)(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat p) {
    say("INPOnTouchDown %d %g %g %g", i, x, y, p);
}

FN(void, INPOnTouchMove)(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat p) {
    say("INPOnTouchMove %d %g %g %g", i, x, y, p);
}

FN(void, INPOnTouchUp)(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat p) {
    say("INPOnTouchUp %d %g %g %g", i, x, y, p);
}

FN(void, INPOnMouseWheel)(JNIEnv *env, jclass c, jint i) { say("INPOnMouseWheel %d", i); }

FN(jboolean, UIOnBackButton)(JNIEnv *env, jclass c) {
    say("UIOnBackButton");
    return JNI_FALSE;
}

FN(jboolean, UIRestart)(JNIEnv *env, jclass c) {
    say("UIRestart");
    return JNI_FALSE;
}

FN(jboolean, EXTAssetsNeedUpdate)(JNIEnv *env, jclass c, jstring s) {
    char b[1][1024];
    say("EXTAssetsNeedUpdate %s", S(0, s));
    return JNI_FALSE;
}

FN(void, UIOnDisplaySize)(JNIEnv *env, jclass c, jint i0, jint i1, jint i2, jint i3) {
    say("UIOnDisplaySize %d %d %d %d", i0, i1, i2, i3);
}

FN(void, UIOnOrientationReverse)(JNIEnv *env, jclass c, jboolean z) { say("UIOnOrientationReverse %d", z); }

FN(void, COREUsbDevice)(JNIEnv *env, jclass c, jstring s, jlong l, jboolean z) {
    char b[1][1024];
    say("COREUsbDevice %s %lld %s", S(0, s), (long long) l, z ? "true" : "false");
}
