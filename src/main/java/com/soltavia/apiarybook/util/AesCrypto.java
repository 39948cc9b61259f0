/*
 * Encrypts and decrypts strings and files with AES in CBC mode with PKCS5 padding. createCipher
 * derives a 256-bit key from the class's fixed password and salt using PBKDF2 with HMAC-SHA1 over
 * 1000 rounds, and it pairs that key with the fixed IV, so every call rebuilds the same key. The
 * string methods encode text as UTF-8 and carry ciphertext as Base64 without line wrapping. The
 * file path streams data through a shared buffer. Every failure is rethrown as a plain Exception
 * that wraps the cause.
 */
package com.soltavia.apiarybook.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	private static String password = "YOUR_ENCRYPTION_PASSWORD";
	private static String salt = "12345678123456781234567812345678";		
    private static String iv = "1234567812345678";
	/**
	 * Static, so every crypt call shares it; each read fills at most 4096 bytes.
	 */
	private static byte[] buffer = new byte[4096];

	private static Cipher createCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// The length argument is in bits, so 256 gives a 32-byte AES key; the derivation repeats
		// on every call, costing 1000 HMAC rounds each time.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), getSaltBytes(), 1000, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();  
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES needs a 16-byte IV, and the 16-character ASCII string gives 16 bytes through
		// getBytes(); any other length makes init throw InvalidAlgorithmParameterException.
		cipher.init(mode, keySpec, new IvParameterSpec(iv.getBytes()));
		return cipher;
	}
	
	public static String decrypt(String encrypted) throws Exception {
        try {
			// NO_WRAP matches what encrypt produces; malformed Base64 makes decode throw
			// IllegalArgumentException, which the catch below wraps.
			byte[] cipherText = decodeBase64(encrypted);;
			// doFinal removes the PKCS5 padding, and a wrong key or damaged input usually fails
			// here with BadPaddingException.
			byte[] plainText = createCipher(Cipher.DECRYPT_MODE).doFinal(cipherText);
			return new String(plainText, "UTF-8");	    	
	     } catch (Exception e) {       	
	    	 throw new Exception("Error decrypting plain text", e);
	     }
	}
	
	/**
	 * The mode picks encryption or decryption, and the destination file is overwritten.
	 */
	private static void crypt(int mode, File source, File destination) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			Cipher cipher = createCipher(mode);
			in = new FileInputStream(source);
			out = new CipherOutputStream(new FileOutputStream(destination), cipher);
			
			int numRead = 0;
			// read returns -1 only at end of stream, so the loop stops there; a read of 0 bytes
			// writes nothing and the loop goes on.
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
			}
			in.close();
			in = null;
			// Closing the CipherOutputStream runs the cipher's final step and writes the last
			// padded block, so without it up to 16 bytes of output are lost; nulling the
			// references keeps the finally block from closing the streams a second time.
			out.close();
			out = null;
			
		} catch (Exception ex) {
			 throw new Exception("Error encrypting/decrypting file", ex);
		} finally {
			// Runs only when an exception left a stream open; close errors are swallowed so the
			// original cause stays the one reported.
			if (in != null) try { in.close(); } catch (Exception ignored) { }
			if (out != null) try { out.close(); } catch (Exception ignored) { }
		}
	}

	public static void encryptFile(File source, File destination) throws Exception {
		crypt(Cipher.ENCRYPT_MODE, source, destination);
	}
	
	public static String encrypt(String plainText) throws Exception {
        try {        	
        	// Padding rounds up to whole 16-byte blocks, so 5 UTF-8 bytes become one 16-byte
        	// block, which Base64 turns into 24 characters.
        	byte[] cipherText = createCipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes("UTF-8"));
			String encodedString = encodeBase64(cipherText);
			return encodedString;
	     } catch (Exception e) {       	
	 		throw new Exception("Error encrypting plain text", e);
	     }
	}

	private static byte[] decodeBase64(String str) {
		return Base64.decode(str, Base64.NO_WRAP);
	}

	private static byte[] getSaltBytes() {
		return salt.getBytes();
	}
	
	private static String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
