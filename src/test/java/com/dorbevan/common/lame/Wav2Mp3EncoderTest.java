/*
 * Encodes one second of synthetic 16-bit PCM with Wav2Mp3Encoder and checks the file that comes
 * out. The listener collects every encoded chunk and receives the saved path. A latch lets the
 * test wait for onFileSaved after flush() and release(). The bytes saved to the file must match
 * the streamed chunks exactly and begin with an MPEG frame sync.
 */
package com.dorbevan.common.lame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Wav2Mp3EncoderTest {

	/** A recording encoded after the fact (not in real time) ends as an MP3 file, the same bytes the listener got. */
	@Test
	public void recordingBecomesMp3File() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.mp3");
		final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		// The anonymous listener can only write to final locals, so the path goes through a
		// one-element array.
		final String[] saved = new String[1];
		final CountDownLatch done = new CountDownLatch(1);

		Wav2Mp3Encoder encoder = new Wav2Mp3Encoder();
		encoder.init(16000, 1, 16000, 32, 5, false, 44100, 0, 0, 1);
		encoder.start(out, false, new Wav2Mp3Encoder.EncodeListener() {
			@Override
			public void onFileSaved(String path) {
				saved[0] = path;
				done.countDown();
			}

			@Override
			public void onDataEncoded(byte[] data) {
				streamed.write(data, 0, data.length);
			}
		});
		// 3200 bytes are 1600 samples, which is 100 ms at the 16 kHz used below, so ten calls give
		// one second. For i = 1 the sample is 2000 × sin(0.1728) ≈ 343 = 0x157, stored as 0x57 and
		// then 0x01.
		byte[] pcm = new byte[3200]; // 100 ms of a quiet 440 Hz tone, 16-bit little-endian
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (2000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		for (int k = 0; k < 10; k++) {
			encoder.encode(pcm, pcm.length);
		}
		encoder.flush();
		encoder.release();

		// The saved callback may arrive after release() returns, so the wait is bounded at 20 s.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(out.getAbsolutePath(), saved[0]);
		byte[] file = Files.readAllBytes(out.toPath());
		assertTrue(file.length > 400);
		assertEquals(0xff, file[0] & 0xff); // MPEG audio frame sync
		// The frame sync is 11 set bits: all of the first byte and the top three bits of the
		// second.
		assertEquals(0xe0, file[1] & 0xe0);
		assertArrayEquals(streamed.toByteArray(), file);
	}
}
