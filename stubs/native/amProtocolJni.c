/*
 * Stand-in for the maker's native protocol library (libamProtocolJni.so and
 * libamProtocolJni_2.2.so), which can't be had. It implements the natives that
 * the project's code calls, talks to the stand-in meeting server
 * (stubs/server/MeetingServer.java) over one TCP connection and calls back the
 * static callbacks of ActiveMeeting7Activity from a reader thread.
 * Wire frame: [int kind][int len][payload len bytes], ints little-endian.
 * Video "compression" is NV21 -> RGB565: [int w][int h][w*h*2 bytes].
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>

#define FN(name) Java_com_lanrator_android_ActiveMeeting7_ActiveMeeting7Activity_##name

enum { C_LOGIN = 1, C_ENTER_ROOM, C_LOGOUT, C_CHAT, C_STATUS, C_OPEN_VIDEO, C_EWB, C_VOICE, C_VIDEO, C_DOWNLOAD };
enum { S_STATUS = 1, S_EWB, S_VOICE, S_VIDEO, S_SCREEN, S_FILE };
enum { CNTS_LoginFailed = 1, CNTS_EWBPage = 8, CNTS_EWBFileDown = 9, CNTS_KICKOUT = 18 };
#define ERR_INTERNET 6
#define MAX_FRAME (64 * 1024 * 1024)

static JavaVM *g_vm;
static jclass g_cls;
static jmethodID m_status, m_ewb, m_voc, m_video, m_scr;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;	/* connection state and sends */
static int g_fd = -1;
static unsigned g_gen;
static char g_name[256], g_pass[256], g_dir[1024];
static int g_nameLen, g_passLen, g_anonymous;
static int g_drawMode, g_algorithm, g_aec[3];

static pthread_mutex_t g_bufLock = PTHREAD_MUTEX_INITIALIZER;
static struct { jbyteArray ref; } g_bufs[3];	/* 0,1 videos, 2 screen */

typedef struct { int w, h; jbyteArray buf; } Encoder;
typedef struct { unsigned gen; char host[256]; int port; } ConnArgs;

static void putInt(unsigned char *p, int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int getInt(const unsigned char *p)
{
	return (int)((unsigned)p[0] | (unsigned)p[1] << 8 | (unsigned)p[2] << 16 | (unsigned)p[3] << 24);
}

/* copies at most cap bytes (and at most len if len >= 0) of a Java byte[] (NULL = empty) */
static int copyBytes(JNIEnv *env, jbyteArray a, int len, char *out, int cap)
{
	int n = a ? (*env)->GetArrayLength(env, a) : 0;
	if (len >= 0 && len < n) n = len;
	if (n > cap) n = cap;
	if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
	return n;
}

static int sendAll(int fd, const void *p, size_t n)
{
	const char *c = p;
	while (n > 0) {
		ssize_t k = send(fd, c, n, MSG_NOSIGNAL);
		if (k <= 0) return -1;
		c += k;
		n -= (size_t)k;
	}
	return 0;
}

/* one frame: header, then up to three payload parts */
static int sendFrame(int kind, const void *a, int na, const void *b, int nb, const void *c, int nc)
{
	unsigned char hdr[8];
	int r = -1;
	putInt(hdr, kind);
	putInt(hdr + 4, na + nb + nc);
	pthread_mutex_lock(&g_lock);
	if (g_fd >= 0)
		r = (sendAll(g_fd, hdr, 8) || (na && sendAll(g_fd, a, na)) || (nb && sendAll(g_fd, b, nb))
			|| (nc && sendAll(g_fd, c, nc))) ? -1 : 0;
	pthread_mutex_unlock(&g_lock);
	return r;
}

/* sends a frame: prefix bytes, then (the first len bytes of) a Java array */
static int sendArray(JNIEnv *env, int kind, const unsigned char *pre, int npre, jbyteArray a, int len)
{
	int n = a ? (*env)->GetArrayLength(env, a) : 0, r;
	if (len < 0 || len > n) len = n;
	char *data = malloc(len > 0 ? len : 1);
	if (!data) return -1;
	if (len > 0) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)data);
	r = sendFrame(kind, pre, npre, data, len, NULL, 0);
	free(data);
	return r;
}

