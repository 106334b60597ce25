/*
 * Byte-level helpers for the camera protocol. They read and write little-endian integers in
 * buffers, pack and unpack name/value lists, and map device result codes and codec numbers to
 * enums. They also convert 16-bit PCM to and from 4-bit IMA ADPCM codes, fetch a URL body as a
 * string, and read the clock. The ADPCM pair keeps its predictor and step index in RefInteger
 * holders, so one audio stream can be coded across many calls. The class keeps no state of its
 * own.
 */
package net.calromex.ipcamera.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calromex.ipcamera.core.CameraContants;
import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;
import net.calromex.ipcamera.core.CameraContants.VIDEO_CODEC;

// 协议工具：整数按小端读写，同 memcpy
public class LibcMisc {

	/**
	 * Builds the value from the highest byte down, so bytes 01 02 00 00 give 0x0201 = 513. With
	 * length 4 a high top bit makes the result negative, while shorter lengths are not
	 * sign-extended.
	 */
	public static int get_int(byte[] ary, int pos, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (ary[pos + i] & 0xFF);
		}
		return value;
	}

	public static int get_int(byte[] ary, int pos) {
		return get_int(ary, pos, 4);
	}

	/**
	 * The length argument is not used: two bytes are read, and the cast sign-extends them, so FF
	 * FF gives -1.
	 */
	public static short get_short(byte[] ary, int pos, int length) {
		return (short) get_int(ary, pos, 2);
	}

	public static short get_short(byte[] ary, int pos) {
		return get_short(ary, pos, 2);
	}

	/**
	 * Writes the low len bytes of src, lowest first: 0x0201 with len 4 gives 01 02 00 00.
	 */
	public static void memcpy(byte[] dst, int offset, int src, int len) {
		for (int i = 0; i < len; i++) {
			dst[offset + i] = (byte) (src >> (8 * i));
		}
	}

	/**
	 * The destination comes first, as in C memcpy and unlike System.arraycopy.
	 */
	public static void memcpy(byte[] dst, int dstpos, byte[] src, int srcpos, int len) {
		System.arraycopy(src, srcpos, dst, dstpos, len);
	}

	// 未读数据移到缓冲区开头，缓冲区大小不变
	public static byte[] delete_data(byte[] data_buffer, int pos, int length) {
		// The new array has the original size, and everything after the copied length bytes stays
		// zero.
		byte[] data = new byte[data_buffer.length];
		System.arraycopy(data_buffer, pos, data, 0, length);
		return data;
	}

	public static byte[] get_data(byte[] data_buffer, int offset, int length) {
		byte[] data = new byte[length];
		System.arraycopy(data_buffer, offset, data, 0, length);
		return data;
	}

	/**
	 * Formats four bytes as dotted decimal, each read unsigned, so 0xFF prints as 255.
	 */
	public static String get_string(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) + "." + (buf[pos + 1] & 0xFF) + "." + (buf[pos + 2] & 0xFF) + "." + (buf[pos + 3] & 0xFF);
	}

	// 名值列表：[个数 4][名长 4][名][值长 4][值]...，无值时值长为 0
	public static byte[] compose_name_value_list(List name_list, List value_list) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] number = new byte[4];
		// The count and every length use the same 4-byte little-endian form that
		// get_name_value_list reads back.
		memcpy(number, 0, name_list.size(), 4);
		out.write(number, 0, 4);
		for (int i = 0; i < name_list.size(); i++) {
			write_item(out, (String) name_list.get(i));
			// A null value_list writes every value with length 0. Otherwise value_list needs at
			// least as many entries as name_list.
			write_item(out, value_list == null ? "" : (String) value_list.get(i));
		}
		return out.toByteArray();
	}

	private static void write_item(ByteArrayOutputStream out, String item) {
		// The length is the UTF-8 byte count, so a character that encodes to two bytes adds 2.
		byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
		byte[] length = new byte[4];
		memcpy(length, 0, bytes.length, 4);
		out.write(length, 0, 4);
		out.write(bytes, 0, bytes.length);
	}

	// 返回的列表从最后一对开始
	public static Map get_name_value_list(byte[] data, int offset, int length) {
		List name_list = new ArrayList();
		List value_list = new ArrayList();
		int end = offset + length;
		int number = get_int(data, offset);
		int pos = offset + 4;
		// Stops after number pairs, or once fewer than 8 bytes are left before end.
		for (int i = 0; i < number && pos + 8 <= end; i++) {
			int name_len = get_int(data, pos);
			String name = new String(data, pos + 4, name_len, StandardCharsets.UTF_8);
			pos += 4 + name_len;
			int value_len = get_int(data, pos);
			String value = new String(data, pos + 4, value_len, StandardCharsets.UTF_8);
			pos += 4 + value_len;
			// Inserting at index 0 reverses the order: pairs a, b, c come out as c, b, a in both
			// lists.
			name_list.add(0, name);
			value_list.add(0, value);
		}
		Map map = new HashMap();
		map.put(CameraContants.NAME_LIST, name_list);
		map.put(CameraContants.VALUE_LIST, value_list);
		return map;
	}

	// 设备返回码 1..7 对应 DEVICE_* 错误
	public static CAMERA_ERROR request_result_invert(int result) {
		CAMERA_ERROR[] device_errors = { CAMERA_ERROR.OK, CAMERA_ERROR.DEVICE_BAD_AUTH,
				CAMERA_ERROR.DEVICE_MAX_SESSION, CAMERA_ERROR.DEVICE_INTERNAL_ERROR, CAMERA_ERROR.DEVICE_BAD_PARAMS,
				CAMERA_ERROR.DEVICE_FORBIDDEN, CAMERA_ERROR.DEVICE_OPERATION_FAILED, CAMERA_ERROR.DEVICE_BAD_STATUS };
		// Index 0 is OK and codes 1 to 7 map in order, so 2 gives DEVICE_MAX_SESSION. Anything
		// negative or above 7 gives UNKNOWN_ERROR.
		if (result < 0 || result >= device_errors.length) {
			return CAMERA_ERROR.UNKNOWN_ERROR;
		}
		return device_errors[result];
	}

	public static VIDEO_CODEC init_video_codec(int codec) {
		// The codec number is the enum ordinal. Out-of-range numbers return null, which callers
		// must handle.
		if (codec < 0 || codec >= VIDEO_CODEC.values().length) {
			return null;
		}
		return VIDEO_CODEC.values()[codec];
	}

	// IMA ADPCM：每个样本 4 位，低半字节在前
	public static void adpcm_encode(byte[] pcm, int length, byte[] out, int out_pos, RefInteger sample,
			RefInteger index) {
		// Reads length/2 little-endian 16-bit samples and writes one 4-bit code per sample, so 100
		// PCM bytes become 25 output bytes. An odd trailing byte is skipped.
		int predicted = sample.getValue();
		int step_index = index.getValue();
		for (int i = 0; i < length / 2; i++) {
			int value = (short) get_int(pcm, i * 2, 2);
			int step = CameraContants.step_table[step_index];
			int diff = value - predicted;
			// Bit 3 holds the sign and bits 2 to 0 hold the magnitude in units of step, step/2 and
			// step/4. For step 16 and diff -21: code 8, then 21 >= 16 adds 4 and leaves 5, 5 < 8
			// adds nothing, and 5 >= 4 adds 1, giving code 13.
			int code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			if (diff >= step) {
				code |= 4;
				diff -= step;
			}
			if (diff >= step >> 1) {
				code |= 2;
				diff -= step >> 1;
			}
			if (diff >= step >> 2) {
				code |= 1;
			}
			// The predictor follows the code rather than the true sample, so it matches exactly
			// what adpcm_decode rebuilds.
			predicted = adpcm_step(code, predicted, step);
			step_index = adpcm_index(code, step_index);
			// Even samples set the low nibble and clear the high one, and odd samples OR into the
			// high nibble.
			if (i % 2 == 0) {
				out[out_pos + i / 2] = (byte) code;
			} else {
				out[out_pos + i / 2] |= (byte) (code << 4);
			}
		}
		// Writing the state back lets the next call continue the same stream.
		sample.setValue(predicted);
		index.setValue(step_index);
	}

	public static void adpcm_decode(byte[] in, int offset, int length, byte[] out, RefInteger sample,
			RefInteger index) {
		int predicted = sample.getValue();
		int step_index = index.getValue();
		// length counts input bytes, and each byte yields two samples, low nibble first: 25 bytes
		// produce 50 samples, or 100 output bytes.
		for (int i = 0; i < length * 2; i++) {
			// Shifting a byte sign-extends it, so the 0x0F mask keeps only the wanted nibble.
			int code = (in[offset + i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0x0F;
			predicted = adpcm_step(code, predicted, CameraContants.step_table[step_index]);
			step_index = adpcm_index(code, step_index);
			memcpy(out, i * 2, predicted, 2);
		}
		sample.setValue(predicted);
		index.setValue(step_index);
	}

	private static int adpcm_step(int code, int predicted, int step) {
		// Rebuilds the difference as step/8 plus the parts flagged by bits 2 to 0. For step 16 and
		// code 13 that is 2 + 16 + 4 = 22, subtracted because bit 3 is set.
		int diff = step >> 3;
		if ((code & 4) != 0)
			diff += step;
		if ((code & 2) != 0)
			diff += step >> 1;
		if ((code & 1) != 0)
			diff += step >> 2;
		predicted += (code & 8) != 0 ? -diff : diff;
		// Clamped to the signed 16-bit range.
		return Math.max(-32768, Math.min(32767, predicted));
	}

	private static int adpcm_index(int code, int step_index) {
		// Only the magnitude bits choose the index change, and the index is kept within
		// step_table.
		step_index += CameraContants.index_adjust[code & 7];
		return Math.max(0, Math.min(CameraContants.step_table.length - 1, step_index));
	}

	/**
	 * Returns the response body of a GET with 5-second connect and read timeouts, or null on any
	 * status other than 200 or on any exception.
	 */
	public static String getHtml(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			// ISO-8859-1 maps each byte to one char, so the body comes back byte for byte.
			return out.toString("ISO-8859-1");
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	public static long get_cur_time_second() {
		// Whole seconds since the epoch.
		return System.currentTimeMillis() / 1000;
	}

	public static long get_cur_time_tenmillis() {
		// Time in 10 ms units, so 1234 ms gives 123.
		return System.currentTimeMillis() / 10;
	}
}
