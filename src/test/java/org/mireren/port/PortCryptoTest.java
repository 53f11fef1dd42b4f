/*
 * Tests PortCrypto under Robolectric, with Phone supplying the keystore and restarts of the
 * process. It checks the adapter identity that is saved to a file and kept from one process to the
 * next. It drives the command line through stdin and stdout with System.exit caught. It seals and
 * opens blobs with entropy and a description, and it checks that tampered blobs and blobs outside
 * the size bounds are refused. transform returns two arrays: element 0 is the blob when sealing
 * and the data when opening, and element 1 is the description on opening.
 */
package org.mireren.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Permission;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortCryptoTest {
    /**
     * Every seal and open uses this entropy, and each call gets a clone, so a change transform
     * makes to its argument cannot affect a later call.
     */
    private static final byte[] ENTROPY = {9, 8, 7};
    /**
     * 1 << 20 is 1,048,576 bytes, the largest blob the size test expects.
     */
    private static final int MAX_BLOB = 1 << 20;
    /**
     * Standard output and standard error captured by the most recent run call, decoded as UTF-8.
     */
    private String out, err;

    /** Job 1: the first start makes the identity file, the next start reads the same identity. */
    @Test
    public void identityIsMadeOnceAndKept() throws Exception {
        File root = Phone.boot().getDir("port", Context.MODE_PRIVATE);
        // Before init there is no identity, so reading the address fails.
        assertThrows(IllegalStateException.class, PortCrypto::getAdapterMacHex);
        PortCrypto.init(root);
        String mac = PortCrypto.getAdapterMacHex();
        File file = new File(root, "port-adapter-v1.bin");
        byte[] identity = Files.readAllBytes(file.toPath());
        assertEquals(14, identity.length);
        // Twelve lowercase hex digits whose second digit is 2, 6, a or e, so the first octet has
        // the locally administered bit set and the multicast bit clear.
        assertTrue(mac, mac.matches("[0-9a-f][26ae][0-9a-f]{10}"));

        // Clears the cached statics, so the second init has to read the identity back from the
        // file; the unchanged bytes show the file was not rewritten.
        Phone.startProcess();
        PortCrypto.init(root);
        assertEquals(mac, PortCrypto.getAdapterMacHex());
        assertArrayEquals(identity, Files.readAllBytes(file.toPath()));
    }

    /** Job 3: SELFTEST passes; ENCRYPT prints a blob that opens with the entropy; bad input exits 1. */
    @Test
    public void commandLine() throws Exception {
        Phone.boot();
        // With empty stdin the status is 0 whether main calls exit(0) or simply returns, because
        // run starts the status at 0.
        assertEquals(0, run(new byte[0], "SELFTEST"));
        assertTrue(out, out.startsWith("PASS AndroidKeyStore AES-GCM"));

        byte[] data = "saved settings".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, run(migration("UT3MIG01", data, new byte[0]), "ENCRYPT"));
        // Every two hex characters of stdout become one byte.
        byte[] blob = new byte[out.length() / 2];
        for (int i = 0; i < blob.length; i++)
            blob[i] = (byte) Integer.parseInt(out.substring(i * 2, i * 2 + 2), 16);
        byte[][] opened = PortCrypto.transform(false, blob, ENTROPY.clone(), new byte[0]);
        assertArrayEquals(data, opened[0]);
        assertEquals(0, opened[1].length);

        // A different magic is refused: nothing goes to stdout and one message goes to stderr.
        assertEquals(1, run(migration("UT3MIG02", data, new byte[0]), "ENCRYPT"));
        assertEquals("", out);
        assertEquals("Protected-data operation failed", err.trim());
        // A single trailing byte beyond the declared lengths is also refused.
        assertEquals(1, run(migration("UT3MIG01", data, new byte[1]), "ENCRYPT"));
        assertEquals("", out);
    }

    /**
     * A later process opens the blob with the keystore's key and gets data and description back; wrong
     * entropy, a changed byte or another phone's keystore is refused.
     */
    @Test
    public void descriptionReturnedAndChangesRejected() throws Exception {
        Phone.boot();
        byte[] data = {1, 2, 3, 4};
        byte[] description = "Save".getBytes(StandardCharsets.UTF_16LE);
        byte[] blob = PortCrypto.transform(true, data.clone(), ENTROPY.clone(), description.clone())[0];
        // A sealed blob is 40 bytes of overhead plus the description plus the data: "Save" in
        // UTF-16LE is 8 bytes and the data is 4, so 52.
        assertEquals(40 + 8 + 4, blob.length);
        // The new process has no cached key, so opening must fetch the key from the keystore.
        Phone.startProcess();
        byte[][] opened = PortCrypto.transform(false, blob.clone(), ENTROPY.clone(), new byte[0]);
        assertArrayEquals(data, opened[0]);
        assertArrayEquals(description, opened[1]);

        // Entropy that differs only in its last byte fails the authentication tag.
        assertThrows(AEADBadTagException.class,
                () -> PortCrypto.transform(false, blob.clone(), new byte[] {9, 8, 6}, new byte[0]));
        byte[] changed = blob.clone();
        // Byte 30 lies inside the 40-byte overhead, and flipping one bit there also fails the tag.
        changed[30] ^= 1;
        assertThrows(AEADBadTagException.class,
                () -> PortCrypto.transform(false, changed, ENTROPY.clone(), new byte[0]));
        // A second boot installs an empty keystore, as another phone would have, so the key is
        // missing.
        Phone.boot();
        assertEquals("Protected-data key unavailable", assertThrows(GeneralSecurityException.class,
                () -> PortCrypto.transform(false, blob.clone(), ENTROPY.clone(), new byte[0])).getMessage());
    }

    /** A blob is at most 1 MiB and at least 40 bytes; a description is even and at most 8192 bytes. */
    @Test
    public void sizeLimits() throws Exception {
        Phone.boot();
        byte[] description = new byte[8192];
        // 1,048,576 − 40 − 8192 = 1,040,344 data bytes plus the largest description fill the blob
        // to exactly the limit.
        byte[] blob = PortCrypto.transform(true, new byte[MAX_BLOB - 40 - 8192], ENTROPY.clone(), description)[0];
        assertEquals(MAX_BLOB, blob.length);
        assertEquals(MAX_BLOB - 40 - 8192,
                PortCrypto.transform(false, blob, ENTROPY.clone(), new byte[0])[0].length);

        // One byte more than fits beside a 2-byte description would make a 1,048,577-byte blob, so
        // sealing refuses.
        assertThrows(GeneralSecurityException.class,
                () -> PortCrypto.transform(true, new byte[MAX_BLOB - 40 - 2 + 1], ENTROPY.clone(), new byte[2]));
        // The description is two bytes over its limit.
        assertThrows(GeneralSecurityException.class,
                () -> PortCrypto.transform(true, new byte[1], ENTROPY.clone(), new byte[8194]));
        // An odd description length is refused even though it is small.
        assertThrows(GeneralSecurityException.class,
                () -> PortCrypto.transform(true, new byte[1], ENTROPY.clone(), new byte[3]));
        // Empty data and an empty description give the 40-byte minimum, and cutting one byte off
        // makes the blob too short to open.
        byte[] tooShort = PortCrypto.transform(true, new byte[0], ENTROPY.clone(), new byte[0])[0];
        assertEquals(40, tooShort.length);
        assertThrows(GeneralSecurityException.class, () -> PortCrypto.transform(false,
                java.util.Arrays.copyOf(tooShort, 39), ENTROPY.clone(), new byte[0]));
    }

    /** The migration input: magic, entropy and data lengths (LE), entropy, data, then any extra bytes. */
    private static byte[] migration(String magic, byte[] data, byte[] extra) {
        // The 16 header bytes are the 8-byte magic and two 4-byte little-endian lengths; for
        // "saved settings" (14 bytes) and 3 entropy bytes the input is 16 + 3 + 14 = 33 bytes plus
        // any extra.
        return ByteBuffer.allocate(16 + ENTROPY.length + data.length + extra.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(magic.getBytes(StandardCharsets.US_ASCII)).putInt(ENTROPY.length).putInt(data.length)
                .put(ENTROPY).put(data).put(extra).array();
    }

    /** Runs PortCrypto's main as app_process would; returns its exit status. */
    private int run(byte[] input, String... arguments) {
        // The real streams are saved so the finally block can restore them even when main throws.
        InputStream in = System.in;
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input));
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        // Every permission is allowed, so setting the streams and removing the manager still work,
        // while System.exit becomes an Exit carrying the status so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new Exit(status); }
        });
        int status = 0;
        try {
            PortCrypto.main(arguments);
        } catch (Exit exit) {
            status = exit.status;
        } finally {
            // The manager is removed first so that later exits behave normally again.
            System.setSecurityManager(null);
            System.setIn(in);
            System.setOut(stdout);
            System.setErr(stderr);
        }
        out = outBytes.toString(StandardCharsets.UTF_8);
        err = errBytes.toString(StandardCharsets.UTF_8);
        return status;
    }

    /**
     * As a SecurityException it is unchecked and leaves checkExit, then System.exit and main,
     * until run catches it.
     */
    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
