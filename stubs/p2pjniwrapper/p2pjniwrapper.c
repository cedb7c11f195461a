/*
 * Stand-in for the maker's native P2P library libp2pjniwrapper (the device layer to the cameras),
 * plain: it keeps the contexts, tunnels and connections that the SDK opens in a table and answers
 * from their input. It reaches no server or camera and carries no video or audio.
 * Only the natives that the SDK calls are here (JNI binds them lazily).
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_cydenia_vuesdk_internal_P2PClient_##name

/* P2PClientConstants.P2PErrResult */
enum { OK = 0, ERROR = 1, INTERRUPT = 5, NO_TUNNEL = 15 };
enum { CONTEXT, TUNNEL, CONN };

typedef struct Obj {
    struct Obj *next;
    int kind;
    jlong id;
    jlong parent;         /* a tunnel's context, a connection's tunnel */
    jobject callback;     /* message, tunnel or connection callback object */
    jobject rtcp;
    char camera[128];
    int tunnelId, localPort, remotePort;
    int interrupted, stopped;
    int width, height, fps, bitrate;
    long long audioBytes;
    int hasStats;
    pthread_t stats;
} Obj;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static Obj *objs;
static jlong nextId = 1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved)
{
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static int empty(JNIEnv *env, jstring s)
{
    return s == NULL || (*env)->GetStringLength(env, s) == 0;
}

/* lock held */
static Obj *find(int kind, jlong id)
{
    Obj *o;
    for (o = objs; o; o = o->next) {
        if (o->kind == kind && o->id == id) {
            return o;
        }
    }
    return NULL;
}

/* lock held */
static Obj *add(int kind, jlong parent)
{
    Obj *o = calloc(1, sizeof *o);
    if (o) {
        o->kind = kind;
        o->id = nextId++;
        o->parent = parent;
        o->next = objs;
        objs = o;
    }
    return o;
}

/* lock held: moves the object kind/id, or the children of parent, to the end of a list */
static void take(Obj ***tail, int kind, jlong id, jlong parent)
{
    Obj **pp = &objs, *o;
    while ((o = *pp)) {
        if (parent ? o->parent == parent : (o->kind == kind && o->id == id)) {
            *pp = o->next;
            o->next = NULL;
            o->stopped = 1;
            **tail = o;
            *tail = &o->next;
        } else {
            pp = &o->next;
        }
    }
}

/* Frees an object with everything opened under it; unknown or stale handles are ignored. */
static void release(JNIEnv *env, int kind, jlong id)
{
    Obj *gone = NULL, **tail = &gone, *g;

    pthread_mutex_lock(&lock);
    take(&tail, kind, id, 0);
    for (g = gone; g; g = g->next) {
        take(&tail, 0, 0, g->id);
    }
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);

    while ((g = gone)) {
        gone = g->next;
        if (g->hasStats) {
            pthread_join(g->stats, NULL);
        }
        if (g->callback) {
            (*env)->DeleteGlobalRef(env, g->callback);
        }
        if (g->rtcp) {
            (*env)->DeleteGlobalRef(env, g->rtcp);
        }
        free(g);
    }
}

/* The text after "key": in a flat JSON text, or NULL. */
static const char *after(const char *json, const char *key)
{
    char quoted[32];
    const char *p;

    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    p = strstr(json, quoted);
    return p ? p + strlen(quoted) + strspn(p + strlen(quoted), " \t\r\n:") : NULL;
}

static int number(const char *json, const char *key, int *out)
{
    const char *p = after(json, key);
    char *end;

    if (!p) {
        return 0;
    }
    *out = (int) strtol(p, &end, 10);
    return end != p;
}

/* Reports the connection's RTCP statistics every two seconds until it is released: nothing is
   carried, so nothing is lost and there is no jitter. */
