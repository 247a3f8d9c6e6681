/*
 * zip_extractor.c: the native side of jp.co.gallarix.hybridapp.ZipExtractor, on zlib's minizip.
 * nativeOpen opens the archive at once; nativeExtract writes its entries on a thread of its own,
 * calls back nativeOnEntry and nativeOnProgress, and ends with nativeOnFinish(status) once:
 * 0 done, 1 cancelled, 2 a broken archive, 3 a file or directory that cannot be written.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unzip.h>

enum { DONE = 0, CANCELLED = 1, BROKEN_ARCHIVE = 2, WRITE_FAILED = 3 };

struct extractor {
    unzFile zip;
    char *dest;
    volatile int cancelled;
    JavaVM *vm;
    jobject self;       /* global reference, held while the thread runs */
    jmethodID on_entry;
    jmethodID on_progress;
    jmethodID on_finish;
};

static long now_millis(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Creates the directory and its missing parents. */
static int make_dirs(char *path)
{
    for (char *p = path + 1; *p != '\0'; ++p) {
        if (*p == '/') {
            *p = '\0';
            mkdir(path, 0755);
            *p = '/';
        }
    }
    return mkdir(path, 0755) == 0 || errno == EEXIST;
}

/* Prints and clears an exception that a Java callback left, so the thread can go on. */
static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static int write_entry(JNIEnv *env, struct extractor *x, jstring dir, jstring file, FILE *out,
                       long size, int index, int count, long *total, long start)
{
    char buffer[65536];
    long written = 0;
    int n;
    while ((n = unzReadCurrentFile(x->zip, buffer, sizeof(buffer))) > 0) {
        if (x->cancelled) {
            return CANCELLED;
        }
        if (fwrite(buffer, 1, n, out) != (size_t) n) {
            return WRITE_FAILED;
        }
        written += n;
        *total += n;
        long elapsed = now_millis() - start;
        jint average = elapsed > 0 ? (jint) (*total * 1000 / elapsed) : 0;
        /* The fifth argument (dum5) is unused by the Java side. */
        (*env)->CallVoidMethod(env, x->self, x->on_progress, dir, file, (jint) written, (jint) size,
                               0, index + 1, count, (jint) *total, (jint) elapsed, average);
        check_exception(env);
    }
    return n < 0 ? BROKEN_ARCHIVE : DONE;
}

static int extract_entries(JNIEnv *env, struct extractor *x)
{
    unz_global_info64 info;
    if (x->zip == NULL || unzGetGlobalInfo64(x->zip, &info) != UNZ_OK) {
        return BROKEN_ARCHIVE;
    }
    char path[2 * PATH_MAX];
    snprintf(path, sizeof(path), "%s", x->dest);
    if (!make_dirs(path)) {
        return WRITE_FAILED;
    }
    jstring dir = (*env)->NewStringUTF(env, x->dest);
    long start = now_millis();
    long total = 0;
    int status = DONE;
    int rv = unzGoToFirstFile(x->zip);
    for (int index = 0; rv == UNZ_OK && status == DONE; ++index, rv = unzGoToNextFile(x->zip)) {
        unz_file_info64 entry;
        char name[PATH_MAX];
        if (x->cancelled) {
            return CANCELLED;
        }
        if (unzGetCurrentFileInfo64(x->zip, &entry, name, sizeof(name), NULL, 0, NULL, 0) != UNZ_OK) {
            return BROKEN_ARCHIVE;
        }
        snprintf(path, sizeof(path), "%s/%s", x->dest, name);
        jstring file = (*env)->NewStringUTF(env, path);
        (*env)->CallVoidMethod(env, x->self, x->on_entry, dir, file, 0, (jint) entry.uncompressed_size);
        check_exception(env);

        size_t length = strlen(path);
        if (path[length - 1] == '/') {
            path[length - 1] = '\0';
            status = make_dirs(path) ? DONE : WRITE_FAILED;
        } else {
            char *slash = strrchr(path, '/');
            *slash = '\0';
            int made = make_dirs(path);
            *slash = '/';
            FILE *out = made ? fopen(path, "wb") : NULL;
            if (out == NULL) {
                status = WRITE_FAILED;
            } else if (unzOpenCurrentFile(x->zip) != UNZ_OK) {
                fclose(out);
                status = BROKEN_ARCHIVE;
            } else {
                status = write_entry(env, x, dir, file, out, entry.uncompressed_size,
                                     index, (int) info.number_entry, &total, start);
                if (unzCloseCurrentFile(x->zip) != UNZ_OK && status == DONE) {
                    status = BROKEN_ARCHIVE;
                }
                if (fclose(out) != 0 && status == DONE) {
                    status = WRITE_FAILED;
                }
            }
        }
        (*env)->DeleteLocalRef(env, file);
    }
    if (status == DONE && rv != UNZ_END_OF_LIST_OF_FILE) {
        status = BROKEN_ARCHIVE;
    }
    return status;
}

static void *extract_thread(void *arg)
{
    struct extractor *x = arg;
    JNIEnv *env;
    (*x->vm)->AttachCurrentThread(x->vm, (void **) &env, NULL);
    int status = extract_entries(env, x);
    unzClose(x->zip);
    x->zip = NULL;
    free(x->dest);
    x->dest = NULL;
    JavaVM *vm = x->vm;
    jobject self = x->self;
    (*env)->CallVoidMethod(env, self, x->on_finish, status);
    check_exception(env);
    /* From here on the Java object, and with it x, may be finalized. */
    (*env)->DeleteGlobalRef(env, self);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCreateInstance(JNIEnv *env, jobject self)
{
    return (jlong) (intptr_t) calloc(1, sizeof(struct extractor));
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeDestroyInstance(JNIEnv *env, jobject self, jlong handle)
{
    struct extractor *x = (struct extractor *) (intptr_t) handle;
    if (x->zip != NULL) {
        unzClose(x->zip);
    }
    free(x);
}

/* Returns false when the file is not a readable zip archive. */
JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeOpen(JNIEnv *env, jobject self, jlong handle, jstring fileName)
{
    struct extractor *x = (struct extractor *) (intptr_t) handle;
    if (x->zip != NULL) {
        unzClose(x->zip);
    }
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    x->zip = unzOpen64(name);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return x->zip != NULL;
}

/* Starts the extraction into dirName and returns; the result comes through nativeOnFinish. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeExtract(JNIEnv *env, jobject self, jlong handle, jstring dirName)
{
    struct extractor *x = (struct extractor *) (intptr_t) handle;
    jclass cls = (*env)->GetObjectClass(env, self);
    x->on_entry = (*env)->GetMethodID(env, cls, "nativeOnEntry", "(Ljava/lang/String;Ljava/lang/String;II)V");
    x->on_progress = (*env)->GetMethodID(env, cls, "nativeOnProgress", "(Ljava/lang/String;Ljava/lang/String;IIIIIIII)V");
    x->on_finish = (*env)->GetMethodID(env, cls, "nativeOnFinish", "(I)V");
    const char *name = (*env)->GetStringUTFChars(env, dirName, NULL);
    x->dest = strdup(name);
    (*env)->ReleaseStringUTFChars(env, dirName, name);
    x->cancelled = 0;
    (*env)->GetJavaVM(env, &x->vm);
    x->self = (*env)->NewGlobalRef(env, self);

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&thread, &attr, extract_thread, x) != 0) {
        free(x->dest);
        x->dest = NULL;
        (*env)->DeleteGlobalRef(env, x->self);
        (*env)->CallVoidMethod(env, self, x->on_finish, WRITE_FAILED);
    }
    pthread_attr_destroy(&attr);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCancel(JNIEnv *env, jobject self, jlong handle)
{
    struct extractor *x = (struct extractor *) (intptr_t) handle;
    x->cancelled = 1;
}
