/*
 * Stand-in for the game's native (C++) code, which is not rebuilt. It implements only the native
 * callbacks that s3eIME and ExtS8AndroidHelper declare; each reports its name and arguments
 * through com.ideaworks3d.marmalade.LoaderAPI.trace, so a run sees them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(JNIEnv *env, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	int size = vsnprintf(NULL, 0, format, args) + 1;
	va_end(args);

	char *message = malloc(size);
	va_start(args, format);
	vsnprintf(message, size, format, args);
	va_end(args);

	jclass api = (*env)->FindClass(env, "com/ideaworks3d/marmalade/LoaderAPI");
	jmethodID trace = (*env)->GetStaticMethodID(env, api, "trace", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticVoidMethod(env, api, trace, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, api);
	free(message);
}

/* The string's UTF-8 characters, or "null"; release with release_chars. */
static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release_chars(JNIEnv *env, jstring s, const char *c)
{
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_s3eIME_bufferChanged(JNIEnv *env, jobject self)
{
	report(env, "bufferChanged()");
}

JNIEXPORT void JNICALL Java_s3eIME_keyboardDismissed(JNIEnv *env, jobject self)
{
	report(env, "keyboardDismissed()");
}

JNIEXPORT jboolean JNICALL Java_s3eIME_onKeyEventNative(JNIEnv *env, jobject self, jint keyCode, jint state)
{
	report(env, "onKeyEventNative(%d, %d)", keyCode, state);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ExtS8AndroidHelper_onReceiveHTTPSData(JNIEnv *env, jobject self, jint tag, jbyteArray data, jint len)
{
	char *bytes = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)bytes);
	bytes[len] = 0;
	report(env, "onReceiveHTTPSData(%d, %d, %s)", tag, len, bytes);
	free(bytes);
}

JNIEXPORT void JNICALL Java_ExtS8AndroidHelper_onReceiveHTTPSResponse(JNIEnv *env, jobject self, jint tag, jstring url,
		jstring contentType, jint contentLength, jstring contentEncoding)
{
	const char *u = chars(env, url), *t = chars(env, contentType), *e = chars(env, contentEncoding);
	report(env, "onReceiveHTTPSResponse(%d, %s, %s, %d, %s)", tag, u, t, contentLength, e);
	release_chars(env, url, u);
	release_chars(env, contentType, t);
	release_chars(env, contentEncoding, e);
}

JNIEXPORT void JNICALL Java_ExtS8AndroidHelper_didFinishLoadingHTTPSData(JNIEnv *env, jobject self, jint tag)
{
	report(env, "didFinishLoadingHTTPSData(%d)", tag);
}

JNIEXPORT void JNICALL Java_ExtS8AndroidHelper_didFailWithError(JNIEnv *env, jobject self, jint tag, jstring msg)
{
	const char *m = chars(env, msg);
	report(env, "didFailWithError(%d, %s)", tag, m);
	release_chars(env, msg, m);
}

JNIEXPORT void JNICALL Java_ExtS8AndroidHelper_showAlertViewCallback(JNIEnv *env, jobject self, jint idx)
{
	report(env, "showAlertViewCallback(%d)", idx);
}
