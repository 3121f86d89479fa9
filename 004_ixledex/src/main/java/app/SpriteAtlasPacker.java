/*
 * Packs sprites into one texture. load() must run first. It reads each sprite's software texture,
 * which must be exactly one image, and sorts the sprites from largest to smallest area. It then
 * sizes the atlas by doubling the shorter side until the area covers all padded sprites and a
 * binary-split tree fits them. Finally it copies each sprite's pixels into place, repeating edge
 * pixels into the padding. The placements and the texture are only available after load().
 */
package app;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.ui.Sprite;
import com.ixledex.util.Array;

/**
 * Packer for sprites on a single texture.
 */
final class SpriteAtlasPacker {
	private final AssetManager assets;
	private final Array<Sprite> sprites;
	/**
	 * Stays null until load() completes.
	 */
	private Array<SpritePlacement> placements;
	// Used for output
	private ITexture atlasTexture;
	/**
	 * Either 0 or 1; enablePadding must be called before load() for the padding to apply.
	 */
	private int padding;

	public SpriteAtlasPacker(AssetManager assets, Array<Sprite> sprites) {
		this.assets = assets;
		this.sprites = sprites;

		this.padding = 0;
	}

	public void enablePadding() {
		padding = 1;
	}

	public void load() throws RuntimeException {
		readTextures();
		sortSprites();
		packSprites();
	}

	private void readTextures() {
		for (var sprite : sprites) {
			// A texture that cannot be read stops loading with a RuntimeException naming it.
			if (!assets.textures.read(assets.getTextureFinder(), sprite.texture, null)) {
				throw new RuntimeException("Texture not read:" + sprite.texture.name);
			}
			ITexture[] textures = assets.textures.getTextureSw(sprite.texture);

			// A texture that yields no image or several images is rejected.
			if (textures.length != 1) {
				throw new UnsupportedOperationException();
			}
			ITexture texture = textures[0];

			sprite.setSizeOnLoad(texture.getWidth(), texture.getHeight());
		}
	}

	private void sortSprites() {
		// Sorted from largest to smallest area, because tryPack inserts in list order: a 32x32
		// sprite (1024) comes before a 64x8 one (512).
		sprites.sort((a, b) -> {
			int areaA = a.getWidth() * a.getHeight();
			int areaB = b.getWidth() * b.getHeight();
			return Integer.compare(areaB, areaA);
		});
	}

