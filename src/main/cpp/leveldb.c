/*
 * leveldb.c: the native side of jp.co.gallarix.hybridapp.LevelDB, on LevelDB's C API.
 * A database handle is a struct db, an iterator handle a struct iter kept in its database's list:
 * Java frees iterators only when they are finalized, so an iterator that has run out, and closing
 * a database, free the LevelDB iterators still open and leave them empty. Handle 0 (a closed
 * database) makes every call do nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <leveldb/c.h>

struct iter;

struct db {
    leveldb_t *db;
    struct iter *iters;
};

struct iter {
    leveldb_iterator_t *it;     /* NULL once its database is closed */
    struct db *owner;
    struct iter *next;
};

/* Guards the iterator lists and every iterator use against a close on another thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jboolean bool_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, cls, name, "Z"));
}

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"));
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, size_t length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

/* Returns 0 when the database cannot be opened. */
JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv *env, jobject self, jstring path, jobject options)
{
    leveldb_options_t *opt = leveldb_options_create();
    leveldb_options_set_create_if_missing(opt, bool_field(env, options, "create_if_missing"));
    leveldb_options_set_error_if_exists(opt, bool_field(env, options, "error_if_exists"));
    leveldb_options_set_paranoid_checks(opt, bool_field(env, options, "paranoid_checks"));
    leveldb_options_set_write_buffer_size(opt, long_field(env, options, "write_buffer_size"));
    leveldb_options_set_max_open_files(opt, int_field(env, options, "max_open_files"));
    leveldb_options_set_block_size(opt, long_field(env, options, "block_size"));
    leveldb_options_set_block_restart_interval(opt, int_field(env, options, "block_restart_interval"));
    leveldb_options_set_max_file_size(opt, long_field(env, options, "max_file_size"));
    /* The ordinals of CompressionType equal leveldb_no_compression and leveldb_snappy_compression. */
    leveldb_options_set_compression(opt, int_field(env, options, "compression"));

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    char *error = NULL;
    leveldb_t *handle = leveldb_open(opt, name, &error);
    (*env)->ReleaseStringUTFChars(env, path, name);
    leveldb_options_destroy(opt);
    if (error != NULL) {
        leveldb_free(error);
        return 0;
    }
    struct db *db = calloc(1, sizeof(struct db));
    db->db = handle;
    return (jlong) (intptr_t) db;
}

