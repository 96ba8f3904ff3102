// Stand-in for SHECA's SafeEngine Java API, which no registry serves: only the members that
// SafeEngineWrapper calls, doing the work with the JDK's providers and Bouncy Castle.
package com.sheca.safeengine;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;

public class javasafeengine {

	public KeyStore getKeyStore(String type, String provider, String storeName,
			String password) {
		try (FileInputStream in = new FileInputStream(storeName)) {
			KeyStore store = KeyStore.getInstance(type, provider);
			store.load(in, password.toCharArray());
			return store;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Enumeration<String> getAliasEnum(KeyStore store) {
		try {
			return store.aliases();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Certificate getCertFromStore(KeyStore store, String alias,
			String password) {
		try {
			return store.getCertificate(alias);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public PrivateKey getPrivateKeyFromStore(KeyStore store, String alias,
			String password) {
		try {
			return (PrivateKey) store.getKey(alias, password.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 1 when valid now and signed by its issuer in the chain, else -1
	public int verifyCert(X509Certificate cert, byte[] chain, int flag) {
		try {
			for (Certificate c : CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(chain))) {
				X509Certificate issuer = (X509Certificate) c;
				if (issuer.getSubjectX500Principal().equals(
						cert.getIssuerX500Principal())) {
					cert.checkValidity();
					cert.verify(issuer.getPublicKey());
					return 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int verifyCert(byte[] cert, byte[] chain, int flag) {
		try {
			return verifyCert((X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(
							new ByteArrayInputStream(cert)), chain, flag);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public byte[] sign(byte[] data, PrivateKey key, String method,
			String provider) {
		try {
			Signature signature = Signature.getInstance(method, provider);
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean verifySign(byte[] data, byte[] sign, String method,
			byte[] cert, String provider) {
		try {
			Signature signature = Signature.getInstance(method, provider);
			signature.initVerify(CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert)));
			signature.update(data);
			return signature.verify(sign);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// mode 1 seals data for the certificate as CMS enveloped data, mode 2 opens it with the private key
	public byte[] envelope(int mode, byte[] data, Certificate cert,
			PrivateKey key, String keyAlg, String certProvider,
			String cipherProvider) {
		try {
			if (mode == 1) {
				CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
						(X509Certificate) cert).setProvider(cipherProvider));
				return generator.generate(new CMSProcessableByteArray(data),
						new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC)
								.setProvider(cipherProvider).build()).getEncoded();
			}
			return new CMSEnvelopedData(data).getRecipientInfos().iterator()
					.next().getContent(new JceKeyTransEnvelopedRecipient(key)
							.setProvider(cipherProvider));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String base64Encode(byte[] data) {
		return Base64.toBase64String(data);
	}

	public byte[] base64Decode(String data) {
		return Base64.decode(data);
	}
}
