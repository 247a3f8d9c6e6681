/*
 * local_contents_server.c: the native side of jp.co.gallarix.hybridapp.LocalContentsServer, on
 * libmicrohttpd. An HTTP server on 127.0.0.1 that answers GET and HEAD with the files under the
 * root path (index.html for a directory), with a content type by extension. A request path that
 * matches a redirect rule (POSIX extended regex) is sent to the rule's target, $0..$9 replaced by
 * the groups; a path that begins with a no-cache path is served with "Cache-Control: no-cache".
 * Suspending keeps the listening socket (and so the port) and stops the daemon; resuming starts a
 * daemon on the same socket. The key seed, the two maps, the asset manager and the two flags are
 * always empty, null or false from Java and are ignored.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>
#include <microhttpd.h>

struct rule {
    regex_t pattern;
    char *target;
};

struct server {
    char *root;
    struct rule *rules;
    int rule_count;
    char **no_cache;
    int no_cache_count;
    int threads;
    struct MHD_Daemon *daemon;
    int suspended_socket;   /* the listening socket while suspended, else -1 */
    int port;               /* 0 when not listening */
};

static const char *const content_types[][2] = {
    {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"},
    {"js", "application/javascript"}, {"mjs", "application/javascript"},
    {"json", "application/json"}, {"xml", "application/xml"}, {"txt", "text/plain"},
    {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
    {"webp", "image/webp"}, {"svg", "image/svg+xml"}, {"ico", "image/x-icon"},
    {"woff", "font/woff"}, {"woff2", "font/woff2"}, {"ttf", "font/ttf"}, {"otf", "font/otf"},
    {"mp3", "audio/mpeg"}, {"wav", "audio/wav"}, {"mp4", "video/mp4"}, {"webm", "video/webm"},
    {"pdf", "application/pdf"}, {"wasm", "application/wasm"},
};

static const char *content_type(const char *path)
{
    const char *dot = strrchr(path, '.');
    if (dot != NULL && strchr(dot, '/') == NULL) {
        for (size_t i = 0; i < sizeof(content_types) / sizeof(content_types[0]); ++i) {
            if (strcasecmp(dot + 1, content_types[i][0]) == 0) {
                return content_types[i][1];
            }
        }
    }
    return "application/octet-stream";
}

/* Writes target to out with each $N replaced by group N of the match in path. */
static void substitute(const char *target, const char *path, const regmatch_t *groups, char *out, size_t size)
{
    size_t n = 0;
    for (const char *p = target; *p != '\0' && n + 1 < size; ++p) {
        if (p[0] == '$' && p[1] >= '0' && p[1] <= '9') {
            const regmatch_t *group = &groups[p[1] - '0'];
            for (regoff_t i = group->rm_so; group->rm_so >= 0 && i < group->rm_eo && n + 1 < size; ++i) {
                out[n++] = path[i];
            }
            ++p;
        } else {
            out[n++] = *p;
        }
    }
    out[n] = '\0';
}

static int is_no_cache(const struct server *s, const char *path)
{
    while (*path == '/') {
        ++path;
    }
    for (int i = 0; i < s->no_cache_count; ++i) {
        const char *prefix = s->no_cache[i];
        while (*prefix == '/') {
            ++prefix;
        }
        if (strncmp(path, prefix, strlen(prefix)) == 0) {
            return 1;
        }
    }
    return 0;
}

static enum MHD_Result respond(struct MHD_Connection *connection, unsigned int status, struct MHD_Response *response)
{
    enum MHD_Result rv = MHD_queue_response(connection, status, response);
    MHD_destroy_response(response);
    return rv;
}

static enum MHD_Result handle_request(void *cls, struct MHD_Connection *connection, const char *url,
                                      const char *method, const char *version, const char *upload_data,
                                      size_t *upload_data_size, void **request)
{
    struct server *s = cls;
    struct MHD_Response *response = MHD_create_response_from_buffer(0, "", MHD_RESPMEM_PERSISTENT);
    if (strcmp(method, MHD_HTTP_METHOD_GET) != 0 && strcmp(method, MHD_HTTP_METHOD_HEAD) != 0) {
        return respond(connection, MHD_HTTP_METHOD_NOT_ALLOWED, response);
    }
    for (int i = 0; i < s->rule_count; ++i) {
        regmatch_t groups[10];
        if (regexec(&s->rules[i].pattern, url, 10, groups, 0) == 0) {
            char location[PATH_MAX];
            substitute(s->rules[i].target, url, groups, location, sizeof(location));
            MHD_add_response_header(response, MHD_HTTP_HEADER_LOCATION, location);
            return respond(connection, MHD_HTTP_FOUND, response);
        }
    }

    char path[PATH_MAX];
    struct stat st;
    snprintf(path, sizeof(path), "%s%s%s", s->root, url, url[strlen(url) - 1] == '/' ? "index.html" : "");
    int fd = open(path, O_RDONLY);
    if (fd < 0 || fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)) {
        if (fd >= 0) {
            close(fd);
        }
        return respond(connection, MHD_HTTP_NOT_FOUND, response);
    }
    MHD_destroy_response(response);
    /* MHD sends no body for HEAD but keeps the Content-Length; it closes fd when done. */
    response = MHD_create_response_from_fd64(st.st_size, fd);
    MHD_add_response_header(response, MHD_HTTP_HEADER_CONTENT_TYPE, content_type(path));
    if (is_no_cache(s, url)) {
        MHD_add_response_header(response, MHD_HTTP_HEADER_CACHE_CONTROL, "no-cache");
    }
    return respond(connection, MHD_HTTP_OK, response);
}

/* Starts a daemon on the given listening socket, or when it is -1 on 127.0.0.1 at port. */
static int start_daemon(struct server *s, int port, int listen_socket)
{
    unsigned int flags = MHD_USE_INTERNAL_POLLING_THREAD | MHD_USE_ITC;
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_port = htons(port);
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (listen_socket >= 0) {
        s->daemon = MHD_start_daemon(flags, 0, NULL, NULL, handle_request, s,
                                     MHD_OPTION_LISTEN_SOCKET, listen_socket,
                                     MHD_OPTION_THREAD_POOL_SIZE, s->threads, MHD_OPTION_END);
    } else {
        s->daemon = MHD_start_daemon(flags, port, NULL, NULL, handle_request, s,
                                     MHD_OPTION_SOCK_ADDR, &address,
                                     MHD_OPTION_THREAD_POOL_SIZE, s->threads, MHD_OPTION_END);
    }
    if (s->daemon == NULL) {
        return 0;
    }
    s->port = MHD_get_daemon_info(s->daemon, MHD_DAEMON_INFO_BIND_PORT)->port;
    return s->port;
}

static char *copy_string(JNIEnv *env, jstring string)
{
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeCreateInstance(
        JNIEnv *env, jobject self, jstring keySeed, jstring rootPath, jobject templates, jobject fileLinks,
        jstring assetManager, jboolean isLittleEndian, jboolean fromAssets, jobjectArray pathRules,
        jobjectArray excludedPaths)
{
    struct server *s = calloc(1, sizeof(struct server));
    s->root = copy_string(env, rootPath);
    s->suspended_socket = -1;

    int count = (*env)->GetArrayLength(env, pathRules);
    s->rules = calloc(count, sizeof(struct rule));
    for (int i = 0; i < count; ++i) {
        jobjectArray pair = (*env)->GetObjectArrayElement(env, pathRules, i);
        char *pattern = copy_string(env, (*env)->GetObjectArrayElement(env, pair, 0));
        struct rule *rule = &s->rules[s->rule_count];
        /* A pattern that does not compile is dropped. */
        if (regcomp(&rule->pattern, pattern, REG_EXTENDED) == 0) {
            rule->target = copy_string(env, (*env)->GetObjectArrayElement(env, pair, 1));
            ++s->rule_count;
        }
        free(pattern);
    }

    s->no_cache_count = excludedPaths != NULL ? (*env)->GetArrayLength(env, excludedPaths) : 0;
    s->no_cache = calloc(s->no_cache_count, sizeof(char *));
    for (int i = 0; i < s->no_cache_count; ++i) {
        s->no_cache[i] = copy_string(env, (*env)->GetObjectArrayElement(env, excludedPaths, i));
    }
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = (struct server *) (intptr_t) handle;
    if (s->daemon != NULL) {
        MHD_stop_daemon(s->daemon);
        s->daemon = NULL;
    }
    if (s->suspended_socket >= 0) {
        close(s->suspended_socket);
        s->suspended_socket = -1;
    }
    s->port = 0;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeDestroyInstance(JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = (struct server *) (intptr_t) handle;
    Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(env, self, handle);
    for (int i = 0; i < s->rule_count; ++i) {
        regfree(&s->rules[i].pattern);
        free(s->rules[i].target);
    }
    for (int i = 0; i < s->no_cache_count; ++i) {
        free(s->no_cache[i]);
    }
    free(s->rules);
    free(s->no_cache);
    free(s->root);
    free(s);
}

/* Returns the bound port (any free one for port 0), or 0 when the server cannot start. */
JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStartListening(JNIEnv *env, jobject self, jlong handle, jint port, jint numThreads)
{
    struct server *s = (struct server *) (intptr_t) handle;
    Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(env, self, handle);
    s->threads = numThreads;
    return start_daemon(s, port, -1);
}

JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeGetListenPortNumber(JNIEnv *env, jobject self, jlong handle)
{
    return ((struct server *) (intptr_t) handle)->port;
}

/* The socket still listens (holding its port) while suspended. */
JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsListening(JNIEnv *env, jobject self, jlong handle)
{
    return ((struct server *) (intptr_t) handle)->port > 0;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsSuspended(JNIEnv *env, jobject self, jlong handle)
{
    return ((struct server *) (intptr_t) handle)->suspended_socket >= 0;
}

/* Stops answering; connections wait in the socket's backlog until resumed. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeSuspendListening(JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = (struct server *) (intptr_t) handle;
    if (s->daemon == NULL) {
        return;
    }
    s->suspended_socket = MHD_quiesce_daemon(s->daemon);
    MHD_stop_daemon(s->daemon);
    s->daemon = NULL;
    if (s->suspended_socket < 0) {
        s->port = 0;
    }
}

/* Returns the port, now answering again, or 0 when the server cannot listen. */
JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeResumeListening(JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = (struct server *) (intptr_t) handle;
    if (s->suspended_socket >= 0 && start_daemon(s, 0, s->suspended_socket) > 0) {
        s->suspended_socket = -1;
    }
    return s->daemon != NULL ? s->port : 0;
}
