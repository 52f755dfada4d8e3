/*
 * Stand-in for the app's native library "dormelia" (loaded by com.dormelia.android.util.NativeLibUtil).
 * The original library is not available; this one implements the only native method the code calls,
 * NativeLibUtil.bbb(String): the request verifier that HttpManage sends with every API request.
 * Here the verifier is the lower-case hex MD5 of the text's UTF-8 bytes, computed by calling
 * java.security.MessageDigest through JNI. The stub API server (com.dormelia.stub) checks it the same way.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_dormelia_android_util_NativeLibUtil_bbb(JNIEnv *env, jobject thiz, jstring text)
{
	static const char hex[] = "0123456789abcdef";
	char out[33];
	jclass mdClass;
	jmethodID getInstance, digest, getBytes;
	jobject md;
	jbyteArray input, result;
	jbyte bytes[16];
	int i;

	if (text == NULL) {
		text = (*env)->NewStringUTF(env, "");
	}
	mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
	if (mdClass == NULL) {
		return NULL;
	}
	getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	digest = (*env)->GetMethodID(env, mdClass, "digest", "([B)[B");
	md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance,
			(*env)->NewStringUTF(env, "MD5"));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}

	getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, text), "getBytes",
			"(Ljava/lang/String;)[B");
	input = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes,
			(*env)->NewStringUTF(env, "UTF-8"));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	result = (jbyteArray) (*env)->CallObjectMethod(env, md, digest, input);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}

	(*env)->GetByteArrayRegion(env, result, 0, 16, bytes);
	for (i = 0; i < 16; i++) {
		unsigned char b = (unsigned char) bytes[i];
		out[2 * i] = hex[b >> 4];
		out[2 * i + 1] = hex[b & 0x0f];
	}
	out[32] = '\0';
	return (*env)->NewStringUTF(env, out);
}
