package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

// Reads an AVI file back and checks its RIFF structure: header, streams, movi chunks and idx1.
public class Avi {
	public int frames, width, height, streams, videoChunks, audioChunks, indexEntries, microSecPerFrame;

	public static Avi read(File file) throws Exception {
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		Avi avi = new Avi();
		assertEquals("RIFF", fourcc(data, 0));
		assertEquals(data.limit() - 8, data.getInt(4));
		assertEquals("AVI ", fourcc(data, 8));
		avi.chunks(data, 12, data.limit());
		assertEquals(avi.videoChunks + avi.audioChunks, avi.indexEntries);
		return avi;
	}

	private void chunks(ByteBuffer data, int pos, int end) {
		while (pos + 8 <= end) {
			String id = fourcc(data, pos);
			int size = data.getInt(pos + 4);
			if (id.equals("LIST")) {
				chunks(data, pos + 12, pos + 8 + size);
			} else if (id.equals("avih")) {
				microSecPerFrame = data.getInt(pos + 8);
				frames = data.getInt(pos + 24);
				streams = data.getInt(pos + 32);
				width = data.getInt(pos + 40);
				height = data.getInt(pos + 44);
			} else if (id.equals("00dc")) {
				videoChunks++;
			} else if (id.equals("01wb")) {
				audioChunks++;
			} else if (id.equals("idx1")) {
				indexEntries = size / 16;
			}
			pos += 8 + size + (size & 1);
		}
		assertEquals(end, pos);
	}

	private static String fourcc(ByteBuffer data, int pos) {
		return new String(data.array(), pos, 4);
	}
}
