/*
 * Maps integer codes used by the GL layer to named enum constants for pixel formats, texture
 * targets, wrap modes and min/mag filters, so editor widgets can show and select them by name.
 * Each enum keeps its code in a final field and offers a static linear lookup over values() that
 * returns the first constant with a matching code, or null when none matches. The
 * getGLValue/fromGLValue pairs simply delegate to getCode/fromCode.
 */
package ixledex.tool.ui.texeditor;

final class GlConstants {
	
	/**
	 * TexturePreview fills its format box with values(), so the declaration order here is the
	 * order the user sees.
	 */
	public static enum PixelFormat {
		Alpha4(32827),
		Alpha8(32828),
		Alpha(6406),
		Luminance4(32831),
		Luminance8(32832),
		Luminance(6409),
		LuminanceAlpha4(32835),
		LuminanceAlpha8(32837),
		LuminanceAlpha(6410),
		Rgb4(32847),
		Rgb8(32849),
		Rgb(6407),
		Rgba4(32854),
		Rgba8(32856),
		Rgba(6408),
		Alpha16F(34844),
		LuminanceAlpha16F(34847),
		Rgb16F(34843),
		Rgbs16F(34842),
		Alpha32F(34838),
		LuminanceAlpha32F(34841),
		Rgb32F(34837),
		Rgbs32F(34836),
		Latc1(35952),
		Rgtc1(36283),
		Ati2(34871),
		Latc2(35954),
		Rgtc2(36285),
		Dxt1(33776),
		Dxt3(33778),
		Dxt5(33779),
		
		;
		
		private final int code;
		
		private PixelFormat(int code) {
			this.code = code;
		}
		
		private int getCode() {
			return code;
		}
		
		/**
		 * Compares against the field directly and returns null for any code not listed;
		 * TexturePreview passes that null straight to its format box as the selection.
		 */
		public static PixelFormat fromCode(int code) {
			for (PixelFormat pf : values()) {
				if (pf.code == code)
					return pf;
			}
			
			return null;
		}
	}
	
	/**
	 * Only two targets are known; any other target code resolves to null.
	 */
	public static enum TextureTarget {
		Texture2D(3553),
		TextureCubeMap(34067);

		private final int code;
		
		private TextureTarget(int code) {
			this.code = code;
		}
		
		public final int getCode() {
			return code;
		}
		
		/** The GL value under the name 004's texture parameter panel uses. */
		public final int getGLValue() {
			return getCode();
		}
		
		public static TextureTarget fromGLValue(int code) {
			return fromCode(code);
		}
		
		/**
		 * Scans in declaration order, so fromCode(34067) returns TextureCubeMap, while an unlisted
		 * code such as 0 falls through the loop to null.
		 */
		public static TextureTarget fromCode(int code) {
			for (TextureTarget target : values()) {
				if (target.code == code)
					return target;
			}
			
			return null;
		}
	}
	
	public enum WrapMode {
		Repeat(10497),
		Clamp(10496),
		ClampToEdge(33071),
		ClampToBorder(33069),
		;
		
		private final int code;
		
		private WrapMode(int code) {
			this.code = code;
		}
		
		public final int getCode() {
			return code;
		}
		
		/** The GL value under the name 004's texture parameter panel uses. */
		public final int getGLValue() {
			return getCode();
		}
		
		public static WrapMode fromGLValue(int code) {
			return fromCode(code);
		}
		
		/**
		 * The same linear lookup as in the other enums: the first equal code wins, and an unknown
		 * code yields null.
		 */
		public static WrapMode fromCode(int code) {
			for (WrapMode mode : values()) {
				if (mode.code == code)
					return mode;
			}
			
			return null;
		}
	}
	
	/**
	 * The Nearest and Linear codes are the same integers used in TextureMagFilter, so a value
	 * taken from one enum also resolves in the other; only the min filter has the mipmap variants.
	 */
	public enum TextureMinFilter {
		Nearest(9728),
		Linear(9729),
		NearestMipmapNearest(9984),
		NearestMipmapLinear(9986),
		LinearMipmapNearest(9985),
		LinearMipmapLinear(9987),
		;
		
		private final int code;
		
		private TextureMinFilter(int code) {
			this.code = code;
		}
		
		public final int getCode() {
			return code;
		}
		
		/** The GL value under the name 004's texture parameter panel uses. */
		public final int getGLValue() {
			return getCode();
		}
		
		public static TextureMinFilter fromGLValue(int code) {
			return fromCode(code);
		}
		
		public static TextureMinFilter fromCode(int code) {
			for (TextureMinFilter mode : values()) {
				if (mode.code == code)
					return mode;
			}
			
			return null;
		}
	}
	
	public enum TextureMagFilter {
		Nearest(9728),
		Linear(9729),
		;
		
		private final int code;
		
		private TextureMagFilter(int code) {
			this.code = code;
		}
		
		public final int getCode() {
			return code;
		}
		
		/** The GL value under the name 004's texture parameter panel uses. */
		public final int getGLValue() {
			return getCode();
		}
		
		public static TextureMagFilter fromGLValue(int code) {
			return fromCode(code);
		}
		
		public static TextureMagFilter fromCode(int code) {
			for (TextureMagFilter mode : values()) {
				if (mode.code == code)
					return mode;
			}
			
			return null;
		}
	}
}
