/*
 * Round-trips one 16-byte frame through AesGcmUtils, using the hex key that PrivateData loads once
 * MeshService has been created, and checks that the ciphertext is also 16 bytes long.
 */
package com.ti.ble.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ti.ble.mesh.utils.crypto.AesGcmUtils;
import com.ti.ble.mesh.utils.crypto.PrivateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshCryptoTest {

    /** A 16-byte command frame survives encrypt then decrypt with the key MeshService stores at start. */
    @Test
    public void frameSurvivesEncryptThenDecrypt() throws Exception {
        // setupService builds the service and calls its onCreate before the key is read.
        MeshService service = Robolectric.setupService(MeshService.class);
        String key = PrivateData.loadKey(service);
        assertNotNull(key);

        byte[] frame = {2, 0, 0x05, 0, 4, 0, (byte) 0x80, (byte) 0xFA, (byte) 0xEA, 0, 0, 0, 0, 0, 0, 0};
        byte[] encrypted = AesGcmUtils.encrypt(AesGcmUtils.fromHex(key), frame);
        assertEquals(16, encrypted.length);
        assertArrayEquals(frame, AesGcmUtils.decrypt(AesGcmUtils.fromHex(key), encrypted));
    }
}
