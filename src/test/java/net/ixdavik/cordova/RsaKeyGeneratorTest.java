/*
 * Tests the RsaKeyGenerator plugin through a real PluginManager built from plugin.xml, with a
 * proxy web view that records every result sent back. Each test dispatches actions by service name
 * and callback id, then reads the recorded results in call order; the last test calls the static
 * XML export directly.
 */
package net.ixdavik.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;
import android.util.Xml;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class RsaKeyGeneratorTest {

  /**
   * Filled only by the proxy web view; JUnit 4 makes a new test instance per test, so each test
   * starts with an empty list.
   */
  private final List<PluginResult> results = new ArrayList<>();

  private PluginManager pluginManager() throws Exception {
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    ConfigXmlParser config = new ConfigXmlParser();
    config.parse(xml);
    // Only sendPluginResult is recorded; every other web view call is answered with null.
    CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
          if (method.getName().equals("sendPluginResult")) {
            results.add((PluginResult) args[0]);
          }
          return null;
        });
    return new PluginManager(webView, null, config.getPluginEntries());
  }

  /**
   * Splitting on the opening or closing tag leaves the text between the first pair at index 1,
   * e.g. "<a><P>AQAB</P></a>" splits into "<a>", "AQAB", "</a>".
   */
  private static byte[] element(String xml, String name) {
    return Base64.decode(xml.split("</?" + name + ">")[1], Base64.DEFAULT);
  }

  @Test
  public void getRSAKeysAnswersEachCallWithANewWorkingKey() throws Exception {
    PluginManager plugins = pluginManager();
    plugins.exec("RsaKeyGenerator", "getRSAKeys", "RsaKeyGenerator1", "[]");
    plugins.exec("RsaKeyGenerator", "getRSAKeys", "RsaKeyGenerator2", "[]");

    assertEquals(2, results.size());
    for (PluginResult result : results) {
      assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }
    String xml = results.get(0).getStrMessage();
    assertNotEquals(xml, results.get(1).getStrMessage());
    byte[] modulus = element(xml, "Modulus");
    // 512 bytes is a 4096-bit modulus.
    assertEquals(512, modulus.length);
    // The modulus must equal the product of the exported primes, so the parts belong to one key.
    assertEquals(new BigInteger(1, modulus),
        new BigInteger(1, element(xml, "P")).multiply(new BigInteger(1, element(xml, "Q"))));
    // The bytes 01 00 01 encode the exponent 65537.
    assertArrayEquals(new byte[] {1, 0, 1}, element(xml, "Exponent"));
  }

  @Test
  public void unknownActionIsInvalid() throws Exception {
    pluginManager().exec("RsaKeyGenerator", "getKeys", "RsaKeyGenerator1", "[]");
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).getStatus());
  }

  @Test(expected = Exception.class)
  public void getPrivateKeyAsXmlThrowsForAKeyWithoutCrtParameters() throws Exception {
    // A plain RSAPrivateKeySpec (modulus 2^1023+1) yields a key without P, Q or other CRT values,
    // which the export must reject.
    BigInteger modulus = BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE);
    RsaKeyGenerator.getPrivateKeyAsXml(KeyFactory.getInstance("RSA")
        .generatePrivate(new RSAPrivateKeySpec(modulus, BigInteger.valueOf(65537))));
  }
}
