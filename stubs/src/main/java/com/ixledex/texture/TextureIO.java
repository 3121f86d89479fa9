// Stand-in for the engine's com.ixledex.texture.TextureIO: reads and writes the image formats that
// javax.imageio knows, by the stream's extension, plus the stand-in .tex layout: "IXTEX" (UTF),
// version int 1, width, height, depth, components (ints), then the 8-bit pixels row by row
// (components bytes each), the whole file encrypted when written with a key (see AssetCipher) and
// decrypted on reading with the engine key store's key for the stream.
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.model.util.AssetCipher;
import com.ixledex.texture.format.TextureByte;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class TextureIO implements ITextureIO
{
    private static final TextureIO INSTANCE = new TextureIO();
    public static final String TEX_MAGIC = "IXTEX";

    public static TextureIO get()
    {
        return INSTANCE;
    }

    /** The extensions that can be read: tex and ImageIO's; with dds when asked for. */
    public String[] getExtensions(boolean all)
    {
        Set<String> out = new LinkedHashSet<>();
        out.add("tex");
        for (String s : ImageIO.getReaderFileSuffixes()) out.add(s.toLowerCase());
        return out.toArray(new String[0]);
    }

    public ITexture readTexture(Stream stream) throws IOException
    {
        if (stream.getExtension().equalsIgnoreCase("tex")) return readTex(stream);
        BufferedImage image;
        try (InputStream in = stream.open())
        {
            image = ImageIO.read(in);
        }
        if (image == null) throw new IOException("Unsupported image: " + stream.getPath());
        boolean alpha = image.getColorModel().hasAlpha();
        TextureByte texture = new TextureByte(alpha ? 4 : 3, image.getWidth(), image.getHeight(), 1);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                texture.setColor(0, 0, x, y, 0, image.getRGB(x, y));
        return texture;
    }

    private static ITexture readTex(Stream stream) throws IOException
    {
        try (DataInputStream in = new DataInputStream(AssetCipher.open(stream, null)))
        {
            if (!TEX_MAGIC.equals(in.readUTF()) || in.readInt() != 1)
                throw new IOException("Not a stand-in TEX file: " + stream.getPath());
            int w = in.readInt(), h = in.readInt(), d = in.readInt(), c = in.readInt();
            TextureByte texture = new TextureByte(c, w, h, d);
            in.readFully(texture.getData());
            return texture;
        }
    }

    /**
     * Writes by the stream's extension: the .tex layout (encrypted with the parameters' key when
     * there is one), DDS through Dds, anything else through ImageIO: one channel as 8-bit grey,
     * two or four with alpha, three as RGB.
     */
    @Override
    public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
    {
        String format = param.stream.getExtension().toLowerCase();
        if (format.equals("tex"))
        {
            writeTex(param, texture);
            return;
        }
        if (format.equals("dds"))
        {
            new Dds().writeTexture(param, texture);
            return;
        }
        BufferedImage image;
        if (texture.getComponents() == 1)
        {
            image = new BufferedImage(texture.getWidth(), texture.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < texture.getHeight(); y++)
                for (int x = 0; x < texture.getWidth(); x++)
                    image.getRaster().setSample(x, y, 0, texture.getColor(0, 0, x, y, 0) >> 16 & 0xFF);
        } else
        {
            boolean alpha = texture.getComponents() == 2 || texture.getComponents() == 4;
            image = new BufferedImage(texture.getWidth(), texture.getHeight(),
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < texture.getHeight(); y++)
                for (int x = 0; x < texture.getWidth(); x++)
                    image.setRGB(x, y, texture.getColor(0, 0, x, y, 0));
        }
        try (OutputStream out = param.stream.openOut())
        {
            if (!ImageIO.write(image, format, out)) throw new IOException("Unsupported image format: " + format);
        }
    }

    private static void writeTex(TextureWriterParam param, ITexture texture) throws IOException
    {
        int w = texture.getWidth(), h = texture.getHeight(), d = texture.getDepth(), c = texture.getComponents();
        TextureByte bytes;
        if (texture instanceof TextureByte) bytes = (TextureByte) texture;
        else
        {
            bytes = new TextureByte(c, w, h, d);
            for (int z = 0; z < d; z++)
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) bytes.setColor(0, 0, x, y, z, texture.getColor(0, 0, x, y, z));
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(TEX_MAGIC);
        out.writeInt(1);
        out.writeInt(w);
        out.writeInt(h);
        out.writeInt(d);
        out.writeInt(c);
        out.write(bytes.getData());
        out.flush();
        byte[] data = AssetCipher.seal(buffer.toByteArray(), param.encryptionKey);
        try (OutputStream file = param.stream.openOut())
        {
            file.write(data);
        }
    }
}
