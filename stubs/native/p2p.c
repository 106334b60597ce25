/*
 * Stand-in for libp2p, the P2P SDK, which can't be had. Only the natives the app's jobs call:
 *  - searchCamera: the cameras' own LAN search (b4 9a 70 4d 00 to UDP port 10000) sent to the address of the
 *    setting ipcamera.search.address (a JVM system property; 255.255.255.255 unless set), answers gathered
 *    for a moment and returned as ip@port@alias entries joined by '&'.
 *  - getEventList, getEventImg, delEventImg: the alarm events the P2P cloud keeps, read from the folder of the
 *    setting ipcamera.p2p.events: one folder per camera (its player id) holding <eventId>_<yyyyMMddHHmmss>.jpg.
 *  - getPlyarerAuth: the player's licence check. This stand-in for the licence server always refuses (0).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static void setting(JNIEnv *env, const char *name, const char *fallback, char *out, size_t size) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name),
			(*env)->NewStringUTF(env, fallback));
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void append(char *out, size_t size, const char *entry) {
	if (out[0])
		strncat(out, "&", size - strlen(out) - 1);
	strncat(out, entry, size - strlen(out) - 1);
}

JNIEXPORT jstring JNICALL Java_com_soltatix_ipcamera_p2p_P2PUtil_searchCamera(JNIEnv *env, jobject obj) {
	unsigned char request[] = { 0xb4, 0x9a, 0x70, 0x4d, 0x00 }, answer[256];
	char address[64], result[4096] = "", ids[4096] = "|", entry[300], id[256], alias[256];
	struct sockaddr_in to = { 0 };
	struct timeval wait = { 0, 200000 };
	int on = 1, rounds, fd = socket(AF_INET, SOCK_DGRAM, 0);

	setting(env, "ipcamera.search.address", "255.255.255.255", address, sizeof address);
	setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
	to.sin_family = AF_INET;
	to.sin_port = htons(10000);
	inet_pton(AF_INET, address, &to.sin_addr);
	sendto(fd, request, sizeof request, 0, (struct sockaddr *) &to, sizeof to);
	for (rounds = 0; rounds < 5; rounds++) {
		ssize_t len;
		while ((len = recv(fd, answer, sizeof answer, 0)) >= 41) {
			int pos = 5, field;
			char *strings[4] = { id, NULL, NULL, alias };
			if (memcmp(answer, "\xb4\x9a\x70\x4d\x01", 5) != 0)
				continue;
			for (field = 0; field < 4; field++) {
				int n = answer[pos];
				if (strings[field]) {
					memcpy(strings[field], answer + pos + 1, n);
					strings[field][n] = 0;
				}
				pos += 1 + n;
			}
			if (pos + 32 > len)
				continue;
			snprintf(entry, sizeof entry, "|%s|", id);
			if (strstr(ids, entry))
				continue;
			strncat(ids, entry + 1, sizeof ids - strlen(ids) - 1);
			snprintf(entry, sizeof entry, "%d.%d.%d.%d@%d@%s", answer[pos], answer[pos + 1], answer[pos + 2],
					answer[pos + 3], answer[pos + 29] | answer[pos + 30] << 8, alias);
			append(result, sizeof result, entry);
		}
	}
	close(fd);
	return (*env)->NewStringUTF(env, result);
}

/* calls back for each event file <store>/<camera>/<eventId>_<time>.jpg; stops when it returns non-zero */
static int each_event(JNIEnv *env, int (*found)(const char *, const char *, const char *, const char *, void *),
		void *data) {
	char store[1024], path[2048], event[256];
	struct dirent *camera, *file;
	DIR *cameras, *events;
	int stop = 0;
	setting(env, "ipcamera.p2p.events", "p2p-events", store, sizeof store);
	if ((cameras = opendir(store)) == NULL)
		return 0;
	while (!stop && (camera = readdir(cameras)) != NULL) {
		if (camera->d_name[0] == '.')
			continue;
		snprintf(path, sizeof path, "%s/%s", store, camera->d_name);
		if ((events = opendir(path)) == NULL)
			continue;
		while (!stop && (file = readdir(events)) != NULL) {
			char *mark = strchr(file->d_name, '_');
			if (mark == NULL || strlen(mark) != 19)
				continue;
			snprintf(event, sizeof event, "%.*s", (int) (mark - file->d_name), file->d_name);
			snprintf(path, sizeof path, "%s/%s/%s", store, camera->d_name, file->d_name);
			stop = found(camera->d_name, event, strndup(mark + 1, 14), path, data);
		}
		closedir(events);
	}
	closedir(cameras);
	return stop;
}

