package com.alsaro.billing;

import android.util.Base64;

import com.alsaro.AppLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a store purchase against its signature with the app's public key (the one given to
 * initBilling). Anything that cannot be checked counts as not verified.
 */
public class SignatureVerifier
{
	/**
	 * @param base64Key the store's X.509 RSA public key, base64
	 * @param data the signed purchase JSON
	 * @param sig its base64 SHA1withRSA signature
	 */
	public static boolean verifySignature(String base64Key, String data, String sig)
	{
		// Null or empty inputs are refused before any crypto work, so a missing key reads as not
		// verified.
		if (base64Key == null || base64Key.isEmpty() || data == null || data.isEmpty() || sig == null || sig.isEmpty())
		{
			AppLogger.logError(SignatureVerifier.class, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		// Bad base64, a malformed key or an unsupported algorithm throws, and the catch turns that
		// into false.
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// Verifies the exact UTF-8 bytes of data; JSON that was re-serialized would no longer
			// match the signature.
			verifier.update(data.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(sig, Base64.DEFAULT)))
				return true;
			AppLogger.logError(SignatureVerifier.class, "Signature verification failed.");
			return false;
		}
		catch (Exception e)
		{
			AppLogger.logError(SignatureVerifier.class, "Signature verification error.", e);
			return false;
		}
	}
}
