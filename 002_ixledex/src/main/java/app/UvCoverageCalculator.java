/*
 * Estimates what fraction of a map's texture is covered by the UV triangles of the given
 * geometries. Each face is filled into a one-bit image the size of the texture, and the pixels
 * left black are counted as missed.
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

final class UvCoverageCalculator {
	private static float computeCoverage (Map map, GeometryData[] geometries, int uvChannel) {
		Face f = new Face();
		TextureID tex = map.getTextureID();
		final int w = tex.getWidth();
		final int h = tex.getHeight();
		// The one-bit image starts all black and filled faces turn white, so overlapping faces
		// count only once.
		BufferedImage covImg = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		Graphics g = covImg.getGraphics();
		g.setColor(Color.WHITE);
		for (GeometryData geom: geometries) {
			Faces faceData = geom.getFaceData().faces;
			final int numFaces = faceData.getNumFaces();
			Vec2Array uvData;
			// Channel 0 reads texCoords and channel 1 reads texCoords2; any other value throws
			// IllegalArgumentException.
			switch (uvChannel) {
			default: throw new IllegalArgumentException();
			case 0: {
				uvData = geom.getVertices().texCoords;
				break;
			}
			case 1: {
				uvData = geom.getVertices().texCoords2;
				break;
			}
			}
			for (int i = 0; i < numFaces; i++) {
				Polygon p = new Polygon();
				faceData.get(i, f);
				// Each face is filled as a triangle from its first three vertex indices.
				for (int v = 0; v < 3; v++) {
					Vec2 uv = uvData.get(f.getIndice(v), new Vec2());
					final float x = uv.x;
					final float y = uv.y;
					// UVs are scaled by tiling and texture size and then truncated: u 0.5 with
					// uTile 2 on a 256-wide texture gives x 256. Parts outside the image are
					// clipped when filled.
					p.addPoint((int)(x * map.uTile * w), (int)(y * map.vTile * h));
				}
				g.fillPolygon(p);
			}
		}
		int missedPixels = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = covImg.getRGB(x, y);
				// The mask keeps only the RGB bits, so a pixel counts as missed only when it is
				// black.
				if ((p & 16777215) == 0) missedPixels++;
			}
		}
		int totalPixels = w * h;
		// Covered over total: 16 pixels with 4 missed gives 12 / 16 = 0.75.
		float uvCoverage = (float)(totalPixels - missedPixels) / (float)(totalPixels);
		return uvCoverage;
	}
}
