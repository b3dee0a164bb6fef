/*
 * Checks SocketMessageFormat2's device-to-host framing and GdCertManager's hint check, using
 * HostStandIn.crypt as the other side's cipher. Both sides share one fixed 16-byte key and IV.
 * packFormat2 returns the text unchanged when built without a key and IV. With them, it returns
 * ",2," followed by the URL-safe Base64 of the encrypted text.
 */
package com.samsung.android.app.mobiledoctor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.app.mobiledoctor.GdCertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import javax.crypto.Cipher;

import host.HostStandIn;

/** The link key's rules: device-to-host framing and the check of the PC's hint. */
@RunWith(RobolectricTestRunner.class)
public class LinkFramingTest {
    /**
     * The same key and IV are given to the device classes and to HostStandIn, so each side can
     * undo what the other encrypts.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();

    @Test
    public void framesAreMarkedAndEncryptedOnlyWithAKey() throws Exception {
        String json = "{\"default\":{\"MessageBody\":\"x\"}}";
        assertEquals(json, new SocketMessageFormat2(null, null).packFormat2(json));
        String packed = new SocketMessageFormat2(KEY, IV).packFormat2(json);
        assertTrue(packed.startsWith(",2,"));
        // Strips the three-character ",2," marker, URL-Base64-decodes the rest and decrypts it
        // back to the original JSON.
        assertEquals(json, new String(HostStandIn.crypt(Cipher.DECRYPT_MODE, KEY, IV,
                Base64.getUrlDecoder().decode(packed.substring(3)))));
        // With a key, even empty text gets the marker, and nothing follows it.
        assertEquals(",2,", new SocketMessageFormat2(KEY, IV).packFormat2(""));
    }

    @Test
    public void hintMustDecryptToTheUserUnderTheGivenOrDefaultIv() throws Exception {
        GdCertManager cert = new GdCertManager();
        cert.setEncKey(KEY);
        String hint = Base64.getUrlEncoder().encodeToString(HostStandIn.crypt(Cipher.ENCRYPT_MODE, KEY, IV, "tech01".getBytes()));
        String iv = Base64.getUrlEncoder().encodeToString(IV);
        assertTrue(cert.isEncKeyValid(hint, "tech01", iv));
        assertFalse(cert.isEncKeyValid(hint, "tech02", iv));
        // An empty IV argument does not mean IV. The hint was made with IV, so it fails here.
        assertFalse(cert.isEncKeyValid(hint, "tech01", ""));
        byte[] defaultIv = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
        String defaultHint = Base64.getUrlEncoder().encodeToString(HostStandIn.crypt(Cipher.ENCRYPT_MODE, KEY, defaultIv, "tech01".getBytes()));
        // A hint made under the fixed default IV passes when the IV argument is empty, so that
        // default is what empty falls back to.
        assertTrue(cert.isEncKeyValid(defaultHint, "tech01", ""));
        // The IV the manager holds after these checks is 16 bytes long.
        assertEquals(16, cert.getIv().length);
    }
}
