/*
 * Passes data through a DataProcessor unchanged.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.util.Arrays;

public class NoOpDataProcessor extends DataProcessor {

    public static final NoOpDataProcessor INSTANCE = new NoOpDataProcessor();

    @Override
    public byte[] process(final byte[] buffer, final int offset, final int length, final int[] outputRange) {
        outputRange[0] = 0;
        outputRange[1] = length;
        // Copies buffer[offset, offset+length) and marks the whole copy as output: offset 4 and
        // length 3 give bytes 4 to 6 and range {0, 3}.
        return Arrays.copyOfRange(buffer, offset, length + offset);
    }

    @Override
    public byte[] processFinal() {
        return new byte[0];
    }

}
