/*
 * Writes small, valid audio files to disk for tests: an MP3 of silent frames with an optional
 * ID3v2.3 tag, and a WAV of silent PCM. Both build their bytes in memory and hand them to write,
 * which creates or overwrites the given file and returns it.
 */
package mobi.synotor.music.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Small audio files made at test time. */
final class AudioFiles {

    private AudioFiles() {
    }

    /**
     * Five seconds of silent MPEG-1 Layer III (128 kb/s, 44.1 kHz, stereo) behind an ID3v2.3 tag
     * of the given text frames, as id and text pairs; with none, the file has no tag.
     */
    static File mp3(File file, String... frames) throws IOException {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Frames come in id and text pairs. Each frame is a 4-byte id, a 4-byte big-endian body
        // size and two zero flag bytes, then the body, whose leading zero byte selects ISO-8859-1
        // text.
        for (int i = 0; i < frames.length; i += 2) {
            byte[] body = ("\0" + frames[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            tag.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            tag.write(ByteBuffer.allocate(4).putInt(body.length).array());
            tag.write(new byte[2]);
            tag.write(body);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag.size() > 0) {
            // The tag size is stored in four 7-bit bytes: a 200-byte tag writes 0, 0, 1 and 72,
            // since 200 >> 7 is 1 and 200 & 0x7f is 72.
            int size = tag.size();
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f),
                    (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
            tag.writeTo(out);
        }
        // Each frame is its 4-byte header plus 413 zero bytes, 417 bytes in all, which is the
        // frame length at 128 kb/s and 44.1 kHz. 192 frames of 1152 samples make about 5.01
        // seconds.
        for (int i = 0; i < 192; i++) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
            out.write(new byte[413]);
        }
        return write(file, out.toByteArray());
    }

    /** One second of silent 8 kHz 16-bit mono PCM in a plain RIFF header. */
    static File wav(File file) throws IOException {
        // 8000 samples of 2 bytes each make one second, and the zeroed body of the buffer is the
        // silence. The header's byte rate of 16000 is 8000 times the block size of 2, and the RIFF
        // size 36+data counts everything after the header's first eight bytes.
        int data = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return write(file, b.array());
    }

    private static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
