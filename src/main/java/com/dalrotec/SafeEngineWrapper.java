/*
 * Wraps a javasafeengine instance to open a key store, read its certificate and private key, check
 * certificates against a chain file, sign and verify strings, and seal or open envelopes. The
 * constructors fix the store type, provider, store path, password and chain path, and every engine
 * call reuses that one password. Signatures and envelopes go out as Base64 text, and certificates
 * come in as Base64 and are decoded before use. Success is returned as 0 and failure as a negative
 * code.
 */
package com.dalrotec;

import com.sheca.safeengine.javasafeengine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Base64;

class SafeEngineWrapper {

	/**
	 * Set once by a constructor and never changed; privateKeyPassword unlocks both the store and
	 * its entries.
	 */
	private String storeName, privateKeyPassword, certChainPath, sStoreType,
			sProviderName;
	private javasafeengine oSE;

	public javasafeengine getSafeEngine() {
		return oSE;
	}

	public void setSafeEngine(javasafeengine safeEngine) {
		oSE = safeEngine;
	}

	public SafeEngineWrapper(String storeName, String privateKeyPassword,
			String certChainPath) {
		// The three-argument form defaults to a JKS store read through the SUN provider.
		sStoreType = "JKS";
		sProviderName = "SUN";
		this.storeName = storeName;
		this.privateKeyPassword = privateKeyPassword;
		this.certChainPath = certChainPath;
		oSE = new javasafeengine();
	}

	public SafeEngineWrapper(String sStoreType, String sProviderName,
			String storeName, String privateKeyPassword, String certChainPath) {
		this.sStoreType = sStoreType;
		this.sProviderName = sProviderName;
		this.storeName = storeName;
		this.privateKeyPassword = privateKeyPassword;
		this.certChainPath = certChainPath;
		oSE = new javasafeengine();
	}

	public KeyStore getKeyStore() {
		// Each call asks the engine to open the store again, and nothing is cached.
		KeyStore oKeyStore = oSE.getKeyStore(sStoreType, sProviderName,
				storeName, privateKeyPassword);

		return oKeyStore;
	}

	public String getAlias(KeyStore oKeyStore) {
		Enumeration<String> oEnum = oSE.getAliasEnum(oKeyStore);
		// Only the first alias is used; an empty store makes nextElement throw
		// NoSuchElementException.
		return oEnum.nextElement();
	}

	public Certificate getCertificate() {
		// Opens a fresh store and takes its first alias, so with several entries only one
		// certificate is ever reachable here.
		KeyStore _keyStore = getKeyStore();
		String _alias = getAlias(_keyStore);
		Certificate _Cert = oSE.getCertFromStore(_keyStore, _alias,
				privateKeyPassword);
		return _Cert;
	}

	public Certificate getCertificate(KeyStore _keyStore, String _alias) {
		Certificate _Cert = oSE.getCertFromStore(_keyStore, _alias,
				privateKeyPassword);
		return _Cert;
	}

	/**
	 * Reads the whole chain file into an array sized by available(), and returns null if opening
	 * or reading fails, closing the stream on both the read-failure and the normal path.
	 */
	public byte[] getChain() {
		FileInputStream oFile = null;
		try {
			oFile = new FileInputStream(certChainPath);
		} catch (Exception e) {
			System.out.println("testVerifyCert file create error:"
					+ e.getMessage());
			e.printStackTrace();
			return null;
		}

		byte[] bChain = null;
		int iFile = 0;
		try {
			iFile = oFile.available();
			bChain = new byte[iFile];
			iFile = oFile.read(bChain);
		} catch (Exception e) {
			System.out.println("testVerifyCert file read error:"
					+ e.getMessage());
			e.printStackTrace();
			try {
				oFile.close();
			} catch (Exception e1) {
				System.out.println("testVerifyCert file close error:"
						+ e1.getMessage());
				e1.printStackTrace();
			}
			return null;
		}
		try {
			oFile.close();
		} catch (Exception e1) {
			System.out.println("testVerifyCert file close error:"
					+ e1.getMessage());
			e1.printStackTrace();
		}

		return bChain;
	}

