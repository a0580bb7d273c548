package de.velvonia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a stored server password, so that it is not kept as plain text.
 */
public final class CPwdCoder {

	private CPwdCoder() {
	}

	/**
	 * Base64 of the UTF-8 bytes: "pw" gives "cHc="; a null password throws.
	 */
	public static String encode(String pwd) {
		return Base64.getEncoder().encodeToString(
				pwd.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Input that is not Base64 throws IllegalArgumentException.
	 */
	public static String decode(String encoded) {
		return new String(Base64.getDecoder().decode(encoded),
				StandardCharsets.UTF_8);
	}
}
