/*
 * Encrypts or decrypts data with an AES-CBC Cipher that the constructor sets up from a hex key and
 * a hex IV; the static factories choose the direction and the padding. Callers feed the data
 * through process in chunks and then call processFinal once to get the remaining bytes. If setup
 * fails, the cipher is left null and both methods return null. At a verbose log level, process
 * also records throughput figures.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.Log;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
	/**
	 * Without padding, the total input must be a multiple of the 16-byte AES block, or the final
	 * step fails and processFinal returns null.
	 */
	public static DataProcessor newAESNoPaddingDecryptor(String iv, String key) {
		return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/NoPadding");
	}

	public static DataProcessor newAESPKCS5PaddingDecryptor(String iv, String key) {
		return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
	}

	public static DataProcessor newAESPKCS5PaddingEncryptor(String iv, String key) {
		return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
	}


	// MARK: -


	private Cipher mCipher;
	/**
	 * A single buffer is reused for every process call, so each result must be consumed before the
	 * next call. It starts at 8192 plus the block size (8208 for AES) and grows only when a chunk
	 * needs more space.
	 */
	private byte[] mOutBuffer;

	private long mDecryptedBytes;
	private long mDecryptionTime;

	/**
	 * The byte length of the key selects the AES variant; for example, 32 hex characters give 16
	 * bytes and AES-128. The IV must be 16 bytes, or init throws and the cipher stays null.
	 */
	private CryptorDataProcessor(int opmode, String iv, String key, String algorithm, String transformation) {
		byte[] keyData = StringUtils.hexStringToByteArray(key);
		byte[] ivData = StringUtils.hexStringToByteArray(iv);
		try {
			Key aesKey = new SecretKeySpec(keyData, algorithm);
			mCipher = Cipher.getInstance(transformation);
			mCipher.init(opmode, aesKey, new IvParameterSpec(ivData));
			mOutBuffer = new byte[8192 + mCipher.getBlockSize()];
		} catch (Exception e) {
			Log.error("Crypto failed: " + e.getMessage());
			Log.error(e);
			mCipher = null;
		}
	}

	@Override
	public byte[] process(byte[] chunk, int inOffset, int inLength, int[] outProcessedOffsetAndLength) {
		if (mCipher == null) {
			return null;
		}
		if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
			throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
		}

		long startTime = SystemClock.elapsedRealtime();

		// getOutputSize includes bytes the cipher still holds from earlier calls, so a 20000-byte
		// chunk can need roughly 20016 bytes of buffer.
		if (mCipher.getOutputSize(inLength) > mOutBuffer.length) {
			mOutBuffer = new byte[mCipher.getOutputSize(inLength)];
		}

		int outputSize;
		try {
			outputSize = mCipher.update(chunk, inOffset, inLength, mOutBuffer);
			// The result always begins at offset 0 of the returned buffer, and its length can be
			// shorter than inLength while bytes are held back for the next block.
			outProcessedOffsetAndLength[0] = 0;
			outProcessedOffsetAndLength[1] = outputSize;
		} catch (ShortBufferException e) {
			Log.error(e);
			return null;
		}

		if (Log.level >= 5) {
			long endTime = SystemClock.elapsedRealtime();

			mDecryptedBytes += outputSize;
			mDecryptionTime += (endTime - startTime);

			// Logs after at least 1 MiB has been processed and then resets both counters. For
			// example, 1048576 bytes in 500 ms logs 1024 / 0.5 = 2048.00 KB/sec.
			if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024L * 1024L) {
				double speedInKilobytesPerSecond = (mDecryptedBytes / 1024d) / (mDecryptionTime / 1000d);
				Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", speedInKilobytesPerSecond));
				mDecryptedBytes = 0;
				mDecryptionTime = 0;
			}
		}

		return mOutBuffer;
	}

	@Override
	public byte[] processFinal() {
		if (mCipher == null) {
			return null;
		}
		try {
			// doFinal flushes the held-back bytes, and for PKCS5 decryption it removes the
			// padding; bad padding raises a GeneralSecurityException, which becomes null here.
			return mCipher.doFinal();
		} catch (GeneralSecurityException e) {
			Log.error(e);
			return null;
		}
	}
}
