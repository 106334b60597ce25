/*
 * Stand-in for libmpeg4, the camera SDK's native codec library, which can't be had.
 * It keeps the stream's codec and size (openFile/dealloc), leaves H.264/MPEG-4 frames
 * undecoded (drawFrameAt: the picture stays blank), and records: startRecord,
 * addVideoFrame, addAudioFrame and stopRecord write a standard AVI (RIFF) file with an
 * MJPG video stream, a PCM audio stream (8 kHz, 16-bit, mono) when asked, and an idx1 index.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_SIZE 2048

static int codec = -1, width, height;
static FILE *avi;
static int with_audio, with_video;
static long movi_pos, video_frames, audio_bytes, max_chunk;
static jlong first_tick = -1, last_tick;
static unsigned char *index_data;
static long index_len, index_cap;

static void put32(unsigned char *p, unsigned long v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void put16(unsigned char *p, unsigned v) {
	p[0] = v; p[1] = v >> 8;
}

static void write_chunk(const char *id, const jbyte *data, jint size) {
	unsigned char head[8], entry[16], pad = 0;
	long offset = ftell(avi) - movi_pos;
	memcpy(head, id, 4);
	put32(head + 4, size);
	fwrite(head, 1, 8, avi);
	fwrite(data, 1, size, avi);
	if (size & 1)
		fwrite(&pad, 1, 1, avi);
	memcpy(entry, id, 4);
	put32(entry + 4, 0x10);
	put32(entry + 8, offset);
	put32(entry + 12, size);
	if (index_len + 16 > index_cap) {
		index_cap = index_cap ? index_cap * 2 : 4096;
		index_data = realloc(index_data, index_cap);
	}
	memcpy(index_data + index_len, entry, 16);
	index_len += 16;
	if (size > max_chunk)
		max_chunk = size;
}

/* RIFF 'AVI ' ( LIST 'hdrl' ( avih, LIST 'strl' (strh, strf) ... ), JUNK ) up to HEADER_SIZE */
static void write_header(long riff_size, long movi_size) {
	unsigned char h[HEADER_SIZE];
	unsigned char *p;
	unsigned long us_per_frame = 100000;
	long hdrl_start, strl_start;
	int streams = with_audio ? 2 : 1;

	if (video_frames > 1 && last_tick > first_tick)
		us_per_frame = (unsigned long) ((last_tick - first_tick) * 10000 / (video_frames - 1));
	memset(h, 0, sizeof h);
	memcpy(h, "RIFF", 4); put32(h + 4, riff_size); memcpy(h + 8, "AVI ", 4);
	memcpy(h + 12, "LIST", 4); memcpy(h + 20, "hdrl", 4);
	hdrl_start = 20;
	p = h + 24;
	memcpy(p, "avih", 4); put32(p + 4, 56);
	put32(p + 8, us_per_frame); put32(p + 12, max_chunk * 1000000 / us_per_frame);
	put32(p + 20, 0x10); put32(p + 24, video_frames); put32(p + 32, streams);
	put32(p + 36, max_chunk); put32(p + 40, width); put32(p + 44, height);
	p += 64;
	strl_start = p - h;
	memcpy(p, "LIST", 4); memcpy(p + 8, "strl", 4); p += 12;
	memcpy(p, "strh", 4); put32(p + 4, 56); memcpy(p + 8, "vids", 4); memcpy(p + 12, "MJPG", 4);
	put32(p + 28, us_per_frame); put32(p + 32, 1000000); put32(p + 40, video_frames);
	put32(p + 44, max_chunk); put32(p + 48, 0xFFFFFFFF);
	put16(p + 60, width); put16(p + 62, height);
	p += 64;
	memcpy(p, "strf", 4); put32(p + 4, 40); put32(p + 8, 40); put32(p + 12, width); put32(p + 16, height);
	put16(p + 20, 1); put16(p + 22, 24); memcpy(p + 24, "MJPG", 4); put32(p + 28, width * height * 3);
	p += 48;
	put32(h + strl_start + 4, (p - h) - strl_start - 8);
	if (with_audio) {
		strl_start = p - h;
		memcpy(p, "LIST", 4); memcpy(p + 8, "strl", 4); p += 12;
		memcpy(p, "strh", 4); put32(p + 4, 56); memcpy(p + 8, "auds", 4);
		put32(p + 28, 1); put32(p + 32, 8000); put32(p + 40, audio_bytes / 2);
		put32(p + 44, 640); put32(p + 48, 0xFFFFFFFF); put32(p + 52, 2);
		p += 64;
		memcpy(p, "strf", 4); put32(p + 4, 16); put16(p + 8, 1); put16(p + 10, 1);
		put32(p + 12, 8000); put32(p + 16, 16000); put16(p + 20, 2); put16(p + 22, 16);
		p += 24;
		put32(h + strl_start + 4, (p - h) - strl_start - 8);
	}
	put32(h + 16, (p - h) - hdrl_start);
	memcpy(p, "JUNK", 4); put32(p + 4, HEADER_SIZE - 12 - ((p - h) + 8));
	memcpy(h + HEADER_SIZE - 12, "LIST", 4); put32(h + HEADER_SIZE - 8, movi_size);
	memcpy(h + HEADER_SIZE - 4, "movi", 4);
	fseek(avi, 0, SEEK_SET);
	fwrite(h, 1, HEADER_SIZE, avi);
}

