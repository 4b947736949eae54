/*
 * Keeps a random 32-byte AES key on disk, wrapped by an RSA key pair held in the Android key store
 * under one alias. createMainEncryptionKey first tries to load and check the stored key; only when
 * that fails does it generate a new key pair and AES key, encrypt and sign the AES key, and write
 * the result to a private app file. transferKeyToNative reloads and checks the key, then copies it
 * into a direct ByteBuffer kept in a static field for native code. clearTransferredKey zeroes that
 * buffer and drops it. Callers zero the plain key bytes in finally blocks once they are done with
 * them.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStore {
    private static final Log LOG = new Log(AndroidKeyStore.class);

    /**
     * Used for native code to obtain the shared AES-256 key
     */
    @JNI
    private static ByteBuffer SECURE_SHARED_BYTE_BUFFER;

    /**
     * Length of the AES-256 main encryption key in bytes
     */
    private static final int AES_KEY_LENGTH = 32; // 256-bits

    /**
     * Name of the Android key store provider
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Alias of the key pair in the key store
     */
    private static final String KEY_ALIAS = "main_decrypt_key_alias_1";

    /**
     * Filename of the persistent key
     */
    private static final String KEY_FILE_NAME = "_key_persistent";

    /**
     * Size of the keypair that is used to decrypt AES key
     */
    private static final int RSA_KEY_MODULUS_LENGTH = 4096;

    /**
     * Transformation used to encrypt the AES key
     */
    private static final String RSA_ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * Algorithm used to sign the AES key
     */
    private static final String RSA_SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Gives the current time, used as the start of the key pair certificate's validity.
     */
    private static Date getNotBeforeDate() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Gives the current time plus 50 years, used as the end of the certificate's validity, so the
     * stored key pair stays usable for that long.
     */
    private static Date getNotAfterDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 50);
        return calendar.getTime();
    }

    /**
     * API 23 and later path. The purposes, paddings and digests set here allow the pair to serve
     * both RSA_ENCRYPTION_ALGORITHM (PKCS#1 encryption) and RSA_SIGNATURE_ALGORITHM (SHA-256 with
     * PKCS#1 signing). No user authentication is required, so the key works without the user
     * unlocking anything. F4 is the public exponent 65537.
     */
    private static KeyPair generateKeyPairPostMarshmallow() throws Throwable {
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT |
                KeyProperties.PURPOSE_SIGN |
                KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setUserAuthenticationRequired(false)
            .setCertificateNotBefore(getNotBeforeDate())
            .setCertificateNotAfter(getNotAfterDate())
            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(RSA_KEY_MODULUS_LENGTH, RSAKeyGenParameterSpec.F4))
        .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        generator.initialize(spec);

        return generator.generateKeyPair();
    }

    /**
     * Pre-API 23 path. It uses the older spec with a fixed subject and serial number 1, and it
     * sets no purposes or paddings.
     */
    private static KeyPair generateKeyPairPreMarshmallow(Context context) throws Throwable {
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
            .setAlias(KEY_ALIAS)
            .setSubject(new X500Principal("CN=Internal App, O=Android Authority"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(getNotBeforeDate())
            .setEndDate(getNotAfterDate())
            .setKeySize(RSA_KEY_MODULUS_LENGTH)
        .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        generator.initialize(spec);

        return generator.generateKeyPair();
    }

    /**
     * Chooses the generator by SDK level. Both paths store the pair under KEY_ALIAS, which is
     * where loadKeyPairFromAndroidKeyStore looks for it.
     */
    private static KeyPair generateKeyPair(Context context) throws Throwable {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? generateKeyPairPostMarshmallow()
            : generateKeyPairPreMarshmallow(context);
    }

    private static KeyPair loadKeyPairFromAndroidKeyStore() throws Throwable {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android key store must be loaded, with no stream, before its entries can be read.
        keyStore.load(null);

        // Returns null if the private key, its certificate or the certificate's public key is
        // missing, so a partial entry counts as no key pair.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        if (privateKey == null)
            return null;

        Certificate cert = keyStore.getCertificate(KEY_ALIAS);
        if (cert == null)
            return null;

        PublicKey publicKey = cert.getPublicKey();
        if (publicKey == null)
            return null;

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Both the key store entry and the persisted file must exist. A null at any step means there
     * is no usable key, and createMainEncryptionKey responds to that by creating a new one.
     */
    private static byte[] tryLoadMainEncryptionKey(Context context) throws Throwable {
        KeyPair keyPair = loadKeyPairFromAndroidKeyStore();
        if (keyPair == null)
            return null;

        byte[] signedAndEncryptedKey = loadPersistedEncryptedKey(context);
        if (signedAndEncryptedKey == null)
            return null;

        return decryptAndVerify(keyPair, signedAndEncryptedKey);
    }

    /**
     * Decrypts the secret key using provided keypair
     */
    private static byte[] decryptAndVerify(KeyPair keyPair, byte[] signedAndEncryptedKey) throws Throwable {
        // The arrays are declared outside the try so the finally block can zero whatever copies
        // were made, including on an early return.
        byte[] encryptedKey = null;
        byte[] signature = null;

        try {
            // The persisted blob is the RSA ciphertext followed by the signature. With a 4096-bit
            // key the ciphertext takes the first 4096 / 8 = 512 bytes and the signature takes the
            // rest, normally another 512 bytes. A blob of 512 bytes or fewer is damaged and
            // yields null, as a failed check does.
            encryptedKey = new byte[RSA_KEY_MODULUS_LENGTH / Byte.SIZE];
            if (signedAndEncryptedKey.length <= encryptedKey.length)
                return null;
            signature = new byte[signedAndEncryptedKey.length - encryptedKey.length];

            System.arraycopy(signedAndEncryptedKey, 0, encryptedKey, 0, encryptedKey.length);
            System.arraycopy(signedAndEncryptedKey, encryptedKey.length, signature, 0, signature.length);

            // Decrypts with the private key. A plaintext of any length other than AES_KEY_LENGTH
            // (32) is treated as a bad blob and gives null.
            Cipher cipher = Cipher.getInstance(RSA_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] decryptedKey = cipher.doFinal(encryptedKey);
            if (decryptedKey.length != AES_KEY_LENGTH)
                return null;

            // The signature was made over the plaintext AES key. Verifying it with the public key
            // confirms both that decryption produced the key that was stored and that the blob was
            // produced with this same key pair.
            Signature signatureChecker = Signature.getInstance(RSA_SIGNATURE_ALGORITHM);
            signatureChecker.initVerify(keyPair.getPublic());
            signatureChecker.update(decryptedKey);
            boolean isValidSignature = signatureChecker.verify(signature);
            if (!isValidSignature) {
                // FIXME: This should not happen...
                return null;
            }

            return decryptedKey;
        } catch (BadPaddingException | SignatureException e) {
            // A damaged ciphertext or a signature of the wrong length fails the check too.
            return null;
        } finally {
            // Only the ciphertext and signature copies are zeroed here. The returned decryptedKey
            // is left intact for the caller to zero.
            if (encryptedKey != null)
                Arrays.fill(encryptedKey, (byte) 0);

            if (signature != null)
                Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Encrypt and signs the secret key
     */
    private static byte[] signAndEncrypt(KeyPair keyPair, byte[] secretKeyBytes) throws Throwable {
        // Builds the blob that decryptAndVerify expects: RSA ciphertext first, then the signature.
        byte[] signedAndEncrypted = null;
        byte[] encryptedKey = null;
        byte[] signature = null;

        try {
            Cipher cipher = Cipher.getInstance(RSA_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            // With a 4096-bit key, the PKCS#1 ciphertext is 4096 / 8 = 512 bytes. decryptAndVerify
            // splits the blob at exactly that offset, so any other length returns null here.
            encryptedKey = cipher.doFinal(secretKeyBytes);
            if (encryptedKey.length != RSA_KEY_MODULUS_LENGTH / Byte.SIZE)
                return null;

            Signature signatureSigner = Signature.getInstance(RSA_SIGNATURE_ALGORITHM);
            signatureSigner.initSign(keyPair.getPrivate());
            // Signs the plaintext key, not the ciphertext, to match the check in decryptAndVerify.
            signatureSigner.update(secretKeyBytes);
            signature = signatureSigner.sign();
            // For a 4096-bit key the signature is also 512 bytes, so the blob is normally 512 +
            // 512 = 1024 bytes.
            signedAndEncrypted = new byte[encryptedKey.length + signature.length];

            System.arraycopy(encryptedKey, 0, signedAndEncrypted, 0, encryptedKey.length);
            System.arraycopy(signature, 0, signedAndEncrypted, encryptedKey.length, signature.length);

            return signedAndEncrypted;
        } finally {
            // signedAndEncrypted is returned, so it is not zeroed here; only the intermediate
            // pieces are.
            if (encryptedKey != null)
                Arrays.fill(encryptedKey, (byte) 0);

            if (signature != null)
                Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Draws AES_KEY_LENGTH (32) random bytes from SecureRandom to form the AES-256 key.
     */
    private static byte[] generateAESKey() throws Throwable {
        SecureRandom secureRandom = new SecureRandom();
        byte[] key = new byte[AES_KEY_LENGTH];
        secureRandom.nextBytes(key);
        return key;
    }

    private static void persistEncryptedKey(Context context, byte[] signedAndEncryptedKey) throws Throwable {
        // MODE_PRIVATE replaces any existing file with this name, so a new blob overwrites the old
        // one.
        try (OutputStream stream = context.openFileOutput(KEY_FILE_NAME, Context.MODE_PRIVATE)) {
            stream.write(signedAndEncryptedKey);
        }
    }

    /**
     * Returns null when the file does not exist (caught FileNotFoundException), when it exceeds
     * 4096 bytes, or when a single read does not fill the buffer. An empty file gives an empty
     * array, which decryptAndVerify rejects as too short.
     */
    private static byte[] loadPersistedEncryptedKey(Context context) throws Throwable {
        try {
            try (InputStream stream = context.openFileInput(KEY_FILE_NAME)) {
                if (stream == null)
                    return null;

                // available() serves as the file size here. The expected blob is about 1024 bytes,
                // well under the 4096-byte cap.
                int size = stream.available();
                if (size > 4096) {
                    // FIXME: This should not happen...
                    return null;
                }

                byte[] data = new byte[size];
                int readCount = stream.read(data);
                if (readCount != size) {
                    // FIXME: This should not happen...
                    return null;
                }

                return data;
            }
        } catch (FileNotFoundException e) {
            // It is ok
        }

        return null;
    }

    /**
     * Idempotent for a valid stored key. It only creates and persists a new key when loading,
     * decrypting or verifying the existing one fails.
     */
    public static void createMainEncryptionKey(Context context) throws Throwable {
        long startTs = System.currentTimeMillis();

        byte[] mainEncryptionKey = null;

        try {
            mainEncryptionKey = tryLoadMainEncryptionKey(context);
            if (mainEncryptionKey != null)
                return; //< It is already created

            // A new key pair is generated under the same alias before the AES key is wrapped with
            // it, so the persisted blob always matches the pair just made.
            KeyPair keyPair = generateKeyPair(context);
            mainEncryptionKey = generateAESKey();

            byte[] signedAndEncryptedKey = signAndEncrypt(keyPair, mainEncryptionKey);
            persistEncryptedKey(context, signedAndEncryptedKey);
        } finally {
            if (mainEncryptionKey != null)
                Arrays.fill(mainEncryptionKey, (byte)0);

            long endTs = System.currentTimeMillis();
            // The timing is logged on success, on early return and on exceptions alike.
            LOG.info("Key generation took %d ms", endTs - startTs);
        }
    }

    /**
     * Called from native code. It returns true only when a checked 32-byte key has been copied
     * into SECURE_SHARED_BYTE_BUFFER; any Throwable is logged and gives false.
     */
    @JNI
    private static boolean transferKeyToNative() {
        byte[] mainEncryptionKey = null;

        try {
            // Zeroes and drops any previously transferred buffer first, so a failed transfer
            // leaves the field null instead of holding an old key.
            clearTransferredKey();

            mainEncryptionKey = tryLoadMainEncryptionKey(AndroidUtil.getContext());
            if (mainEncryptionKey == null)
                return false;
            if (mainEncryptionKey.length != AES_KEY_LENGTH)
                return false;

            // A direct buffer holds its bytes outside the Java heap, where native code can read
            // them in place. After put, the position sits at the end, which is why
            // clearTransferredKey rewinds before zeroing.
            SECURE_SHARED_BYTE_BUFFER = ByteBuffer.allocateDirect(mainEncryptionKey.length);
            SECURE_SHARED_BYTE_BUFFER.put(mainEncryptionKey);

            return true;
        } catch (Throwable ex) {
            LOG.error("Failed to transfer key to native: %s", ex);
        } finally {
            if (mainEncryptionKey != null)
                Arrays.fill(mainEncryptionKey, (byte)0);
        }

        return false;
    }

    /**
     * Called from native code and from transferKeyToNative. It overwrites every byte of the buffer
     * with zero before dropping the reference, and errors are logged rather than thrown.
     */
    @JNI
    private static void clearTransferredKey() {
        try {
            if (SECURE_SHARED_BYTE_BUFFER == null)
                return;

            SECURE_SHARED_BYTE_BUFFER.rewind();
            while (SECURE_SHARED_BYTE_BUFFER.hasRemaining())
                SECURE_SHARED_BYTE_BUFFER.put((byte)0);

            SECURE_SHARED_BYTE_BUFFER = null;
        } catch (Throwable ex) {
            LOG.error("Failed to clear transferred key: %s", ex);
        }
    }
}