/* stops the current connection without any report from its reader thread */
static void dropConnection(int sendLogout)
{
	pthread_mutex_lock(&g_lock);
	g_gen++;
	if (g_fd >= 0) {
		if (sendLogout) {
			unsigned char hdr[8];
			putInt(hdr, C_LOGOUT);
			putInt(hdr + 4, 0);
			sendAll(g_fd, hdr, 8);
		}
		shutdown(g_fd, SHUT_RDWR);	/* the reader thread closes it */
		g_fd = -1;
	}
	pthread_mutex_unlock(&g_lock);
}

static int isCurrent(unsigned gen)
{
	pthread_mutex_lock(&g_lock);
	int r = gen == g_gen;
	pthread_mutex_unlock(&g_lock);
	return r;
}

static void checkException(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jbyteArray newArray(JNIEnv *env, const void *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

/* callbackStatus, callbackEWBData or callbackVocData with a byte[] of exactly n bytes */
static void reportBytes(JNIEnv *env, jmethodID m, const void *p, int n, int status)
{
	jbyteArray a = newArray(env, p, n);
	if (!a) { checkException(env); return; }
	if (m == m_voc)
		(*env)->CallStaticVoidMethod(env, g_cls, m, a, n);
	else
		(*env)->CallStaticVoidMethod(env, g_cls, m, a, n, status);
	checkException(env);
	(*env)->DeleteLocalRef(env, a);
}

static void frameCallback(JNIEnv *env, int index, int w, int h)
{
	if (index == 2)
		(*env)->CallStaticVoidMethod(env, g_cls, m_scr, w, h);
	else
		(*env)->CallStaticVoidMethod(env, g_cls, m_video, w, h, index);
	checkException(env);
}

/* writes RGB565 pixels into the buffer set for index; asks Java for one when missing */
static void deliverFrame(JNIEnv *env, int index, int w, int h, const unsigned char *rgb, int n)
{
	int need = w * h * 2;
	if (index < 0 || index > 2 || w <= 0 || h <= 0 || n < need) return;
	for (int attempt = 0; attempt < 2; attempt++) {
		jbyteArray a = NULL;
		pthread_mutex_lock(&g_bufLock);
		if (g_bufs[index].ref && (*env)->GetArrayLength(env, g_bufs[index].ref) == need)
			a = (*env)->NewLocalRef(env, g_bufs[index].ref);
		pthread_mutex_unlock(&g_bufLock);
		if (a) {
			(*env)->SetByteArrayRegion(env, a, 0, need, (const jbyte *)rgb);
			(*env)->DeleteLocalRef(env, a);
			frameCallback(env, index, w, h);
			return;
		}
		if (attempt == 0) frameCallback(env, index, w, h);	/* Java sets the buffer in it */
	}
}

static void saveFile(JNIEnv *env, const unsigned char *p, int n)
{
	if (n < 8) return;
	int type = getInt(p), nameLen = getInt(p + 4);
	if (nameLen <= 0 || nameLen > 255 || 8 + nameLen > n) return;
	char name[256], path[1300];
	memcpy(name, p + 8, nameLen);
	name[nameLen] = 0;
	for (char *c = name; *c; c++) if (*c == '/') *c = '_';
	pthread_mutex_lock(&g_lock);
	snprintf(path, sizeof path, "%s%s", g_dir, name);
	pthread_mutex_unlock(&g_lock);
	FILE *f = fopen(path, "wb");
	if (!f) { perror(path); return; }
	size_t len = (size_t)(n - 8 - nameLen);
	int ok = fwrite(p + 8 + nameLen, 1, len, f) == len;
	ok = (fclose(f) == 0) && ok;
	if (!ok) { perror(path); return; }
	unsigned char info[4 + 256 + 1];
	putInt(info, nameLen);
	memcpy(info + 4, name, nameLen);
	info[4 + nameLen] = (unsigned char)type;
	reportBytes(env, m_ewb, info, 4 + nameLen + 1, CNTS_EWBFileDown);
}

static int recvAll(int fd, void *p, size_t n)
{
	char *c = p;
	while (n > 0) {
		ssize_t k = recv(fd, c, n, 0);
		if (k <= 0) return -1;
		c += k;
		n -= (size_t)k;
	}
	return 0;
}

static int connectTo(const char *host, int port)
{
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		struct timeval tv = { 10, 0 }, none = { 0, 0 };	/* connect timeout on Linux */
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) { close(fd); fd = -1; continue; }
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
		int one = 1;
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	}
	freeaddrinfo(res);
	return fd;
}

