/*
 * Gathers shared look values for the plugin tool: style names, row heights, padding, two
 * translucent grays, and the tool logo in four themes at three sizes. LogoTheme picks a LogoSprite
 * by size. Each LogoSprite loads its texture through an AssetManager once and keeps the resulting
 * Sprite.
 */
package ixledex.tool.plugin.ui;

import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;

public final class UiStyles {
    
    private static String defaultIconStyle = "defaultI";
    private static String defaultButtonStyle = "defaultB";
    
    private static int rowHeight = 20;
    private static int smallRowHeight = 16;
    private static int padding = 5;
    
    /**
     * Both grays use alpha 0.6; the light variant only raises the RGB channels from 0.5 to 0.6.
     */
    public static final Color4 translucentGray      = new Color4(0.5f, 0.5f, 0.5f, 0.6f);
    public static final Color4 translucentLightGray = new Color4(0.6f, 0.6f, 0.6f, 0.6f);
    
    private static String labelAlpha1Style = "labelWithBackground-alpha1";
    private static String labelAlpha2Style = "labelWithBackground-alpha2";
    private static String labelAlpha3Style = "labelWithBackground-alpha3";
    private static String panelAlpha1Style = "panelWithBackground-alpha1";
    private static String panelAlpha2Style = "panelWithBackground-alpha2";
    private static String panelAlpha3Style = "panelWithBackground-alpha3";
    
    private static String labelOpaque1Style = "labelWithBackground-opaque1";
    private static String labelOpaque3Style = "labelWithBackground-opaque3";
    private static String panelOpaque1Style = "panelWithBackground-opaque1";
    private static String panelOpaque3Style = "panelWithBackground-opaque3";
    
    private static String fileLabelListStyle = "fileLabelList";
    private static String fileLabelListPreSelectedStyle = "fileLabelListPreSelected";
    private static String fileLabelListSelectedStyle = "fileLabelListSelected";
    
    
    
    public enum LogoTheme {
        BlackAndWhiteLight, BlackAndWhiteDark, ColoredLight, ColoredDark;
        
        /**
         * Only sizes 64, 96 and 128 map to a sprite. Any other size breaks out of the inner switch
         * and returns null, so callers must check the result. For example, ColoredDark.forSize(96)
         * gives ColoredDark96, while forSize(100) gives null.
         */
        public final LogoSprite forSize(int size) {
            // Every theme has its own case, so the trailing return null is reached only for an
            // unlisted size.
            switch (this) {
                case BlackAndWhiteLight:
                    switch (size) {
                        case 64: return LogoSprite.BlackAndWhiteLight64;
                        case 96: return LogoSprite.BlackAndWhiteLight96;
                        case 128: return LogoSprite.BlackAndWhiteLight128;
                    }
                    break;
                case BlackAndWhiteDark:
                    switch (size) {
                        case 64: return LogoSprite.BlackAndWhiteDark64;
                        case 96: return LogoSprite.BlackAndWhiteDark96;
                        case 128: return LogoSprite.BlackAndWhiteDark128;
                    }
                    break;
                case ColoredLight:
                    switch (size) {
                        case 64: return LogoSprite.ColoredLight64;
                        case 96: return LogoSprite.ColoredLight96;
                        case 128: return LogoSprite.ColoredLight128;
                    }
                    break;
                case ColoredDark:
                    switch (size) {
                        case 64: return LogoSprite.ColoredDark64;
                        case 96: return LogoSprite.ColoredDark96;
                        case 128: return LogoSprite.ColoredDark128;
                    }
                    break;
            }
            return null;
        }
    }
    
    /**
     * Each constant names a TGA file under /ixledex/tool/logo/, e.g. ColoredDark64 loads
     * /ixledex/tool/logo/ixledex-colored-dark-64.tga.
     */
    public enum LogoSprite {
        ColoredDark64("ixledex-colored-dark-64.tga"),
        ColoredLight64("ixledex-colored-light-64.tga"),
        BlackAndWhiteDark64("ixledex-blackwhite-dark-64.tga"),
        BlackAndWhiteLight64("ixledex-blackwhite-light-64.tga"),
        
        ColoredDark96("ixledex-colored-dark-96.tga"),
        ColoredLight96("ixledex-colored-light-96.tga"),
        BlackAndWhiteDark96("ixledex-blackwhite-dark-96.tga"),
        BlackAndWhiteLight96("ixledex-blackwhite-light-96.tga"),
        
        ColoredDark128("ixledex-colored-dark-128.tga"),
        ColoredLight128("ixledex-colored-light-128.tga"),
        BlackAndWhiteDark128("ixledex-blackwhite-dark-128.tga"),
        BlackAndWhiteLight128("ixledex-blackwhite-light-128.tga")
        ;
        
        private final String fileName;
        /**
         * Filled lazily by getSprite and kept for the life of the constant. Enum constants are
         * single instances, so every caller shares this one Sprite.
         */
        private Sprite sprite;
        
        LogoSprite(String fileName) {
            this.fileName = "/ixledex/tool/logo/" + fileName;
        }
        
        public final Sprite getSprite(AssetManager assets) {
            // Only the first call reads the texture. Later calls return the cached Sprite and
            // ignore the assets argument, so passing a different AssetManager afterwards has no
            // effect.
            if (sprite == null) {
                sprite = new Sprite(assets.textures.get(fileName));
            }
            return sprite;
        }
    }
}
