/*
 * Stand-in for the native game engine librenridor4n. The real engine is not part of this
 * project and is not rebuilt here: this plain library only implements the native methods that
 * com.renridor.common.GamePlayer calls, so the app can run. It draws nothing and plays nothing.
 * Each call (the repeating tick aside) prints one line to stderr with what it got, and to the
 * file named by the environment variable ENGINE_LOG when that is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static int opened = 0;

static void say(const char *fmt, ...)
{
	va_list ap;
	const char *path = getenv("ENGINE_LOG");
	FILE *log = path ? fopen(path, "a") : NULL;

	va_start(ap, fmt);
	vfprintf(stderr, fmt, ap);
	va_end(ap);
	fflush(stderr);
	if (log) {
		va_start(ap, fmt);
		vfprintf(log, fmt, ap);
		va_end(ap);
		fclose(log);
	}
}

static jint open_game(JNIEnv *env, const char *name, jstring resDir, jstring packageName,
		jobject bb, jint size, jint width, jint height)
{
	const char *dir = (*env)->GetStringUTFChars(env, resDir, NULL);
	const char *pkg = (*env)->GetStringUTFChars(env, packageName, NULL);
	jlong capacity = bb ? (*env)->GetDirectBufferCapacity(env, bb) : -1;
	jint handle = (capacity > 0 && size > 0) ? ++opened : 0;

	say("engine: %s %s %s data=%d bytes view=%dx%d -> %d\n", name, dir, pkg, size, width, height, handle);
	(*env)->ReleaseStringUTFChars(env, resDir, dir);
	(*env)->ReleaseStringUTFChars(env, packageName, pkg);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_OpenGame1(JNIEnv *env, jobject thiz,
		jstring resDir, jstring packageName, jobject bb, jint size, jint width, jint height)
{
	return open_game(env, "OpenGame1", resDir, packageName, bb, size, width, height);
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_OpenGame(JNIEnv *env, jobject thiz,
		jstring resDir, jstring packageName, jobject bb, jint size, jint width, jint height)
{
	return open_game(env, "OpenGame", resDir, packageName, bb, size, width, height);
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_ChangeSurface(JNIEnv *env, jobject thiz,
		jobject bmp, jint w, jint h)
{
	jint accepted = (bmp != NULL && w > 0 && h > 0);

	say("engine: ChangeSurface %dx%d -> %d\n", w, h, accepted);
	return accepted;
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_HandleTouchEvent(JNIEnv *env, jobject thiz,
		jint handle, jint x, jint y, jint action)
{
	say("engine: HandleTouchEvent handle=%d x=%d y=%d action=%d\n", handle, x, y, action);
	return 0;
}

/* Code 1 is the repeating tick: wait about one frame, then ask the app to draw it. */
JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_GamePlayerControl(JNIEnv *env, jobject thiz,
		jint msg, jint param1, jint param2)
{
	if (msg == 1) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		jmethodID update = (*env)->GetStaticMethodID(env, cls, "Update", "()V");

		usleep(16000);
		(*env)->CallStaticVoidMethod(env, cls, update);
		(*env)->DeleteLocalRef(env, cls);
		return 0;
	}
	say("engine: GamePlayerControl %d %d %d\n", msg, param1, param2);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_MsgControl(JNIEnv *env, jobject thiz,
		jstring param1, jstring param2, jstring param3)
{
	const char *a = param1 ? (*env)->GetStringUTFChars(env, param1, NULL) : NULL;
	const char *b = param2 ? (*env)->GetStringUTFChars(env, param2, NULL) : NULL;
	const char *c = param3 ? (*env)->GetStringUTFChars(env, param3, NULL) : NULL;

	say("engine: MsgControl %s %s %s\n", a ? a : "null", b ? b : "null", c ? c : "null");
	if (a) (*env)->ReleaseStringUTFChars(env, param1, a);
	if (b) (*env)->ReleaseStringUTFChars(env, param2, b);
	if (c) (*env)->ReleaseStringUTFChars(env, param3, c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_renridor_common_GamePlayer_DestroyPlayer(JNIEnv *env, jobject thiz)
{
	say("engine: DestroyPlayer\n");
	return 0;
}

/* The checksum of a request: a 31-based hash of the string's UTF-16 units, kept positive. */
JNIEXPORT jlong JNICALL Java_com_renridor_common_GamePlayer_GetStrURL(JNIEnv *env, jobject thiz,
		jstring relUrl)
{
	jsize len = (*env)->GetStringLength(env, relUrl);
	const jchar *chars = (*env)->GetStringChars(env, relUrl, NULL);
	unsigned long long sum = 0;
	jsize i;

	for (i = 0; i < len; i++) {
		sum = sum * 31 + chars[i];
	}
	(*env)->ReleaseStringChars(env, relUrl, chars);
	sum &= 0x7fffffffffffffffULL;
	say("engine: GetStrURL %d chars -> %lld\n", (int)len, (long long)sum);
	return (jlong)sum;
}
