/*
 * Decodes two packed char strings into byte arrays when the store is built: one gives the key
 * bytes and the other is inflated. The store then registers itself with the engine as its key
 * store. A lookup maps a resource path through the offsets map to a packed start/length value,
 * then returns that slice of the key bytes. The map is filled through the two register methods,
 * which split a packed string reference into a path string and store the key reference under it.
 */
package ixledex.security;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

class EmbeddedKeyStore implements IxleDex.KeyStore
{
    private final byte[] keyData;
    private final HashMap<String, Object> offsets = new HashMap<>();
    
    @SuppressWarnings("LeakingThisInConstructor")
    public EmbeddedKeyStore()
    {
        String res = "<placeholder_keys>";
        keyData = decodeBytes(res);
        String assets = "<placeholder_assets>";
        byte[] byteRes = decodeBytes(assets);
        InflaterInputStream inflIn = new InflaterInputStream(new ByteArrayInputStream(byteRes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            Stream.copy(inflIn, out);
            inflIn.close();
        }
        catch (Throwable t) 
        {
            throw new RuntimeException(t);
        }
        out.toByteArray();

        IxleDex.get().setKeyStore(this);
    }
    
    private static byte[] decodeBytes(String data)
    {
        char arr[] = data.toCharArray();
        // The first two chars hold the output length, low 16 bits in arr[0] and high 16 bits in
        // arr[1]; for example arr[0]=5 and arr[1]=0 give n=5.
        int n = ((arr[1] & 0xFFFF) << 16) | (arr[0] & 0xFFFF);
        byte[] dec = new byte[n];
        int half = n / 2;
        // Each payload char carries two bytes, low byte first: with n=5, half=2, so chars 2 and 3
        // fill bytes 0 to 3.
        for (int i = 0; i < half; i++) {
            char c = arr[i+2];
            dec[i*2] = (byte) c;
            dec[i*2 + 1] = (byte) (c>>8);
        }
        // For an odd length the last byte comes from the low 8 bits of the final char.
        if (n % 2 != 0)
        {
            dec[n-1] = (byte) arr[arr.length-1];
        }
        return dec;
    }

    private static int[] decodeInts(String data)
    {
        char arr[] = data.toCharArray();
        int n = ((arr[1] & 0xFFFF) << 16) | (arr[0] & 0xFFFF);
        int[] dec = new int[n];
        for (int i = 0; i < n; i++) {
            // Each int takes two chars, low 16 bits first, after the same two-char count header.
            dec[i] = (arr[2 + i*2] & 0xFFFF) | ((arr[2 + i*2+1] & 0xFFFF) << 16);
        }
        return dec;
    }

    private static long[] decodeLongs(String data)
    {
        char arr[] = data.toCharArray();
        int n = ((arr[1] & 0xFFFF) << 16) | (arr[0] & 0xFFFF);
        long[] dec = new long[n];
        for (int i = 0; i < n; i++) {
            // Each long takes four chars, least significant 16-bit piece first.
            dec[i] = (arr[2 + i*4] & 0xFFFFL) | 
                    ((arr[2 + i*4 + 1] & 0xFFFFL) << 16) |
                    ((arr[2 + i*4 + 2] & 0xFFFFL) << 32) |
                    ((arr[2 + i*4 + 3] & 0xFFFFL) << 48);
        }
        return dec;
    }

    /**
     * @param data a byte[] containing all keys as strings.
     * @param si an int encoding the start index and length of the key string, {@code ((length << 16) | startIndex)}
     * @param keyRef the encoded key reference stored for the key string.
     */
    private void registerIntEntry(byte[] data, int si, int keyRef)
    {
        // decode si
        int startIndex = si & 0x0000FFFF;
        // The shift is arithmetic, so the length is read from the upper 16 bits; for example
        // si=0x00030010 gives startIndex 16 and length 3.
        int length = si >> 16;
        byte[] strbyte = Arrays.copyOfRange(data, startIndex, startIndex + length);
        String str = new String(strbyte);
        // keyRef is boxed as an Integer, which is the only entry type that get turns into key
        // bytes.
        offsets.put(str, keyRef);
    }

    private void registerLongEntry(byte[] data, long si, long keyRef)
    {
        // decode si
        int startIndex = (int) (si);
        // Here the low 32 bits give the start and the high 32 bits the length, and keyRef is boxed
        // as a Long.
        int length = (int) (si >> 32);
        byte[] strbyte = Arrays.copyOfRange(data, startIndex, startIndex + length);
        String str = new String(strbyte);
        offsets.put(str, keyRef);
    }

    @Override
    public Object get(Stream resource)
    {
        Object offset = offsets.get(resource.getPath());
        if (offset == null)
        {
            return null;
        }
        // This is an exact class test, so Long entries fall through to the null return below.
        if (offset.getClass() == Integer.class)
        {
            // decode offset
            int key = (Integer) offset;
            // The offset uses the same packing as si: low 16 bits are the start in keyData and the
            // upper bits are the length.
            int startIndex = key & 0x0000FFFF;
            int length = key >> 16;
            byte[] keyBytes = Arrays.copyOfRange(keyData, startIndex, startIndex + length);
            // return key data
            return keyBytes;
        }
        return null;
    }
            
}
