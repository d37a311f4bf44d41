package fi.selbenix.maggio.reader.loading;

import java.io.ByteArrayOutputStream;

/**
 * Transforms a byte stream chunk by chunk, for example decrypts it. process may return a buffer
 * that it reuses, so its output must be consumed before the next call.
 */
public abstract class DataProcessor {
    /**
     * Returns the buffer holding the processed bytes, or null on failure. Their place in that
     * buffer is written to outProcessedOffsetAndLength as {offset, length}.
     */
    public abstract byte[] process(byte[] chunk, int inOffset, int inLength, int[] outProcessedOffsetAndLength);

    /**
     * Returns the bytes still held once all input has been processed, or null on failure.
     */
    public abstract byte[] processFinal();

    /**
     * Processes a whole payload as the only chunk. Returns null if either step fails.
     */
    public byte[] processOnlyChunk(byte[] chunk) {
        int[] offsetAndLength = new int[2];
        byte[] processed = process(chunk, 0, chunk.length, offsetAndLength);
        if (processed == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(chunk.length);
        output.write(processed, offsetAndLength[0], offsetAndLength[1]);
        byte[] last = processFinal();
        if (last == null) {
            return null;
        }
        output.write(last, 0, last.length);
        return output.toByteArray();
    }
}
