/*
 * Measures how much of a texture a set of meshes covers in one UV channel by drawing every
 * triangle white into a one-bit image of the texture's size and counting the pixels that stay
 * black.
 */
package app;

import com.ixledex.material.Map;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.texture.TextureID;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.image.BufferedImage;

final class UvCoverage {
    /**
     * Rasterizes the faces in the given UV channel and returns the fraction of covered texture pixels.
     */
    private static float computeCoverage(final Map targetMap, final GeometryData[] geometryDatas, final int uv) {
        // A single Face is reused and refilled by faces.get for every triangle.
        final Face face = new Face();

        final TextureID textureID = targetMap.getTextureID();
        final int width = textureID.getWidth();
        final int height = textureID.getHeight();

        // A binary image starts all black, and each fill marks its pixels white; zero width or
        // height makes this constructor throw.
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        final Graphics g = img.getGraphics();
        g.setColor(Color.WHITE);

        for (final GeometryData geometryData : geometryDatas) {
            final GeometryData geometry = geometryData;

            final Faces faces = geometry.getFaceData().faces;
            final int amount = faces.getNumFaces();

            Vec2Array data;
            // Channel 0 reads texCoords and channel 1 texCoords2; any other value throws
            // IllegalArgumentException.
            switch (uv) {
                case 0:
                    data = geometry.getVertices().texCoords;
                    break;
                case 1:
                    data = geometry.getVertices().texCoords2;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            for (int i = 0; i < amount; i++) {
                final Polygon tri = new Polygon();

                faces.get(i, face);

                for (int v = 0; v < 3; v++) {
                    final Vec2 vec = data.get(face.getIndice(v), new Vec2());
                    final float x = vec.x;
                    final float y = vec.y;
                    // The UV is scaled by the map's tiling and the texture size, then truncated: u
                    // 0.5, uTile 2, width 256 gives x 256, just past the last column, so anything
                    // drawn out there is clipped away.
                    tri.addPoint((int) (x * targetMap.uTile * width), (int) (y * targetMap.vTile * height));
                }

                g.fillPolygon(tri);
            }
        }

        int complete = width * height;
        int black = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Masking off alpha leaves only RGB, and a pixel that is still black counts as
                // uncovered.
                final int color = img.getRGB(x, y) & 0xffffff;
                if (color == 0) {
                    black++;
                }
            }
        }

        complete -= black;

        // For example, 256 by 256 gives 65536 pixels; with 16384 of them black, the coverage is
        // 49152 / 65536 = 0.75.
        final float coverage = (float) complete / (width * height);

        return coverage;
    }
}
