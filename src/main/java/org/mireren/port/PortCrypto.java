/*
 * Seals and opens byte blobs with an AES-256-GCM key held in the Android keystore, and keeps a
 * persisted random six-byte adapter address. transform encrypts data plus an even-length
 * description into a blob of MAGIC, a 12-byte nonce and ciphertext with tag. It binds the caller's
 * entropy and fixed constants as associated data, and decryption returns the data and description
 * again. init must succeed before getAdapterMacHex, and the first root it accepts stays fixed for
 * the process. main installs the keystore provider, then either runs a round-trip self-test or
 * encrypts one framed request from standard input and prints it as hex.
 */
package org.mireren.port;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PortCrypto {
    /**
     * Written at the start of every blob, compared before decryption and also fed into the
     * associated data.
     */
    private static final byte[] MAGIC = {'U', 'T', '3', 'D', 'P', 1, 0, 0};
    /**
     * Header of the 14-byte identity file: these 8 bytes followed by the 6 address bytes.
     */
    private static final byte[] ID_MAGIC = {'U', 'T', '3', 'I', 'D', 0, 0, 1};
    /**
     * Header that main requires at the very start of standard input.
     */
    private static final byte[] MIGRATION = {'U', 'T', '3', 'M', 'I', 'G', '0', '1'};
    /**
     * Authenticated as associated data; the trailing NUL is part of the bytes.
     */
    private static final byte[] DOMAIN = "org.mireren.port.CryptProtectData.v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final String ALIAS = "org.mireren.port.dpapi.v1";
    /**
     * Caps data and entropy at 1,048,576 bytes; encryption additionally requires the finished blob
     * to fit under it.
     */
    private static final int MAX_BLOB = 1 << 20;
    /**
     * Description bytes are UTF-16LE code units, so lengths must also be even.
     */
    private static final int MAX_DESCRIPTION = 8192;
    /**
     * Loaded or generated once by key() and reused for the rest of the process.
     */
    private static SecretKey cachedKey;
    /**
     * Set together with identityRoot only at the end of a successful init.
     */
    private static byte[] adapterMac;
    private static String identityRoot;

    private PortCrypto() {}

    /**
     * Order is DOMAIN, MAGIC, a 4-byte little-endian entropy length, then entropy. Encrypt and
     * decrypt must feed it identically before doFinal. The length prefix fixes where entropy
     * starts, so 8 bytes of entropy add 08 00 00 00 first.
     */
    private static void aad(Cipher cipher, byte[] entropy) {
        cipher.updateAAD(DOMAIN);
        cipher.updateAAD(MAGIC);
        cipher.updateAAD(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(entropy.length).array());
        cipher.updateAAD(entropy);
    }

    /**
     * Rejects UIDs below 10000, the system range, before touching the keystore. When the provider
     * is not registered, it is installed through reflection, trying the keystore2 class first and
     * the older class only if that one does not exist.
     */
    private static void cliProvider() throws Exception {
        if (android.os.Process.myUid() < 10_000)
            throw new GeneralSecurityException("Application UID required");
        if (Security.getProvider("AndroidKeyStore") != null) return;
        try {
            Class.forName("android.security.keystore2.AndroidKeyStoreProvider")
                    .getDeclaredMethod("install").invoke(null);
        } catch (ClassNotFoundException notKeystore2) {
            Class.forName("android.security.keystore.AndroidKeyStoreProvider")
                    .getDeclaredMethod("install").invoke(null);
        }
        // Install can return without registering anything, so presence is checked again.
        if (Security.getProvider("AndroidKeyStore") == null)
            throw new GeneralSecurityException("Protected-data provider unavailable");
    }

    /**
     * Throws until init has succeeded, then returns 12 lowercase hex characters.
     */
    public synchronized static String getAdapterMacHex() {
        if (adapterMac == null)
            throw new IllegalStateException("Port identity unavailable");
        return hex(adapterMac);
    }

    /**
     * Two characters per byte, high nibble first: 0x2A gives "2a".
     */
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; ++index) {
            // Masking turns a negative byte into 0..255, so -1 becomes 255 and prints "ff".
            int value = bytes[index] & 255;
            out[index * 2] = digits[value >>> 4];
            out[index * 2 + 1] = digits[value & 15];
        }
        return new String(out);
    }

    /**
     * Creates root if needed. A repeated call with the same canonical path returns at once, and a
     * different path throws. The file lock serialises first-time creation between processes
     * sharing the directory.
     */
    public synchronized static void init(File root) throws IOException {
        if (root == null || !root.isDirectory() && !root.mkdirs())
            throw new IOException("Port identity unavailable");
        String rootPath = root.getCanonicalPath();
        if (adapterMac != null) {
            if (!rootPath.equals(identityRoot))
                throw new IOException("Port identity root changed");
            return;
        }

        AtomicFile file = new AtomicFile(new File(root, "port-adapter-v1.bin"));
        try (RandomAccessFile lockFile = new RandomAccessFile(
                new File(root, "port-adapter-v1.lock"), "rw");
             FileLock ignored = lockFile.getChannel().lock()) {
            byte[] identity = new byte[14];
            // A leftover .bak counts as present because AtomicFile.openRead restores from the
            // backup.
            if (file.getBaseFile().exists() ||
                    new File(file.getBaseFile().getPath() + ".bak").exists()) {
                try (DataInputStream input = new DataInputStream(file.openRead())) {
                    input.readFully(identity);
                    // Any byte past the 14th means the file is not exactly the expected size.
                    if (input.read() != -1)
                        throw new IOException("Invalid port identity");
                }
                // The first address byte must have bit 1 set and bit 0 clear, the same pattern the
                // generator below forces.
                if (!Arrays.equals(Arrays.copyOf(identity, 8), ID_MAGIC) ||
                        (identity[8] & 3) != 2)
                    throw new IOException("Invalid port identity");
            } else {
                System.arraycopy(ID_MAGIC, 0, identity, 0, 8);
                byte[] mac = new byte[6];
                new SecureRandom().nextBytes(mac);
                // Clears the low two bits, then sets bit 1: 0x57 becomes 0x54, then 0x56.
                mac[0] = (byte) ((mac[0] & 0xfc) | 2);
                System.arraycopy(mac, 0, identity, 8, 6);
                Arrays.fill(mac, (byte) 0);

                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(identity);
                    // Syncing before finishWrite puts the bytes on disk before the backup is
                    // dropped.
                    output.getFD().sync();
                    file.finishWrite(output);
                } catch (Throwable throwable) {
                    // failWrite discards the partial file so a later init does not read it.
                    if (output != null) file.failWrite(output);
                    throw throwable;
                }

                // Reads the file back and requires exactly the 14 bytes just written.
                try (DataInputStream input = new DataInputStream(file.openRead())) {
                    byte[] check = new byte[14];
                    input.readFully(check);
                    if (input.read() != -1 || !Arrays.equals(check, identity))
                        throw new IOException("Port identity write failed");
                    Arrays.fill(check, (byte) 0);
                }
            }

            // The address is copied out before the working buffer is zeroed.
            adapterMac = Arrays.copyOfRange(identity, 8, 14);
            identityRoot = rootPath;
            Arrays.fill(identity, (byte) 0);
        }
    }

    /**
     * Only encryption passes create=true. Decryption with no stored key fails instead of
     * generating a fresh key. Randomized encryption is required, so the keystore chooses each
     * nonce and callers read it back with getIV.
     */
    private static synchronized SecretKey key(boolean create)
            throws GeneralSecurityException, IOException {
        if (cachedKey != null) return cachedKey;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            if (!create)
                throw new GeneralSecurityException("Protected-data key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            cachedKey = generator.generateKey();
        } else {
            Key k = ks.getKey(ALIAS, null);
            if (!(k instanceof SecretKey))
                throw new GeneralSecurityException("Protected-data key unavailable");
            cachedKey = (SecretKey) k;
        }
        return cachedKey;
    }

    private static int littleInt(DataInputStream input) throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Accepts SELFTEST or ENCRYPT. For ENCRYPT, stdin must be MIGRATION, the entropy length and
     * data length (little-endian ints), entropy, data, and nothing more: 0 entropy and 3 data
     * bytes make 19 input bytes. Output is hex with no newline. Any failure prints one generic
     * line to stderr and exits with status 1 after buffers are wiped.
     */
    public static void main(String[] arguments) {
        boolean fail = false;
        byte[] entropy = null;
        byte[] data = null;
        byte[] output = null;
        try {
            cliProvider();
            if (arguments.length == 1 && arguments[0].equals("SELFTEST")) {
                selfTest();
                return;
            }
            if (arguments.length != 1 || !arguments[0].equals("ENCRYPT"))
                throw new IOException();
            DataInputStream input = new DataInputStream(System.in);
            byte[] magic = new byte[8];
            input.readFully(magic);
            if (!Arrays.equals(magic, MIGRATION)) throw new IOException();
            int entropyLength = littleInt(input);
            int dataLength = littleInt(input);
            // The data limit 1,048,576 - 40 = 1,048,536 matches transform's check for an empty
            // description.
            if (entropyLength < 0 || entropyLength > MAX_BLOB ||
                    dataLength < 0 || dataLength > MAX_BLOB - MAGIC.length - 12 - 16 - 4)
                throw new IOException();
            entropy = new byte[entropyLength];
            data = new byte[dataLength];
            input.readFully(entropy);
            input.readFully(data);
            if (input.read() != -1) throw new IOException();
            // The CLI always uses an empty description.
            output = transform(true, data, entropy, new byte[0])[0];
            System.out.print(hex(output));
            System.out.flush();
        } catch (Exception ignored) {
            fail = true;
            System.err.println("Protected-data operation failed");
        } finally {
            if (entropy != null) Arrays.fill(entropy, (byte) 0);
            if (data != null) Arrays.fill(data, (byte) 0);
            if (output != null) Arrays.fill(output, (byte) 0);
        }
        if (fail) System.exit(1);
    }

    /**
     * Every transform call gets clones because transform zeroes its arguments. It checks that two
     * encryptions differ, that a round trip returns plaintext and description, and that one
     * flipped entropy bit and one flipped tag bit are both rejected.
     */
    private static void selfTest() throws Exception {
        byte[] plain = "UT3 platform crypto canary".getBytes(StandardCharsets.UTF_8);
        byte[] entropy = {1, 2, 3, 4, 5, 6, 7, 8};
        // Eight characters in UTF-16LE give 16 bytes, an even length as transform requires.
        byte[] description = "Canary Ω".getBytes(StandardCharsets.UTF_16LE);
        byte[] encrypted = transform(true, plain.clone(), entropy.clone(), description.clone())[0];
        byte[] second = transform(true, plain.clone(), entropy.clone(),
                description.clone())[0];
        if (Arrays.equals(encrypted, second)) throw new GeneralSecurityException();
        byte[][] decrypted = transform(false, encrypted.clone(), entropy.clone(), new byte[0]);
        if (!Arrays.equals(plain, decrypted[0]) ||
                !Arrays.equals(description, decrypted[1]))
            throw new GeneralSecurityException();
        Arrays.fill(decrypted[0], (byte) 0);
        Arrays.fill(decrypted[1], (byte) 0);
        byte[] wrongEntropy = entropy.clone();
        wrongEntropy[0] ^= 1;
        boolean wrongEntropyRejected = false;
        try {
            transform(false, encrypted.clone(), wrongEntropy, new byte[0]);
        } catch (GeneralSecurityException expected) {
            wrongEntropyRejected = true;
        }
        if (!wrongEntropyRejected) throw new GeneralSecurityException();
        // The last blob byte belongs to the 16-byte GCM tag.
        second[second.length - 1] ^= 1;
        boolean tamperRejected = false;
        try {
            transform(false, second, entropy.clone(), new byte[0]);
        } catch (GeneralSecurityException expected) {
            tamperRejected = true;
        }
        if (!tamperRejected) throw new GeneralSecurityException();
        Arrays.fill(plain, (byte) 0);
        Arrays.fill(entropy, (byte) 0);
        Arrays.fill(description, (byte) 0);
        Arrays.fill(encrypted, (byte) 0);
        System.out.println("PASS AndroidKeyStore AES-GCM: real roundtrip, UTF16 description, randomized nonce, wrong entropy and tamper rejected");
    }

    /**
     * Encryption returns {blob, empty}, and decryption returns {data, description}. The finally
     * block zeroes data, entropy, description and the inner buffer on every path, so callers must
     * pass copies they can spare. A wrong entropy or altered blob surfaces as a
     * GeneralSecurityException from doFinal.
     */
    public static byte[][] transform(boolean encrypt, byte[] data, byte[] entropy, byte[] description)
            throws GeneralSecurityException, IOException {
        byte[] inner = null;
        try {
            if (data == null || entropy == null || description == null ||
                    data.length > MAX_BLOB || entropy.length > MAX_BLOB ||
                    description.length > MAX_DESCRIPTION ||
                    (description.length & 1) != 0)
                throw new GeneralSecurityException("Invalid protected data");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (encrypt) {
                // Blob overhead: magic, 12-byte nonce, 16-byte tag and the description length field.
                if (data.length > MAX_BLOB - MAGIC.length - 12 - 16 - 4 - description.length)
                    throw new GeneralSecurityException(
                            "Invalid protected data");
                // Layout is a little-endian description length, the description, then data. A
                // 16-byte description and 26 data bytes give inner 46 bytes and a blob of 8 + 12 +
                // 46 + 16 = 82.
                inner = ByteBuffer.allocate(4 + description.length + data.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(description.length)
                        .put(description).put(data).array();
                cipher.init(Cipher.ENCRYPT_MODE, key(true));
                byte[] nonce = cipher.getIV();
                if (nonce == null || nonce.length != 12)
                    throw new GeneralSecurityException("Protected-data nonce unavailable");
                aad(cipher, entropy);
                byte[] encrypted = cipher.doFinal(inner);
                byte[] blob = ByteBuffer.allocate(MAGIC.length + nonce.length +
                        encrypted.length)
                        .put(MAGIC).put(nonce).put(encrypted).array();
                return new byte[][]{blob, new byte[0]};
            } else {
                // 40 bytes is the minimum: header, nonce, tag and the length field.
                if (data.length < MAGIC.length + 12 + 16 + 4 ||
                        !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
                    throw new GeneralSecurityException("Invalid protected data");
                // The nonce is read from blob bytes 8 to 19, and the tag length is 128 bits.
                cipher.init(Cipher.DECRYPT_MODE, key(false),
                        new GCMParameterSpec(128, data, MAGIC.length, 12));
                aad(cipher, entropy);
                // Ciphertext plus tag runs from offset 20 to the end; doFinal verifies the tag
                // before returning plaintext.
                inner = cipher.doFinal(data, MAGIC.length + 12,
                        data.length - MAGIC.length - 12);
                if (inner.length < 4) throw new GeneralSecurityException("Invalid protected data");
                int descriptionLength = ByteBuffer.wrap(inner)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                // Comparing against inner.length - 4 avoids overflowing an addition with a large
                // decoded length.
                if (descriptionLength < 0 || descriptionLength > MAX_DESCRIPTION ||
                        (descriptionLength & 1) != 0 ||
                        descriptionLength > inner.length - 4)
                    throw new GeneralSecurityException("Invalid protected data");
                byte[][] result = new byte[2][];
                // Both parts are copied out because the finally block zeroes inner.
                result[0] = Arrays.copyOfRange(inner, 4 + descriptionLength, inner.length);
                result[1] = Arrays.copyOfRange(inner, 4, 4 + descriptionLength);
                return result;
            }
        } finally {
            if (inner != null) Arrays.fill(inner, (byte) 0);
            if (data != null) Arrays.fill(data, (byte) 0);
            if (entropy != null) Arrays.fill(entropy, (byte) 0);
            if (description != null) Arrays.fill(description, (byte) 0);
        }
    }
}
