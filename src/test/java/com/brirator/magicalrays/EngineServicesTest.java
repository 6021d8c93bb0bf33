/*
 * Tests of the Java services the engine calls: inflating a compressed asset into a ByteBuffer,
 * decoding an image into RGBA pixels, fetching an HTTP body, drawing shadowed text into a pixel
 * buffer, and writing and reading a private file.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import studio.StudioServer;

public class EngineServicesTest extends GameTestBase {
	@Test
	public void assetsInflateIntoTheBufferAndImagesDecodeWithTheirSize() {
		start();
		ByteArrayOutputStream stage = new ByteArrayOutputStream();
		stage.writeBytes("stage-1:".getBytes());
		// write(int) keeps only the low 8 bits, so the expected bytes run 0..255 four times after
		// the "stage-1:" prefix.
		for (int i = 0; i < 1024; i++) stage.write(i);
		ByteBuffer buf = ByteBuffer.allocate(2048);
		activity.asset_loadZ("stage.z", buf);
		// asset_loadZ advances the buffer's position by the inflated length, 8 + 1024 = 1032.
		assertEquals(stage.size(), buf.position());
		assertArrayEquals(stage.toByteArray(), java.util.Arrays.copyOf(buf.array(), stage.size()));

		ByteBuffer image = ByteBuffer.allocate(320 * 50 * 4);
		// The result packs the height into the upper 16 bits and the width into the lower: 50 <<
		// 16 | 320 = 3277120.
		assertEquals(50 << 16 | 320, activity.asset_loadImage("dummy.png", image));
		// getInt reads big-endian, so the first pixel reads in RGBA order: grey 0x606060, alpha
		// 0xFF.
		assertEquals(0x606060FF, image.getInt(0));
		// A missing asset returns 0.
		assertEquals(0, activity.asset_loadImage("missing.png", image));
	}

	@Test
	public void httpRequestReturnsTheBodyOrNull() {
		start();
		// The ad settings address answers with the body StudioServer serves; an unknown path gives
		// null.
		assertEquals(StudioServer.adSettings, activity.http_request("http://adserver.example/ad/ad.php?app=1"));
		assertNull(activity.http_request("http://adserver.example/missing.php"));
	}

	@Test
	public void drawStringDrawsLightTextOverADarkShadow() {
		start();
		ByteBuffer buf = ByteBuffer.allocate(64 * 32 * 4);
		activity.drawString("Hi", buf, 64, 32, 2.0f, true);
		boolean light = false, dark = false;
		for (int i = 0; i < 64 * 32; i++) {
			int rgba = buf.getInt(i * 4);
			// Text pixels are 0xDDDDDD and shadow pixels 0x222222, both opaque.
			light |= rgba == 0xDDDDDDFF;
			dark |= rgba == 0x222222FF;
		}
		assertTrue(light && dark);
	}

	@Test
	public void filesAreWrittenAndReadBack() {
		start();
		ByteBuffer out = ByteBuffer.wrap("saved game".getBytes());
		assertTrue(activity.file_write(out, "save.dat"));
		ByteBuffer in = ByteBuffer.allocate(32);
		// file_read returns the number of bytes read, 10 here, and 0 for a missing file.
		assertEquals(10, activity.file_read(in, "save.dat"));
		assertEquals("saved game", new String(in.array(), 0, 10));
		assertEquals(0, activity.file_read(in, "none.dat"));
	}
}
