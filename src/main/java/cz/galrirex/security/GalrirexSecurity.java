package cz.galrirex.security;

import android.content.Context;

import java.security.MessageDigest;

public class GalrirexSecurity {
	
	private static AESObfuscator _obfuscator;
	
	static final int keyPart0 = 56;
	static final int keyPart1 = 53;
	static final int keyPart2 = 71;
	static final int keyPart3 = 55;
	static final int keyPart4 = 70;
	static final int keyPart5 = 117;
	static final int keyPart6 = 68;
	static final int keyPart7 = 35;
	static final int keyPart8 = 57;
	static final int keyPart9 = 83;
	static final int keyPart10 = 53;
	static final int keyPart11 = 52;
	static final int keyPart12 = 49;
	static final int keyPart13 = 48;
	static final int keyPart14 = 69;
	static final int keyPart15 = 46;
	static final int keyPart16 = 121;
	static final int keyPart17 = 53;
	static final int keyPart18 = 71;
	static final int keyPart19 = 45;
	

	private static String departialize() {
		String key = "SALT_PLACEHOLDER";
		return key;
	}

	public static void main(String args, String publickey) {
	}

	public static String vratSpravnyPublicKey(String publickey, Context context) {
		String salt = getSalt();
		String obfuscationKey = udelejNeco(md5(context.getPackageName() + salt));
		String spravnyKey = unobfuscate(salt.getBytes(), publickey, obfuscationKey);
		return spravnyKey;
	}

	/**
	 * Returns the departialize string with the case of every ASCII letter swapped; digits and
	 * other characters pass through unchanged.
	 */
	private static String getSalt() {
		String tak = departialize();
		String orig = switchCase(tak);
		return orig;
	}

	/** Swaps the case of ASCII letters. */
	private static String switchCase(String cryptedsalt) {
		// Builds the result one character at a time, so the output always has the input's length.
		StringBuffer tmp = new StringBuffer();
		char c;

		for (int i = 0; i < cryptedsalt.length(); i++) {
			c = cryptedsalt.charAt(i);

			if ((c >= 'a') && (c <= 'z')) {
				// 'A' - 'a' is -32, which moves a lowercase ASCII letter to its uppercase form;
				// the next branch adds +32 for the reverse.
				c += ('A' - 'a');
			} else if ((c >= 'A') && (c <= 'Z')) {
				c += ('a' - 'A');
			}
			tmp.append(c);
		}
		return tmp.toString();
	}

	/**
	 * Derives the obfuscation key from a hex digest string.
	 */
	private static String udelejNeco(String kytky) {
		String origPoduha = kytky;
		// Needs at least 10 characters, which md5 gives for a real digest; the empty string md5
		// returns on failure makes substring throw here. For the hex string "0123456789abcdef",
		// the first steps give "789" + "012", then the full hex is appended and the result cut to
		// 20 characters: "7890120123456789abcd".
		String novyPoduha = kytky.substring(7, 10) + origPoduha.substring(0, 3);
		novyPoduha += origPoduha;
		novyPoduha = novyPoduha.substring(0, 20);

		// With the affixes added, the key is always 3 + 20 + 2 = 25 characters.
		String novyKey = "a18" + novyPoduha;
		novyKey += "17";

		return novyKey;
	}

	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// Each byte is written without zero padding, so a byte below 0x10 gives one digit and
			// the string is 16 to 32 characters long. Changing this encoding would change every
			// derived key, and values encoded earlier could no longer be read back.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (Exception e) {
		}
		// An empty result makes udelejNeco throw StringIndexOutOfBoundsException.
		return "";
	}

	/**
	 * Uses the same salt and key derivation as vratSpravnyPublicKey, so that method can recover
	 * this output in the same app.
	 */
	public static String cryptPublicKey(String publickey, Context context) {
		String org = publickey;
		String salt = getSalt();
		String obfuscationKey = udelejNeco(md5(context.getPackageName() + salt));
		String key = obfuscate(salt.getBytes(), org, obfuscationKey);
		return key;
	}

	public static String obfuscate(byte[] mSalt, String original, String mKey) {
		return getObfuscator(mSalt, mKey).obfuscate(original);
	}

	/**
	 * The salt and key only count on the call that creates the instance; each later call returns
	 * the cached one unchanged.
	 */
	private static AESObfuscator getObfuscator(byte[] mSalt, String mKey) {
		if (_obfuscator == null) {
			_obfuscator = new AESObfuscator(mSalt, mKey);
		}
		return _obfuscator;
	}

	/**
	 * Unobfuscates a string that was previously obfuscated using obfuscate.
	 * 
	 * @param obfuscated
	 *            the obfuscated string that was returned from a previous call to
	 *            {@link #obfuscate(byte[], String, String)}
	 * @return the original string that was obfuscated, or null if it cannot be
	 *         validated
	 */
	public static String unobfuscate(byte[] mSalt, String obfuscated, String mKey) {
		// This local variable hides the static field of the same name, but it holds the same
		// cached instance.
		AESObfuscator _obfuscator = getObfuscator(mSalt, mKey);
		String res = null;
		try {
			res = _obfuscator.unobfuscate(obfuscated);
		} catch (AESObfuscator.ValidationException e) {
			return null;
		}
		return res;
	}
}
