package thirdparty;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/**
 * Makes a normal (dot3) map of a height map: the height of a pixel is its grey level, the slope is
 * taken from the left/right and up/down neighbours (wrapping at the borders), and the normal is
 * stored as RGB, each axis mapped from -1..1 to 0..255.
 */
public final class NormalMapGenerator {

    private NormalMapGenerator() {
    }

    /**
     * @param heightMap the height map, read at its first level
     * @param face the face of the height map that is read
     * @param invertY with true the green axis points down instead of up
     */
    public static ITexture convertToDot3(ITexture heightMap, int face, boolean invertY) {
        int width = heightMap.getWidth();
        int height = heightMap.getHeight();
        float[] heights = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = heightMap.getColor(face, 0, x, y, 0);
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Weighted grey level: white (255,255,255) gives 1.0 and pure red gives 0.299.
                heights[y * width + x] = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
            }
        }

        TextureByte result = new TextureByte(3, width, height, 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Central difference with wrap: at x = 0 the left neighbour is x = width - 1.
                // Adding width keeps the % operand non-negative.
                float dx = heights[y * width + (x + 1) % width] - heights[y * width + (x + width - 1) % width];
                float dy = heights[((y + 1) % height) * width + x] - heights[((y + height - 1) % height) * width + x];
                if (invertY) {
                    dy = -dy;
                }
                // A flat area gives dx = dy = 0, so the normal is (0,0,1), stored as
                // (128,128,255).
                float nx = -dx, ny = dy, nz = 1f;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int r = toByte(nx / length), g = toByte(ny / length), b = toByte(nz / length);
                // The result is always written at face 0, level 0, whatever face was read.
                result.setColor(0, 0, x, y, 0, 0xFF000000 | r << 16 | g << 8 | b);
            }
        }
        return result;
    }

    private static int toByte(float value) {
        // -1 maps to 0, 0 maps to round(127.5) = 128, and 1 maps to 255. The clamp keeps the
        // result within a byte.
        return Math.max(0, Math.min(255, Math.round((value * 0.5f + 0.5f) * 255f)));
    }
}