JNIEXPORT jint JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_drawFrameAt(JNIEnv *env, jclass cls,
		jobject bitmap, jbyteArray buffer, jint len) {
	return 0;
}

JNIEXPORT jint JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_openFile(JNIEnv *env, jobject obj,
		jint codec_id, jint w, jint h) {
	codec = codec_id;
	width = w;
	height = h;
	return 0;
}

JNIEXPORT void JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_dealloc(JNIEnv *env, jobject obj) {
	codec = -1;
}

JNIEXPORT void JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_startRecord(JNIEnv *env, jclass cls,
		jstring fname, jboolean a, jboolean v) {
	unsigned char zero[HEADER_SIZE] = { 0 };
	const char *name = (*env)->GetStringUTFChars(env, fname, NULL);
	avi = fopen(name, "wb");
	(*env)->ReleaseStringUTFChars(env, fname, name);
	if (avi == NULL)
		return;
	with_audio = a;
	with_video = v;
	video_frames = audio_bytes = max_chunk = index_len = 0;
	first_tick = -1;
	fwrite(zero, 1, HEADER_SIZE, avi);
	movi_pos = HEADER_SIZE - 4;
}

JNIEXPORT void JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_addVideoFrame(JNIEnv *env, jclass cls,
		jbyteArray buf, jint size, jlong tick) {
	jbyte *data;
	if (avi == NULL)
		return;
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	write_chunk("00dc", data, size);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	if (first_tick < 0)
		first_tick = tick;
	last_tick = tick;
	video_frames++;
}

JNIEXPORT void JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_addAudioFrame(JNIEnv *env, jclass cls,
		jbyteArray buf, jint size, jlong tick) {
	jbyte *data;
	if (avi == NULL || !with_audio)
		return;
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	write_chunk("01wb", data, size);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	audio_bytes += size;
}

JNIEXPORT void JNICALL Java_net_calromex_ipcamera_core_VideoPlayer_stopRecord(JNIEnv *env, jclass cls) {
	unsigned char head[8];
	long movi_end;
	if (avi == NULL)
		return;
	movi_end = ftell(avi);
	memcpy(head, "idx1", 4);
	put32(head + 4, index_len);
	fwrite(head, 1, 8, avi);
	fwrite(index_data, 1, index_len, avi);
	write_header(ftell(avi) - 8, movi_end - (HEADER_SIZE - 4));
	fclose(avi);
	avi = NULL;
}
