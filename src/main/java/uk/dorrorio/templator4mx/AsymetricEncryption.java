/*
 * Encrypts strings with an RSA public key supplied as Base64 text of an X.509-encoded key, and
 * returns the ciphertext as Base64. The key is parsed once in the constructor, and each encryption
 * builds a fresh OAEP-padded cipher.
 */
package uk.dorrorio.templator4mx;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class AsymetricEncryption {
	final PublicKey key;
	/**
	 * Any decoding or key-spec failure is rethrown as an unchecked "Could not parse key"
	 * exception.
	 */
	public AsymetricEncryption(String key) {
		try {
			byte byteKey[] = Base64.getDecoder().decode(key); 
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			this.key = kf.generatePublic(X509publicKey);
		} catch(Exception e) {
			throw new RuntimeException("Could not parse key", e);
		}
	}
	
    private byte[] encrypt(byte[] plaintext) {
    	try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, this.key);
            return cipher.doFinal(plaintext);
    	} catch(Exception e) {
    		throw new RuntimeException("Error during encryption, this should not happen", e);
    	}
    }
    
    /**
     * The string is encrypted as a single RSA block, so its bytes in the platform default charset
     * must fit within the key size minus the OAEP overhead.
     */
    public String enryptStringAndEncodeAsBase64(String s) {
    	byte[] encoded = encrypt(s.getBytes());
    	return new String(Base64.getEncoder().encode(encoded));
    }
}
