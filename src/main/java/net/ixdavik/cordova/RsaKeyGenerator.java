/*
 * Creates a 4096-bit RSA key pair when a Cordova call asks for "getRSAKeys", and returns the
 * private key as an XML string in the RSAKeyValue layout, with each number Base64-encoded. execute
 * dispatches the call and generateKeys creates the pair. getPrivateKeyAsXml then reads the key's
 * CRT parameters through a KeyFactory, and getElement, getBytesFromBigInt and getBase64 turn each
 * number into one element. Any exception during generation is sent back as a success carrying
 * "N/A".
 */
package net.ixdavik.cordova;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RsaKeyGenerator extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    try {
      if (action.equals("getRSAKeys")) {
        callbackContext.success(generateKeys("RSA", 4096));
        return true;
      }
      else {
        // Returning false tells Cordova the action name is not handled by this plugin.
        return false;
      }
    } catch (Exception e) {
        // Failures still go through the success callback, so the caller has to check for the "N/A"
        // text.
        callbackContext.success("N/A");
        return true;
    } 
	}

  static String getPrivateKeyAsXml(PrivateKey pk) throws Exception
{
    KeyFactory   factory = KeyFactory.getInstance("RSA");

    // Asking for RSAPrivateCrtKeySpec exposes the primes and CRT exponents written below, which a
    // plain private key spec does not carry.
    RSAPrivateCrtKeySpec priv = factory.getKeySpec(pk, RSAPrivateCrtKeySpec.class);

    StringBuilder sb = new StringBuilder();
    sb.append("<RSAKeyValue>");
    sb.append(getElement("Modulus", priv.getModulus()));
    sb.append(getElement("Exponent", priv.getPublicExponent()));
    sb.append(getElement("P", priv.getPrimeP()));
    sb.append(getElement("Q", priv.getPrimeQ()));
    sb.append(getElement("DP", priv.getPrimeExponentP()));
    sb.append(getElement("DQ", priv.getPrimeExponentQ()));
    sb.append(getElement("InverseQ", priv.getCrtCoefficient()));
    sb.append(getElement("D", priv.getPrivateExponent()));
    sb.append("</RSAKeyValue>");

    return sb.toString();
  }

 	private static String generateKeys(String algorithm, int keysize) throws Exception {

    KeyPairGenerator keyPairGen;
    try {
        keyPairGen = KeyPairGenerator.getInstance(algorithm);
    } catch (final NoSuchAlgorithmException e) {
        e.printStackTrace();
        keyPairGen = null;
    }
    keyPairGen.initialize(keysize);
    final KeyPair keyPair = keyPairGen.genKeyPair();
    return getPrivateKeyAsXml(keyPair.getPrivate());
  }

  static String getElement(String name, BigInteger value) throws Exception
  {
    return String.format("<%s>%s</%s>", name, getBase64(getBytesFromBigInt(value)), name);
  }

  static byte[] getBytesFromBigInt(BigInteger num) {
    // toByteArray gives two's complement with a sign byte, so a 4096-bit modulus with its top bit
    // set comes out as 513 bytes starting with 0, which is trimmed to 512.
    byte[] bytes = num.toByteArray();
    int blockSize = bytes.length;
    // Drop the leading zero sign byte that makes the length odd
    if (blockSize % 2 != 0) {
      if (bytes[0] == 0) {
        bytes = Arrays.copyOfRange(bytes, 1, blockSize);
      }
    }
    return bytes;
  }

  static String getBase64(byte[] b) {
      // With DEFAULT flags the encoder inserts line breaks into longer output and ends it with a
      // newline, so element text may contain newlines.
      return Base64.encodeToString(b, Base64.DEFAULT);
  }
}