struct listing {
	const char *camera;
	char *result;
};

static int list_camera_event(const char *camera, const char *event, const char *time, const char *path,
		void *data) {
	struct listing *l = data;
	char entry[600];
	if (strcmp(camera, l->camera) == 0) {
		snprintf(entry, sizeof entry, "%s@%s@%s", camera, event, time);
		append(l->result, 65536, entry);
	}
	free((void *) time);
	return 0;
}

struct summary {
	char cameras[64][256], latest[64][16];
	int counts[64], n;
};

static int count_event(const char *camera, const char *event, const char *time, const char *path, void *data) {
	struct summary *s = data;
	int i;
	for (i = 0; i < s->n && strcmp(s->cameras[i], camera) != 0; i++)
		;
	if (i == s->n && s->n < 64) {
		snprintf(s->cameras[i], 256, "%s", camera);
		s->latest[i][0] = 0;
		s->counts[i] = 0;
		s->n++;
	}
	if (i < s->n) {
		s->counts[i]++;
		if (strcmp(time, s->latest[i]) > 0)
			snprintf(s->latest[i], 16, "%s", time);
	}
	free((void *) time);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_soltatix_ipcamera_p2p_P2PUtil_getEventList(JNIEnv *env, jobject obj,
		jstring deviceId, jstring context, jstring nameE) {
	char *result = calloc(65536, 1), entry[600];
	const char *camera = (*env)->GetStringUTFChars(env, nameE, NULL);
	jstring answer;
	if (camera[0]) {
		struct listing l = { camera, result };
		each_event(env, list_camera_event, &l);
	} else {
		struct summary *s = calloc(1, sizeof *s);
		int i;
		each_event(env, count_event, s);
		for (i = 0; i < s->n; i++) {
			snprintf(entry, sizeof entry, "%s@2@%s@%d", s->cameras[i], s->latest[i], s->counts[i]);
			append(result, 65536, entry);
		}
		free(s);
	}
	(*env)->ReleaseStringUTFChars(env, nameE, camera);
	answer = (*env)->NewStringUTF(env, result);
	free(result);
	return answer;
}

struct lookup {
	const char *event;
	char path[2048];
};

static int find_event(const char *camera, const char *event, const char *time, const char *path, void *data) {
	struct lookup *l = data;
	free((void *) time);
	if (strcmp(event, l->event) != 0)
		return 0;
	snprintf(l->path, sizeof l->path, "%s", path);
	return 1;
}

static int lookup_event(JNIEnv *env, jstring eventId, struct lookup *l) {
	int found;
	l->event = (*env)->GetStringUTFChars(env, eventId, NULL);
	found = each_event(env, find_event, l);
	(*env)->ReleaseStringUTFChars(env, eventId, l->event);
	return found;
}

JNIEXPORT jint JNICALL Java_com_soltatix_ipcamera_p2p_P2PUtil_getEventImg(JNIEnv *env, jobject obj,
		jstring eventId, jstring savePath) {
	struct lookup l;
	char buf[8192];
	size_t n;
	const char *target;
	FILE *in, *out;
	if (!lookup_event(env, eventId, &l) || (in = fopen(l.path, "rb")) == NULL)
		return 0;
	target = (*env)->GetStringUTFChars(env, savePath, NULL);
	out = fopen(target, "wb");
	(*env)->ReleaseStringUTFChars(env, savePath, target);
	if (out == NULL) {
		fclose(in);
		return 0;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		fwrite(buf, 1, n, out);
	fclose(in);
	fclose(out);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_soltatix_ipcamera_p2p_P2PUtil_delEventImg(JNIEnv *env, jobject obj, jstring eventId) {
	struct lookup l;
	return lookup_event(env, eventId, &l) && remove(l.path) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_soltatix_ipcamera_p2p_P2PUtil_getPlyarerAuth(JNIEnv *env, jobject obj,
		jstring deviceId, jstring p2pPwd) {
	return 0;
}