static void *stats(void *arg)
{
    Obj *conn = arg;
    JNIEnv *env;
    jmethodID update;
    jstring type;
    struct timespec next;

    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn->rtcp),
            "onRtcpStatisticsUpdate", "(Ljava/lang/String;IIII)V");
    type = (*env)->NewStringUTF(env, "video");
    pthread_mutex_lock(&lock);
    while (update && !conn->stopped) {
        clock_gettime(CLOCK_REALTIME, &next);
        next.tv_sec += 2;
        while (!conn->stopped && pthread_cond_timedwait(&wake, &lock, &next) != ETIMEDOUT) {
        }
        if (conn->stopped) {
            break;
        }
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, conn->rtcp, update, type, 0, 0, 0, 1);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* A context for the P2P server at host, signed in with the access token. */
JNIEXPORT jlong JNICALL FN(p2pInitWebsocket)(JNIEnv *env, jclass cls, jstring host, jint port,
        jstring origin, jstring path, jstring accessToken, jstring caFile)
{
    Obj *ctx;
    jlong id = 0;

    if (empty(env, host) || empty(env, accessToken)) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    if ((ctx = add(CONTEXT, 0))) {
        id = ctx->id;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL FN(p2pMessagesStart)(JNIEnv *env, jclass cls, jlong p2p,
        jobject messageCallback, jobject errorCallback)
{
    Obj *ctx;
    jint result = ERROR;

    pthread_mutex_lock(&lock);
    if ((ctx = find(CONTEXT, p2p)) && !ctx->callback && messageCallback) {
        ctx->callback = (*env)->NewGlobalRef(env, messageCallback);
        result = OK;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* There is no message loop to break. */
JNIEXPORT void JNICALL FN(p2pBreak)(JNIEnv *env, jclass cls, jlong p2p)
{
}

JNIEXPORT void JNICALL FN(p2pMessagesStop)(JNIEnv *env, jclass cls, jlong p2p)
{
    Obj *ctx;

    pthread_mutex_lock(&lock);
    if ((ctx = find(CONTEXT, p2p)) && ctx->callback) {
        (*env)->DeleteGlobalRef(env, ctx->callback);
        ctx->callback = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(p2pCleanup)(JNIEnv *env, jclass cls, jlong p2p)
{
    release(env, CONTEXT, p2p);
}

/* A tunnel to the camera, through the STUN and TURN servers. */
JNIEXPORT jlong JNICALL FN(p2pTunnelInit)(JNIEnv *env, jclass cls, jlong p2p, jstring uuid,
        jstring cameraId, jobject callback, jint tls, jint tunnelId, jint iceTimeout,
        jstring stunServer, jstring turnServer, jstring turnUser, jstring turnPass, jint forceRelay,
        jstring extra)
{
    Obj *tunnel;
    const char *camera;
    jlong id = 0;

    if (empty(env, cameraId) || empty(env, stunServer) || empty(env, turnServer) || !callback) {
        return 0;
    }
    camera = (*env)->GetStringUTFChars(env, cameraId, NULL);
    pthread_mutex_lock(&lock);
    if (camera && find(CONTEXT, p2p) && (tunnel = add(TUNNEL, p2p))) {
        snprintf(tunnel->camera, sizeof tunnel->camera, "%s", camera);
        tunnel->tunnelId = tunnelId;
        tunnel->callback = (*env)->NewGlobalRef(env, callback);
        id = tunnel->id;
    }
    pthread_mutex_unlock(&lock);
    if (camera) {
        (*env)->ReleaseStringUTFChars(env, cameraId, camera);
    }
    return id;
}

JNIEXPORT jint JNICALL FN(p2pTunnelStart)(JNIEnv *env, jclass cls, jlong tunnelRef)
{
    Obj *tunnel;
    jint result;

    pthread_mutex_lock(&lock);
    tunnel = find(TUNNEL, tunnelRef);
    result = !tunnel ? NO_TUNNEL : tunnel->interrupted ? INTERRUPT : OK;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL FN(p2pTunnelInterrupt)(JNIEnv *env, jclass cls, jlong tunnelRef)
{
    Obj *tunnel;

    pthread_mutex_lock(&lock);
    if ((tunnel = find(TUNNEL, tunnelRef))) {
        tunnel->interrupted = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(p2pTunnelCleanUp)(JNIEnv *env, jclass cls, jlong tunnelRef)
{
    release(env, TUNNEL, tunnelRef);
}

/* A connection through the tunnel from a local port to the camera's port. */
JNIEXPORT jint JNICALL FN(p2pConnInit)(JNIEnv *env, jclass cls, jlong tunnelRef, jint service,
        jint localPort, jint remotePort, jobject callback, jobject rtcpCallback)
{
    Obj *tunnel, *conn;
    jint connId = 0;

    if (localPort < 1 || localPort > 65535 || remotePort < 1 || remotePort > 65535) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    tunnel = find(TUNNEL, tunnelRef);
    if (tunnel && !tunnel->interrupted && (conn = add(CONN, tunnelRef))) {
        memcpy(conn->camera, tunnel->camera, sizeof conn->camera);
        conn->tunnelId = tunnel->tunnelId;
        conn->localPort = localPort;
        conn->remotePort = remotePort;
        conn->callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
        conn->rtcp = rtcpCallback ? (*env)->NewGlobalRef(env, rtcpCallback) : NULL;
        connId = (jint) conn->id;
    }
    pthread_mutex_unlock(&lock);
    return connId;
}

/* Connects and describes the connection; its RTCP statistics start. A camera whose identifier begins
   with "unreachable" does not answer, and its connection gets no description. */
JNIEXPORT jstring JNICALL FN(p2pConnConnect)(JNIEnv *env, jclass cls, jlong connRef)
{
    Obj *conn;
    char description[256];
    int found = 0;

    pthread_mutex_lock(&lock);
    if ((conn = find(CONN, connRef)) && strncmp(conn->camera, "unreachable", 11) != 0) {
        snprintf(description, sizeof description,
                "{\"camera\":\"%s\",\"tunnel\":%d,\"local\":\"127.0.0.1:%d\",\"remotePort\":%d}",
                conn->camera, conn->tunnelId, conn->localPort, conn->remotePort);
        if (conn->rtcp && !conn->hasStats) {
            conn->hasStats = pthread_create(&conn->stats, NULL, stats, conn) == 0;
        }
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found ? (*env)->NewStringUTF(env, description) : NULL;
}

JNIEXPORT void JNICALL FN(p2pConnCleanup)(JNIEnv *env, jclass cls, jlong connRef)
{
    release(env, CONN, connRef);
}

/* Takes a live_stream_format request and confirms the new mode through onTunnelAux. */
JNIEXPORT jint JNICALL FN(p2pTunnelSend)(JNIEnv *env, jclass cls, jlong tunnelRef, jstring format)
{
    Obj *tunnel;
    const char *json = format ? (*env)->GetStringUTFChars(env, format, NULL) : NULL;
    const char *id = json ? after(json, "id") : NULL;
    int width, height, fps, bitrate, valid;
    jobject callback = NULL;
    jint result;
    char aux[160];

    valid = id && strncmp(id, "\"live_stream_format\"", 20) == 0
            && number(json, "width", &width) && number(json, "height", &height)
            && number(json, "fps", &fps) && number(json, "bitrate", &bitrate);
    if (json) {
        (*env)->ReleaseStringUTFChars(env, format, json);
    }
    pthread_mutex_lock(&lock);
    tunnel = find(TUNNEL, tunnelRef);
    result = !tunnel ? NO_TUNNEL : valid ? OK : ERROR;
    if (result == OK) {
        tunnel->width = width;
        tunnel->height = height;
        tunnel->fps = fps;
        tunnel->bitrate = bitrate;
        callback = (*env)->NewLocalRef(env, tunnel->callback);
    }
    pthread_mutex_unlock(&lock);
    if (callback) {
        snprintf(aux, sizeof aux,
                "{\"id\":\"live_stream_mode\",\"data\":{\"width\":%d,\"height\":%d,\"fps\":%d,\"bitrate\":%d}}",
                width, height, fps, bitrate);
        (*env)->CallVoidMethod(env, callback,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onTunnelAux", "(ILjava/lang/String;)V"),
                0, (*env)->NewStringUTF(env, aux));
    }
    return result;
}

/* Takes the tunnel's push-to-talk audio (8-bit PCM) and counts it. */
JNIEXPORT jint JNICALL FN(p2pTunnelSendAudio)(JNIEnv *env, jclass cls, jlong tunnelRef,
        jbyteArray audio, jint length)
{
    Obj *tunnel;
    int valid = audio && length >= 0 && length <= (*env)->GetArrayLength(env, audio);
    jint result;

    pthread_mutex_lock(&lock);
    tunnel = find(TUNNEL, tunnelRef);
    result = !tunnel ? NO_TUNNEL : valid ? OK : ERROR;
    if (result == OK) {
        tunnel->audioBytes += length;
    }
    pthread_mutex_unlock(&lock);
    return result;
}