	private void packSprites() {
		int totalArea = 0;
		int maxWidth = 0, maxHeight = 0;

		// Compute total area and max width/height
		for (var sprite : sprites) {
			int padded = 2 * padding;
			// The padding applies on both sides: a 30x20 sprite with padding 1 takes 32x22.
			int w = sprite.getWidth() + padded, h = sprite.getHeight() + padded;

			totalArea += w * h;
			maxWidth = MathFunc.max(maxWidth, w);
			maxHeight = MathFunc.max(maxHeight, h);
		}

		// Initialize atlas size to fit the max width/height and total area
		var size = new Size(MathFunc.greaterPowerOfTwo(maxWidth), MathFunc.greaterPowerOfTwo(maxHeight));

		// Total area is only a lower bound; whether the sprites actually fit is checked next.
		while (size.width * size.height < totalArea) {
			growSize(size);
		}

		// Try to pack the sprites, grow if necessary
		PackNode root;

		// Each attempt builds a new tree at the grown size until every sprite fits.
		while ((root = tryPack(sprites, size)) == null) {
			growSize(size);
		}

		// Collect sprite placements
		placements = new Array<>(sprites.size());
		root.collect(placements);

		// Create atlas texture
		atlasTexture = new TextureByte(4, root.width, root.height, 1);

		// Copy sprite pixels into atlas texture
		for (var placement : placements) {
			int baseX = placement.atlasX;
			int baseY = placement.atlasY;
			int h = placement.sprite.getHeight() + 2 * padding;
			int w = placement.sprite.getWidth() + 2 * padding;

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Clamping repeats the edge pixels into the border: with padding 1, x = 0
					// samples sprite column 0.
					int sampleX = MathFunc.clamp(x - padding, 0, placement.sprite.getWidth() - 1);
					int sampleY = MathFunc.clamp(y - padding, 0, placement.sprite.getHeight() - 1);
					int color = sampleColor(placement.sprite, sampleX, sampleY);

					atlasTexture.setColor(0, 0, baseX + x, baseY + y, 0, color);
				}
			}
		}
	}

	private void growSize(Size size) {
		int width = size.width;
		int height = size.height;

		// Doubles the width when it is not larger than the height, otherwise the height: 64x64
		// becomes 128x64, then 128x128.
		if (width <= height) {
			size.width = width << 1;
		} else {
			size.height = height << 1;
		}
	}

	private int sampleColor(Sprite sprite, int x, int y) {
		var texture = assets.textures.getTextureSw(sprite.texture)[0];

		// The sprite's u and v start, scaled by the texture size, give the pixel offset of its
		// region.
		return texture.getColor(0, 0, (int) (sprite.uStart * texture.getWidth()) + x, (int) (sprite.vStart * texture.getHeight()) + y, 0);
	}

	private PackNode tryPack(Array<Sprite> sprites, Size size) {
		PackNode root = new PackNode(0, 0, size.width, size.height);

		for (var sprite : sprites) {
			if (!root.insert(sprite)) {
				// If the sprite cannot be inserted, the atlas is too small
				return null;
			}
		}

		return root;
	}

	/**
	 * A node of a binary split tree: a node that holds a placement has two children covering its
	 * remaining free space.
	 */
	private final class PackNode {
		private int originX, originY;
		final int width, height;
		private PackNode firstChild, secondChild;
		private SpritePlacement placement;
		private SpriteAtlasPacker outer;

		PackNode(int originX, int originY, int width, int height) {
			outer = SpriteAtlasPacker.this;

			this.originX = originX;
			this.originY = originY;
			this.width = width;
			this.height = height;
		}

		final boolean insert(Sprite sprite) {
			/*
			 * Leaf nodes must place the sprite.
			 * Internal nodes must decide where to place the sprite.
			 */
			if (placement != null) {
				// An occupied node tries its first child, then its second.
				if (firstChild.insert(sprite) || secondChild.insert(sprite)) {
					return true;
				}

				return false;
			}

			int w = sprite.getWidth() + 2 * outer.padding;
			int h = sprite.getHeight() + 2 * outer.padding;

			// A sprite too large for this node returns false, so the parent tries its other child
			// or tryPack fails.
			if (w > width || h > height) {
				return false;
			}

			// Place sprite
			placement = new SpritePlacement(sprite, originX, originY);

			// Split into child nodes
			if (h > w) {
				firstChild = new PackNode(originX, originY + h, w, height - h);
				secondChild = new PackNode(originX + w, originY, width - w, height);
			} else {
				firstChild = new PackNode(originX + w, originY, width - w, h);
				secondChild = new PackNode(originX, originY + h, width, height - h);
			}

			return true;
		}

		final void collect(Array<SpritePlacement> placements) {
			var node = this;

			// Walks the chain of second children in a loop and recurses into each first child.
			do {
				if (node.placement != null) {
					placements.add(node.placement);
				}

				if (node.firstChild != null) {
					node.firstChild.collect(placements);
				}
			} while ((node = node.secondChild) != null);
		}
	}

	public static final class SpritePlacement {
		public final Sprite sprite;
		public final int atlasX, atlasY;

		SpritePlacement(Sprite sprite, int atlasX, int atlasY) {
			this.sprite = sprite;
			this.atlasX = atlasX;
			this.atlasY = atlasY;
		}
	}

	/**
	 * Returns null until load() has run.
	 */
	public Array<SpritePlacement> getPlacements() {
		return placements;
	}

	public ITexture getAtlasTexture() {
		return atlasTexture;
	}
}