static void *readerThread(void *arg)
{
	ConnArgs *ca = arg;
	unsigned gen = ca->gen;
	JNIEnv *env;
	unsigned char err = ERR_INTERNET, hdr[8];
	int kicked = 0;
	if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK) { free(ca); return NULL; }
	int fd = connectTo(ca->host, ca->port);
	free(ca);
	pthread_mutex_lock(&g_lock);
	int current = gen == g_gen;
	if (current && fd >= 0) {
		unsigned char login[12 + 4 + 512];
		int n = 0;
		putInt(login, g_anonymous); putInt(login + 4, 3); putInt(login + 8, g_nameLen);
		memcpy(login + 12, g_name, g_nameLen);
		n = 12 + g_nameLen;
		putInt(login + n, g_passLen);
		memcpy(login + n + 4, g_pass, g_passLen);
		n += 4 + g_passLen;
		putInt(hdr, C_LOGIN);
		putInt(hdr + 4, n);
		if (sendAll(fd, hdr, 8) == 0 && sendAll(fd, login, n) == 0) g_fd = fd;
		else { close(fd); fd = -1; }
	}
	pthread_mutex_unlock(&g_lock);
	if (!current) {
		if (fd >= 0) close(fd);
	} else if (fd < 0) {
		reportBytes(env, m_status, &err, 1, CNTS_LoginFailed);
	} else {
		unsigned char *p = NULL;
		while (recvAll(fd, hdr, 8) == 0) {
			int kind = getInt(hdr), n = getInt(hdr + 4);
			if (n < 0 || n > MAX_FRAME || !(p = malloc(n ? n : 1))) break;
			if (recvAll(fd, p, n) != 0 || !isCurrent(gen)) break;
			if (kind == S_STATUS && n >= 4) {
				int status = getInt(p);
				if (status == CNTS_KICKOUT) kicked = 1;
				reportBytes(env, m_status, p + 4, n - 4, status);
			} else if (kind == S_EWB) {
				reportBytes(env, m_ewb, p, n, CNTS_EWBPage);
			} else if (kind == S_VOICE && n >= 4) {
				reportBytes(env, m_voc, p + 4, n - 4, 0);
			} else if (kind == S_VIDEO && n >= 12) {
				deliverFrame(env, getInt(p), getInt(p + 4), getInt(p + 8), p + 12, n - 12);
			} else if (kind == S_SCREEN && n >= 8) {
				deliverFrame(env, 2, getInt(p), getInt(p + 4), p + 8, n - 8);
			} else if (kind == S_FILE) {
				saveFile(env, p, n);
			}
			free(p);
			p = NULL;
		}
		free(p);
		pthread_mutex_lock(&g_lock);
		current = gen == g_gen;
		if (current) g_fd = -1;
		pthread_mutex_unlock(&g_lock);
		close(fd);
		if (current && !kicked) reportBytes(env, m_status, &err, 1, CNTS_LoginFailed);
	}
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	jclass c = (*env)->FindClass(env, "com/lanrator/android/ActiveMeeting7/ActiveMeeting7Activity");
	if (!c) return JNI_ERR;
	g_cls = (*env)->NewGlobalRef(env, c);
	m_status = (*env)->GetStaticMethodID(env, c, "callbackStatus", "([BII)V");
	m_ewb = (*env)->GetStaticMethodID(env, c, "callbackEWBData", "([BII)V");
	m_voc = (*env)->GetStaticMethodID(env, c, "callbackVocData", "([BI)V");
	m_video = (*env)->GetStaticMethodID(env, c, "callbackVideoData", "(III)V");
	m_scr = (*env)->GetStaticMethodID(env, c, "callbackScrData", "(II)V");
	if (!m_status || !m_ewb || !m_voc || !m_video || !m_scr) return JNI_ERR;
	return JNI_VERSION_1_6;
}