	public int verifyCertificate(Object cert) {

		// The chain is reread from disk on every call and may be null if the file cannot be read.
		byte[] bChain = getChain();
		int iRet = -1;
		// Accepts an X509Certificate, raw encoded bytes or a Base64 string; any other type leaves
		// iRet at -1 and so yields the failure code.
		if (cert instanceof X509Certificate) {
			iRet = oSE.verifyCert((X509Certificate) cert, bChain, 0);
		}
		if (cert instanceof byte[]) {
			iRet = oSE.verifyCert((byte[]) cert, bChain, 0);
		}

		if (cert instanceof String) {
			byte[] _cert = oSE.base64Decode((String) cert);
			iRet = oSE.verifyCert(_cert, bChain, 0);
		}
		// The engine reports a valid certificate as 1; map it to 0, anything else to the failure code
		if (iRet == 1) {

			return 0;
		} else {

			return -2113667057;
		}
	}

	public String sign(String originData, Key privateKey, String signMethod,
			String providerName) {
		// getBytes uses the platform default charset, so verifySign must run under the same
		// charset for the bytes to match.
		byte[] _originData = originData.getBytes();
		byte[] signData = oSE.sign(_originData, (PrivateKey) privateKey,
				signMethod, providerName);

		String _signData = oSE.base64Encode(signData);

		return _signData;
	}

	public int verifySign(String originData, String signData,
			String signMethod, String cert, String providerName) {

		byte[] _originData = originData.getBytes();
		// Both the signature and the certificate arrive Base64-encoded, as sign and the other
		// methods produce them.
		byte[] _signData = oSE.base64Decode(signData);
		byte[] _cert = oSE.base64Decode(cert);

		boolean verifyRet = oSE.verifySign(_originData, _signData, signMethod,
				_cert, providerName);

		if (verifyRet) {

			return 0;
		} else {

			return -2113667059;
		}

	}

	public String generateRandom(int length) {
		String result = CharSequenceRandom.generateRandomSequence(length);
		return result;
	}

	/**
	 * Decodes Base64 and parses X.509 data from the stream; empty input skips the loop and returns
	 * null, and a parse error is printed and also yields null or the last certificate read.
	 */
	private Certificate generateCertificate(String certdata) {
		Certificate _cert = null;
		try {
			BufferedInputStream bis = null;
			InputStream is = new ByteArrayInputStream(Base64.decode(certdata));
			bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Keeps the last certificate found in the decoded data
			while (bis.available() > 0) {
				_cert = cf.generateCertificate(bis);
			}
			bis.close();
			bis = null;
			return _cert;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _cert;
	}

	public Key getPrivateKeyFromStore(KeyStore oStore, String sAlias) {
		return oSE.getPrivateKeyFromStore(oStore, sAlias, privateKeyPassword);
	}

	public String envelopeEncrypt(String originData, String certData) {
		Certificate _cert = generateCertificate(certData);
		byte[] _originData = originData.getBytes();
		// Passes mode 1 with no private key, while envelopeDecrypt passes mode 2 with the key, so
		// that argument picks the direction and both use the same RSA, SUN and SunJCE names.
		byte[] envelopeData = oSE.envelope(1, _originData, _cert, null, "RSA",
				"SUN", "SunJCE");

		String _envelopeData = oSE.base64Encode(envelopeData);

		return _envelopeData;

	}

	public String envelopeDecrypt(String envelopeData, String certData,
			Key privateKey) {
		Certificate _cert = generateCertificate(certData);
		byte[] _envelopeData = Base64.decode(envelopeData);
		byte[] _originData = oSE.envelope(2, _envelopeData, _cert,
				(PrivateKey) privateKey, "RSA", "SUN", "SunJCE");
		// Decodes with the default charset, matching the getBytes call in envelopeEncrypt.
		return new String(_originData);

	}

	public String getCertUniqueID(String cert) {
		// The serial number comes back in hex without leading zeros, so a serial of 255 gives
		// "ff".
		return getCertDetail(cert, 2);
	}

	// detailType follows GM/T 0006: 1 version, 2 serial number, 5 issuer, 7 subject
	public String getCertDetail(String cert, int detailType) {
		// A null certificate from a failed parse returns null here instead of throwing.
		X509Certificate _cert = (X509Certificate) generateCertificate(cert);
		if (_cert == null) {
			return null;
		}
		switch (detailType) {
		case 1:
			return String.valueOf(_cert.getVersion());
		case 2:
			return _cert.getSerialNumber().toString(16);
		case 5:
			return _cert.getIssuerX500Principal().getName();
		case 7:
			return _cert.getSubjectX500Principal().getName();
		default:
			return null;
		}
	}

	/**
	 * Only prints "asdkas////sadff" and touches none of the wrapper's state.
	 */
	public static void main(String[] args) throws IOException {
		StringBuffer sb = new StringBuffer();

		sb.append("asdkas//").append("//sadff");
		System.out.println(sb.toString());
	}

}
