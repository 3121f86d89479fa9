// Stand-in for the engine's com.ixledex.model.util.AssetCipher: the asset encryption: encrypts whole
// asset files with AES/GCM. An encrypted file is the marker "IXENC1", a 12-byte random IV, then the
// ciphertext with its tag; the AES-256 key is the SHA-256 of the key bytes. A wrong key fails the
// tag check, so the read fails.
package com.ixledex.model.util;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public final class AssetCipher
{
    private static final byte[] MARKER = "IXENC1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 12;

    private AssetCipher()
    {
    }

    public static boolean isEncrypted(byte[] data)
    {
        return data.length >= MARKER.length && Arrays.equals(data, 0, MARKER.length, MARKER, 0, MARKER.length);
    }

    public static byte[] encrypt(byte[] plain, byte[] key) throws IOException
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[MARKER.length + IV_LENGTH + sealed.length];
            System.arraycopy(MARKER, 0, out, 0, MARKER.length);
            System.arraycopy(iv, 0, out, MARKER.length, IV_LENGTH);
            System.arraycopy(sealed, 0, out, MARKER.length + IV_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException ex)
        {
            throw new IOException("Cannot encrypt", ex);
        }
    }

    /** The plain bytes; a wrong key throws. */
    public static byte[] decrypt(byte[] data, byte[] key) throws IOException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, MARKER.length, IV_LENGTH));
            int start = MARKER.length + IV_LENGTH;
            return cipher.doFinal(data, start, data.length - start);
        } catch (GeneralSecurityException ex)
        {
            throw new IOException("Wrong key for the encrypted asset", ex);
        }
    }

    /** Writes the bytes as they are, or encrypted when a key is given. */
    public static byte[] seal(byte[] plain, byte[] key) throws IOException
    {
        return key == null ? plain : encrypt(plain, key);
    }

    /**
     * Reads a whole stream and gives its plain bytes: an encrypted one is decrypted with the key
     * given or, when null, the key the engine's key store gives for the stream; with no key at all
     * the read fails.
     */
    public static InputStream open(Stream stream, byte[] key) throws IOException
    {
        byte[] data = stream.readFully();
        if (!isEncrypted(data)) return new ByteArrayInputStream(data);
        if (key == null) key = storeKey(stream);
        if (key == null) throw new IOException("Encrypted asset and no key: " + stream.getPath());
        return new ByteArrayInputStream(decrypt(data, key));
    }

    private static byte[] storeKey(Stream stream)
    {
        IxleDex.KeyStore store = IxleDex.get().getKeyStore();
        Object key = store == null ? null : store.get(stream);
        if (key == null || key instanceof byte[]) return (byte[]) key;
        return key.toString().getBytes();
    }

    private static SecretKeySpec secretKey(byte[] key) throws GeneralSecurityException
    {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
