/*
 * Checks AsymetricEncryption against the JDK's own RSA. Text encrypted under a Base64-encoded
 * public key must decrypt with the matching private key, using OAEP padding with SHA-1 and MGF1.
 */
package uk.dorrorio.templator4mx;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class AsymetricEncryptionTest {
	@Test
	void encryptsForThePrivateKeysHolder() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String encrypted = new AsymetricEncryption(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).enryptStringAndEncodeAsBase64("Shop.Print");
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals("Shop.Print", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted))));
	}

	@Test
	void refusesABadKey() {
		// Base64 text that does not parse as a public key is refused in the constructor, before
		// anything is encrypted, with the message asserted here.
		assertEquals("Could not parse key", assertThrows(RuntimeException.class, () -> new AsymetricEncryption("bm90IGEga2V5")).getMessage());
	}
}
