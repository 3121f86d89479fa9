// Stand-in for the engine's com.ixledex.texture.TextureIO: reads and writes the image formats that
// javax.imageio knows, by the stream's extension.
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextureIO
{
    private static final TextureIO INSTANCE = new TextureIO();

    public static TextureIO get()
    {
        return INSTANCE;
    }

    public ITexture readTexture(Stream stream) throws IOException
    {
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

    public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
    {
        boolean alpha = texture.getComponents() == 2 || texture.getComponents() == 4;
        BufferedImage image = new BufferedImage(texture.getWidth(), texture.getHeight(),
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < texture.getHeight(); y++)
            for (int x = 0; x < texture.getWidth(); x++)
                image.setRGB(x, y, texture.getColor(0, 0, x, y, 0));
        String format = param.stream.getExtension().toLowerCase();
        try (OutputStream out = param.stream.openOut())
        {
            if (!ImageIO.write(image, format, out)) throw new IOException("Unsupported image format: " + format);
        }
    }
}
