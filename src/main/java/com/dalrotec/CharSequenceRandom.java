/*
 * Builds random strings of letters and digits, each character drawn uniformly from the 62 in CHARS
 * through one shared SecureRandom; a length of 0 gives an empty string.
 */
package com.dalrotec;

import java.security.SecureRandom;

class CharSequenceRandom {

	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	static String generateRandomSequence(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
