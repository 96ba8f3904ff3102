/*
 * Checks SafeEngineWrapper against the fixture key store user.jks, whose password is "secret", and
 * the chain file chain.der. The tests cover reading the certificate and key, verifying a
 * certificate given in several forms, signing, envelopes, certificate fields and random strings.
 * JUnit builds a new instance for each test, so each test gets its own wrapper from the field
 * initialisers, and key() reads the key store again on every call.
 */
package com.dalrotec;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeEngineWrapperTest {

	private static final String STORE = "src/test/resources/user.jks", CHAIN = "src/test/resources/chain.der";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SafeEngineWrapper wrapper = new SafeEngineWrapper(STORE, "secret", CHAIN);
	private final X509Certificate cert = (X509Certificate) wrapper.getCertificate();

	private Key key() {
		KeyStore store = wrapper.getKeyStore();
		return wrapper.getPrivateKeyFromStore(store, wrapper.getAlias(store));
	}

	private String certBase64() throws Exception {
		return Base64.toBase64String(cert.getEncoded());
	}

	@Test
	public void readsCertificateAndPrivateKey() {
		// getName() gives the RFC 2253 form, with no space after the comma.
		assertEquals("CN=Test User,O=Dalrotec", cert.getSubjectX500Principal().getName());
		assertEquals("RSA", key().getAlgorithm());
	}

	@Test
	public void verifiesCertificateAgainstChain() throws Exception {
		assertEquals(0, wrapper.verifyCertificate(cert));
		assertEquals(0, wrapper.verifyCertificate(cert.getEncoded()));
		assertEquals(0, wrapper.verifyCertificate(certBase64()));
		// An argument that is no certificate form, here an Integer, gives this error code instead
		// of an exception.
		assertEquals(-2113667057, wrapper.verifyCertificate(42));
		// The chain file then holds only the user certificate, so it lacks the issuer and
		// verification fails.
		File other = folder.newFile();
		Files.write(other.toPath(), cert.getEncoded());
		assertEquals(-2113667057, new SafeEngineWrapper(STORE, "secret", other.getPath()).verifyCertificate(cert));
		// A chain file that does not exist gives the same code, not an exception.
		assertEquals(-2113667057, new SafeEngineWrapper(STORE, "secret", "missing.der").verifyCertificate(cert));
	}

	@Test
	public void signsAndVerifies() throws Exception {
		String sign = wrapper.sign("hello", key(), "SHA256withRSA", "SunRsaSign");
		assertEquals(0, wrapper.verifySign("hello", sign, "SHA256withRSA", certBase64(), "SunRsaSign"));
		// Changing one letter makes the check fail with a code different from the one for
		// certificate failures.
		assertEquals(-2113667059, wrapper.verifySign("hellO", sign, "SHA256withRSA", certBase64(), "SunRsaSign"));
	}

	@Test
	public void sealsAndOpensEnvelope() throws Exception {
		String sealed = wrapper.envelopeEncrypt("hello", certBase64());
		assertEquals("hello", wrapper.envelopeDecrypt(sealed, certBase64(), key()));
	}

	@Test
	public void readsCertificateIdAndDetails() throws Exception {
		// BigInteger.toString(16) writes the serial number in lower-case hex.
		assertEquals(cert.getSerialNumber().toString(16), wrapper.getCertUniqueID(certBase64()));
		// Index 5 gives the issuer DN and 7 the subject DN; an unknown index and an empty
		// certificate string both give null.
		assertEquals("CN=Test CA,O=Dalrotec", wrapper.getCertDetail(certBase64(), 5));
		assertEquals("CN=Test User,O=Dalrotec", wrapper.getCertDetail(certBase64(), 7));
		assertNull(wrapper.getCertDetail(certBase64(), 99));
		assertNull(wrapper.getCertDetail("", 7));
	}

	@Test
	public void generatesRandomCharacters() {
		String random = wrapper.generateRandom(32);
		assertTrue(random.matches("[0-9A-Za-z]{32}"));
		// Two 32-character draws from 62 symbols match with chance 62^-32, so this check fails
		// only by extreme chance.
		assertNotEquals(random, wrapper.generateRandom(32));
	}
}