/* keeps user info, folder and the video buffers, which the Java side owns; closes the connection */
JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jclass c, jint mode)
{
	dropConnection(0);
}

JNIEXPORT void JNICALL Java_com_lanrator_android_ActiveMeeting7_LoginActivity_nativeSetUserInfo(JNIEnv *env,
	jclass c, jbyteArray name, jbyteArray pass, jint anonymous)
{
	pthread_mutex_lock(&g_lock);
	g_nameLen = copyBytes(env, name, -1, g_name, sizeof g_name);
	g_passLen = copyBytes(env, pass, -1, g_pass, sizeof g_pass);
	g_anonymous = anonymous;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(nativeSetFileDir)(JNIEnv *env, jclass c, jbyteArray dir, jbyteArray dataDir)
{
	char d[1024];
	int n = copyBytes(env, dir, -1, d, sizeof d - 2);
	d[n] = 0;
	n = (int)strlen(d);
	if (n > 0 && d[n - 1] != '/') strcat(d, "/");
	if (n > 0) mkdir(d, 0777);
	pthread_mutex_lock(&g_lock);
	strcpy(g_dir, d);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(nativeConnectServer)(JNIEnv *env, jclass c, jbyteArray addr, jint port, jint userID)
{
	pthread_t t;
	ConnArgs *ca = calloc(1, sizeof *ca);
	if (!ca) return;
	copyBytes(env, addr, -1, ca->host, sizeof ca->host - 1);	/* a trailing NUL, if any, ends the name */
	ca->port = port;
	dropConnection(0);
	pthread_mutex_lock(&g_lock);
	ca->gen = g_gen;
	pthread_mutex_unlock(&g_lock);
	if (pthread_create(&t, NULL, readerThread, ca) != 0) { free(ca); return; }
	pthread_detach(t);
}

JNIEXPORT jint JNICALL FN(nativeLoginRoom)(JNIEnv *env, jclass c, jint roomID, jbyteArray pass, jint len)
{
	unsigned char pre[8];
	int n = pass ? (*env)->GetArrayLength(env, pass) : 0;
	if (len < 0 || len > n) len = n;
	putInt(pre, roomID);
	putInt(pre + 4, len);
	return sendArray(env, C_ENTER_ROOM, pre, 8, pass, len);
}

JNIEXPORT void JNICALL FN(nativeLogoutServer)(JNIEnv *env, jobject o)
{
	dropConnection(1);
}

JNIEXPORT void JNICALL FN(nativeChatText)(JNIEnv *env, jobject o, jbyteArray html, jint len)
{
	sendArray(env, C_CHAT, NULL, 0, html, len);
}

JNIEXPORT void JNICALL FN(nativeChangeStatus)(JNIEnv *env, jclass c, jint type, jint id)
{
	unsigned char p[8];
	putInt(p, type);
	putInt(p + 4, id);
	sendFrame(C_STATUS, p, 8, NULL, 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeOpenCloseVideo)(JNIEnv *env, jobject o, jint userID, jint channel)
{
	unsigned char p[8];
	putInt(p, userID);
	putInt(p + 4, channel);
	sendFrame(C_OPEN_VIDEO, p, 8, NULL, 0, NULL, 0);
	return 0;
}

JNIEXPORT jint JNICALL FN(nativeEWBData)(JNIEnv *env, jobject o, jbyteArray data, jint len)
{
	return sendArray(env, C_EWB, NULL, 0, data, len);
}

JNIEXPORT void JNICALL FN(nativeRawVoiceCaptured)(JNIEnv *env, jobject o, jbyteArray pcm, jint len)
{
	sendArray(env, C_VOICE, NULL, 0, pcm, len);
}

/* stored settings: nothing on the host uses them */
JNIEXPORT void JNICALL FN(nativeSetAudioAlgorithm)(JNIEnv *env, jclass c, jint idx)
{
	g_algorithm = idx;
}

JNIEXPORT void JNICALL FN(nativeEnableAEC)(JNIEnv *env, jobject o, jint aecEnv, jint delay, jint frameLen)
{
	g_aec[0] = aecEnv; g_aec[1] = delay; g_aec[2] = frameLen;
}

JNIEXPORT void JNICALL FN(nativeSetDrawMode)(JNIEnv *env, jclass c, jint mode)
{
	g_drawMode = mode;
}

JNIEXPORT jlong JNICALL FN(nativeCompressBegin)(JNIEnv *env, jobject o, jint w, jint h, jint videoRate,
	jint frameRate, jint keyRate, jint maxSlice, jbyteArray buf)
{
	if (w <= 0 || h <= 0 || !buf) return 0;
	Encoder *e = malloc(sizeof *e);
	if (!e) return 0;
	e->w = w;
	e->h = h;
	e->buf = (*env)->NewGlobalRef(env, buf);
	return (jlong)(intptr_t)e;
}

static unsigned char clamp8(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (unsigned char)v;
}

/* NV21 at buf[0..] -> [int w][int h][RGB565 little-endian] at buf[0..] */
JNIEXPORT jint JNICALL FN(nativeCompressBuffer)(JNIEnv *env, jobject o, jlong handle, jint inputLen, jint outputLen)
{
	Encoder *e = (Encoder *)(intptr_t)handle;
	if (!e) return -1;
	int w = e->w, h = e->h, inSize = w * h * 3 / 2, outSize = 8 + w * h * 2;
	if (inputLen < inSize || outputLen < outSize || (*env)->GetArrayLength(env, e->buf) < outSize) return -1;
	unsigned char *in = malloc(inSize), *out = malloc(outSize);
	if (!in || !out) { free(in); free(out); return -1; }
	(*env)->GetByteArrayRegion(env, e->buf, 0, inSize, (jbyte *)in);
	putInt(out, w);
	putInt(out + 4, h);
	const unsigned char *vu = in + w * h;
	unsigned char *px = out + 8;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const unsigned char *c = vu + (y / 2) * w + (x & ~1);
			int C = 298 * (in[y * w + x] - 16), D = c[1] - 128, E = c[0] - 128;
			int r = clamp8((C + 409 * E + 128) >> 8), g = clamp8((C - 100 * D - 208 * E + 128) >> 8),
				b = clamp8((C + 516 * D + 128) >> 8);
			int v = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
			*px++ = (unsigned char)v;
			*px++ = (unsigned char)(v >> 8);
		}
	}
	(*env)->SetByteArrayRegion(env, e->buf, 0, outSize, (const jbyte *)out);
	free(in);
	free(out);
	return outSize;
}

JNIEXPORT jint JNICALL FN(nativeCompressEnd)(JNIEnv *env, jobject o, jlong handle)
{
	Encoder *e = (Encoder *)(intptr_t)handle;
	if (e) {
		(*env)->DeleteGlobalRef(env, e->buf);
		free(e);
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(nativeSendCmpVideo)(JNIEnv *env, jobject o, jint userID, jint channel, jbyteArray data, jint len)
{
	unsigned char pre[4];
	int n = data ? (*env)->GetArrayLength(env, data) : 0;
	if (len < 0 || len > n) return -1;
	putInt(pre, channel);
	return sendArray(env, C_VIDEO, pre, 4, data, len) == 0 ? len : -1;
}

JNIEXPORT void JNICALL FN(nativeDownloadFile)(JNIEnv *env, jclass c, jbyteArray name, jint type)
{
	unsigned char pre[8];
	putInt(pre, type);
	putInt(pre + 4, name ? (*env)->GetArrayLength(env, name) : 0);
	sendArray(env, C_DOWNLOAD, pre, 8, name, -1);
}

JNIEXPORT void JNICALL FN(nativeSetVideoBuffer)(JNIEnv *env, jclass c, jbyteArray pixels, jint w, jint h, jint index)
{
	if (index < 0 || index > 2) return;
	pthread_mutex_lock(&g_bufLock);
	if (g_bufs[index].ref) (*env)->DeleteGlobalRef(env, g_bufs[index].ref);
	g_bufs[index].ref = pixels ? (*env)->NewGlobalRef(env, pixels) : NULL;
	pthread_mutex_unlock(&g_bufLock);
}

/* GL path: nothing to draw on the host */
JNIEXPORT void JNICALL FN(nativeFrame)(JNIEnv *env, jclass c, jint index)
{
}
