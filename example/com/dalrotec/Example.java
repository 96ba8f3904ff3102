/*
 * Command-line demo that drives SafeEngineWrapper end to end. It opens the key store named by the
 * first argument, using the second as its password and the third as the chain file, and takes the
 * alias and private key from it. It then signs and seals the fourth argument and prints
 * certificate details, both verification results, the opened envelope and a random string.
 */
package com.dalrotec;

import java.security.Key;
import java.security.KeyStore;

import org.bouncycastle.util.encoders.Base64;

// Runs the library's jobs: Example <keystore> <password> <chain file> <text>
public class Example {

	public static void main(String[] args) throws Exception {
		SafeEngineWrapper wrapper = new SafeEngineWrapper(args[0], args[1], args[2]);
		KeyStore store = wrapper.getKeyStore();
		String alias = wrapper.getAlias(store);
		Key key = wrapper.getPrivateKeyFromStore(store, alias);
		// The later certificate calls take the certificate as Base64 text of its DER encoding, not
		// as an object.
		String cert = Base64.toBase64String(wrapper.getCertificate().getEncoded());
		// The signature method and provider named here must match the ones passed to verifySign
		// below.
		String method = "SHA256withRSA", sign = wrapper.sign(args[3], key, method, "SunRsaSign");
		String sealed = wrapper.envelopeEncrypt(args[3], cert);
		System.out.println("alias: " + alias);
		System.out.println("unique id: " + wrapper.getCertUniqueID(cert));
		System.out.println("subject: " + wrapper.getCertDetail(cert, 7));
		System.out.println("verifyCertificate: " + wrapper.verifyCertificate(cert));
		System.out.println("signature: " + sign);
		System.out.println("verifySign: " + wrapper.verifySign(args[3], sign, method, cert, "SunRsaSign"));
		// Appending one character changes the data, so this result is expected to differ from the
		// one above.
		System.out.println("verifySign of changed text: " + wrapper.verifySign(args[3] + "!", sign, method, cert, "SunRsaSign"));
		System.out.println("envelope: " + sealed);
		System.out.println("opened: " + wrapper.envelopeDecrypt(sealed, cert, key));
		System.out.println("random: " + wrapper.generateRandom(16));
	}
}
