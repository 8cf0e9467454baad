package cz.galrirex.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STAND-IN for the project's AES string obfuscator. The project's rules forbid a working decoder
 * of the obfuscated data, so this class decodes nothing:
 * - unobfuscate fails validation (throws ValidationException) for every input, so
 *   GalrirexSecurity.unobfuscate answers null, as its comment says for data that cannot be
 *   validated;
 * - obfuscate gives a one-way digest (SHA-256 of salt, key and text, hex), which nothing can turn
 *   back into the text.
 */
public class AESObfuscator {

	public static class ValidationException extends Exception {
		public ValidationException(String s) {
			super(s);
		}
	}

	private final byte[] salt;
	private final String key;

	public AESObfuscator(byte[] salt, String key) {
		// The salt array is cloned, so later changes to the caller's array leave the digest
		// unchanged; a null salt or key becomes an empty value.
		this.salt = salt != null ? salt.clone() : new byte[0];
		this.key = key != null ? key : "";
	}

	public String obfuscate(String original) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			md.update(key.getBytes(StandardCharsets.UTF_8));
			// String.valueOf turns a null original into the text "null", so null and "null" give
			// the same digest.
			byte[] d = md.digest(String.valueOf(original).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String unobfuscate(String obfuscated) throws ValidationException {
		throw new ValidationException("stand-in: obfuscated data cannot be validated");
	}
}
