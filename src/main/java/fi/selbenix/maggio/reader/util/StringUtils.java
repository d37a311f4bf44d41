/*
 * Converts between hex strings and bytes, and decrypts AES-CBC data whose key and IV arrive as hex
 * strings. decryptBytes turns both strings into bytes with hexStringToByteArray and runs the
 * cipher without padding. It returns the plaintext, or null on any failure. byteArrayToHexString
 * relies on nibbleToHex for lowercase digits.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.richiekit.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    private StringUtils() {
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Expects an even number of hex digits, high nibble first, so "1f" gives 0x1f.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] input) {
        char[] chars = new char[input.length * 2];
        for (int i = 0; i < input.length; ++i) {
            // The mask is applied to the sign-extended int before shifting, so negative bytes
            // still give 0 to 15, and byte -1 becomes "ff".
            chars[i * 2] = nibbleToHex((input[i] & 0xf0) >> 4);
            chars[i * 2 + 1] = nibbleToHex(input[i] & 0x0f);
        }
        return new String(chars);
    }

    public static char nibbleToHex(int nibble) {
        if (nibble < 0 || nibble > 255) {
            throw new IllegalArgumentException("Invalid value '" + nibble + "'");
        }

        // 48 and 97 are the ASCII codes of '0' and 'a', so 11 maps to 'b'.
        return (char) (nibble < 10 ? nibble + 48 : nibble - 10 + 97);
    }

    public static byte[] decryptBytes(byte[] data, String keyString, String ivString) {
        try {
            byte[] key = hexStringToByteArray(keyString);
            byte[] iv = hexStringToByteArray(ivString);

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

            // With NoPadding the input length must be a multiple of the 16-byte block, and any
            // padding bytes in the plaintext are returned as they are.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

            // Output buffer large enough for the decrypted data
            byte[] bytes = new byte[(data.length + cipher.getBlockSize())];
            // The buffer grows when the cipher reports a larger output size than the starting
            // guess of input length plus one block.
            while (cipher.getOutputSize(data.length) > bytes.length) {
                bytes = new byte[cipher.getOutputSize(data.length)];
            }

            // update writes most of the plaintext into the buffer, and doFinal returns whatever
            // the cipher held back.
            int outputLength = cipher.update(data, 0, data.length, bytes);
            byte[] lastBytes = cipher.doFinal();
            // For a 32-byte input the buffer is 48 bytes, so the output is copied into an exact
            // 32-byte array.
            if (bytes.length != (outputLength + lastBytes.length)) {
                byte[] trimmedBytes = new byte[outputLength + lastBytes.length];
                System.arraycopy(bytes, 0, trimmedBytes, 0, outputLength);
                System.arraycopy(lastBytes, 0, trimmedBytes, outputLength, lastBytes.length);
                bytes = trimmedBytes;
            }

            return bytes;
        } catch (Exception error) {
            Log.error("Crypto failed: " + error.getMessage());
            return null;
        }
    }

}