/* Takes iter out of its database's list and frees its LevelDB iterator; the lock is held. */
static void release_iter(struct iter *iter)
{
    if (iter->owner != NULL) {
        struct iter **link = &iter->owner->iters;
        while (*link != iter) {
            link = &(*link)->next;
        }
        *link = iter->next;
        leveldb_iter_destroy(iter->it);
        iter->it = NULL;
        iter->owner = NULL;
    }
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv *env, jobject self, jlong handle)
{
    struct db *db = (struct db *) (intptr_t) handle;
    if (db == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    while (db->iters != NULL) {
        release_iter(db->iters);
    }
    pthread_mutex_unlock(&lock);
    leveldb_close(db->db);
    free(db);
}

/* Called from finalize; after close() the handle is 0. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv *env, jobject self, jlong handle)
{
    Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(env, self, handle);
}

/* Returns null for a missing key. */
JNIEXPORT jbyteArray JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv *env, jobject self, jlong handle, jbyteArray key)
{
    struct db *db = (struct db *) (intptr_t) handle;
    if (db == NULL) {
        return NULL;
    }
    jsize key_length = (*env)->GetArrayLength(env, key);
    jbyte *key_bytes = (*env)->GetByteArrayElements(env, key, NULL);
    leveldb_readoptions_t *opt = leveldb_readoptions_create();
    size_t length;
    char *error = NULL;
    char *value = leveldb_get(db->db, opt, (const char *) key_bytes, key_length, &length, &error);
    leveldb_readoptions_destroy(opt);
    (*env)->ReleaseByteArrayElements(env, key, key_bytes, JNI_ABORT);
    if (error != NULL) {
        leveldb_free(error);
    }
    if (value == NULL) {
        return NULL;
    }
    jbyteArray result = new_bytes(env, value, length);
    leveldb_free(value);
    return result;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv *env, jobject self, jlong handle, jbyteArray key, jbyteArray val)
{
    struct db *db = (struct db *) (intptr_t) handle;
    if (db == NULL) {
        return;
    }
    jsize key_length = (*env)->GetArrayLength(env, key);
    jsize val_length = (*env)->GetArrayLength(env, val);
    jbyte *key_bytes = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *val_bytes = (*env)->GetByteArrayElements(env, val, NULL);
    leveldb_writeoptions_t *opt = leveldb_writeoptions_create();
    char *error = NULL;
    leveldb_put(db->db, opt, (const char *) key_bytes, key_length, (const char *) val_bytes, val_length, &error);
    leveldb_writeoptions_destroy(opt);
    (*env)->ReleaseByteArrayElements(env, key, key_bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, val, val_bytes, JNI_ABORT);
    if (error != NULL) {
        leveldb_free(error);
    }
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv *env, jobject self, jlong handle, jbyteArray key)
{
    struct db *db = (struct db *) (intptr_t) handle;
    if (db == NULL) {
        return;
    }
    jsize key_length = (*env)->GetArrayLength(env, key);
    jbyte *key_bytes = (*env)->GetByteArrayElements(env, key, NULL);
    leveldb_writeoptions_t *opt = leveldb_writeoptions_create();
    char *error = NULL;
    leveldb_delete(db->db, opt, (const char *) key_bytes, key_length, &error);
    leveldb_writeoptions_destroy(opt);
    (*env)->ReleaseByteArrayElements(env, key, key_bytes, JNI_ABORT);
    if (error != NULL) {
        leveldb_free(error);
    }
}

/* Returns an iterator standing on the first key, or 0 for a closed database. */
JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv *env, jobject self, jlong handle)
{
    struct db *db = (struct db *) (intptr_t) handle;
    if (db == NULL) {
        return 0;
    }
    leveldb_readoptions_t *opt = leveldb_readoptions_create();
    struct iter *iter = calloc(1, sizeof(struct iter));
    iter->it = leveldb_create_iterator(db->db, opt);
    leveldb_readoptions_destroy(opt);
    leveldb_iter_seek_to_first(iter->it);
    pthread_mutex_lock(&lock);
    iter->owner = db;
    iter->next = db->iters;
    db->iters = iter;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) iter;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv *env, jobject self, jlong handle)
{
    struct iter *iter = (struct iter *) (intptr_t) handle;
    if (iter == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    release_iter(iter);
    pthread_mutex_unlock(&lock);
    free(iter);
}

/* An iterator that has run out frees its LevelDB iterator at once, not when it is finalized. */
JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv *env, jobject self, jlong handle)
{
    struct iter *iter = (struct iter *) (intptr_t) handle;
    pthread_mutex_lock(&lock);
    jboolean valid = iter != NULL && iter->it != NULL && leveldb_iter_valid(iter->it);
    if (!valid && iter != NULL) {
        release_iter(iter);
    }
    pthread_mutex_unlock(&lock);
    return valid;
}

/* Returns the current entry as a Map.Entry<byte[], byte[]> and moves on, or null at the end. */
JNIEXPORT jobject JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv *env, jobject self, jlong handle)
{
    struct iter *iter = (struct iter *) (intptr_t) handle;
    jobject entry = NULL;
    pthread_mutex_lock(&lock);
    if (iter != NULL && iter->it != NULL && leveldb_iter_valid(iter->it)) {
        size_t key_length, val_length;
        const char *key = leveldb_iter_key(iter->it, &key_length);
        const char *val = leveldb_iter_value(iter->it, &val_length);
        jclass cls = (*env)->FindClass(env, "java/util/AbstractMap$SimpleImmutableEntry");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
        entry = (*env)->NewObject(env, cls, init, new_bytes(env, key, key_length), new_bytes(env, val, val_length));
        leveldb_iter_next(iter->it);
    }
    pthread_mutex_unlock(&lock);
    return entry;
}
