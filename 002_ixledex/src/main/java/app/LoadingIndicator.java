package app;

import ixledex.tool.plugin.ui.UiStyles.LogoTheme;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.util.TimerSystem;

/**
 * Renders a loading indicator.
 */
public abstract class LoadingIndicator {
	/** The maximum number of loading dots. */
	private static final int MAX_DOTS = 3;
	
	/** The number of the dots currently drawn while loading. */
	private int dotCount;
	
	/** The time passed since the dot counter was last increased in ms. */
	private long msAfterDot;
	
	/** The logo drawn next to the message (optional). */
	private final LogoTheme logo;

	/** True for a full color image, false for a white border drawing. */
	private final boolean colorImage;
	
	/** The label of the loading indicator, including the dots. */
	private final StringBuilder label;
	
	/**
	 * Constructor.
	 * @param colorImage True for a colored image, false for a white drawing.
	 */
	public LoadingIndicator(boolean colorImage) {
		this(colorImage ? LogoTheme.ColoredDark : null);
	}

	/**
	 * Constructor.
	 * @param logo The logo drawn next to the message (optional).
	 */
	private LoadingIndicator(LogoTheme logo) {
		label = new StringBuilder();
		dotCount = 0;
		msAfterDot = 0;
		this.logo = logo;
		// colorImage is always false. Only the logo carries the color choice.
		colorImage = false;
	}
	
	/**
	 * Updates the loading indicator.
	 * @param timer The current time.
	 */
	public final void update(TimerSystem timer) {
		if(!isActive()) {
			// Resetting to 0 makes the next active update start again from a single dot.
			msAfterDot = 0;
			dotCount = 0;
			return;
		}
		
		// initialize time when last dot was added
		if(msAfterDot==0) {
			dotCount = 1;
		}
		
		msAfterDot += timer.getTimePassedMillis();
		if(msAfterDot>1000) {
			// The remainder is kept so time is not lost, e.g. 1250 ms leaves 250 and moves ahead
			// one dot. Longer gaps still move ahead only one dot.
			msAfterDot %= 1000;
			// The count cycles 1, 2, 3, 1, so at least one dot is always shown while active.
			if(++dotCount>MAX_DOTS) {
				dotCount = 1;
			}
		}
	}
	
	/**
	 * Renders the loading indicator.
	 * @param gl2d The graphics context.
	 * @param vp The current viewport.
	 * @param ui The ui style.
	 */
	public final void render(IGLApi gl2d, Viewport vp, UI ui) {
		SpriteRenderer sr = ui.getSpriteRenderer();
		boolean wasRendering=true;
		// The renderer is started and ended here only if the caller has not already started it, so
		// calls can be nested inside an active render.
		if (!(wasRendering=sr.isRendering())) {
			sr.start(gl2d, vp);
		}
		
		// render loading indicator
		int width = vp.width;
		int height = vp.height;
		int x = vp.x + (width / 2);
		int y = vp.y + (height / 2);
		Anchor anchor = Anchor.Center;
		TextAlign align = TextAlign.OnLine;

		// render a dots-based loader
		IFont font = ui.getTheme().getFontIfLoaded("default");
		if (font != null) {
			// draw info message and progress
			label.setLength(0);
			label.append(getMessage()).append(' ');
			for (int d=0; d<dotCount; ++d) {
				label.append('.');
			}
			sr.renderText(font, UI.scale(font.getFontSize()), false, label.toString(), anchor, align, x, y, null, Color4.WHITE, 1.0f);
		} else {
			// Without a loaded font, small squares are drawn instead, each moved right by its size
			// plus 6 pixels.
			int sx = UI.scale(4);
			int sy = sx;
			
			// draw loading dots
			for (int d=0; d<dotCount; ++d) {
				x += sx + 6;
				sr.renderRect(x, y, sx, sy, Color4.WHITE, 1.0f);
			}
		}
		
		// draw logo
		if (logo != null) {
			renderIcon(ui, vp, sr, 1.0f);
		}
			
		if (!wasRendering) {
			sr.end();
		}
	}
	
	/**
	 * Fades out the progress bar.
	 * @param gl2d The graphics context.
	 * @param vp The current viewport.
	 * @param ui The ui style.
	 * @param alpha The current alpha factor: from 1.0f shown to 0.0f hidden.
	 */
	private void renderFaded(IGLApi gl2d, Viewport vp, UI ui, float alpha) {
		// Without a logo there is nothing to fade, and only a fully hidden alpha gets past this
		// check.
		if (logo==null && alpha > 0.0f) {
			return;
		}
			
		SpriteRenderer sr = ui.getSpriteRenderer();
		boolean wasRendering=true;
		if (!(wasRendering=sr.isRendering())) {
			sr.start(gl2d, vp);
		}
		
		// render the icon
		renderIcon(ui, vp, sr, alpha);

		if (!wasRendering) {
			sr.end();
		}
	}
	
	/**
	 * Renders a dots-based loader.
	 * @param ui The active ui.
	 * @param vp The current viewport.
	 * @param sr The sprite renderer.
	 */
	private void renderDots(UI ui, Viewport vp, SpriteRenderer sr) {
		// render loading indicator
		int width = vp.width;
		int height = vp.height;
		int x = vp.x + (width / 2);
		int y = vp.y + (height / 2);
		Anchor anchor = Anchor.Center;
		TextAlign align = TextAlign.OnLine;

		IFont font = ui.getTheme().getFontIfLoaded("default");
		if (font != null) {
			// draw info message and progress
			label.setLength(0);
			label.append(getMessage()).append(' ');
			for (int d=0; d<dotCount; ++d) {
				label.append('.');
			}
			sr.renderText(font, UI.scale(font.getFontSize()), false, label.toString(), anchor, align, x, y, null, Color4.WHITE, 1.0f);
		} else {
			int sx = UI.scale(4);
			int sy = sx;
			
			// draw loading dots
			for (int d=0; d<dotCount; ++d) {
				x += sx + 6;
				sr.renderRect(x, y, sx, sy, Color4.WHITE, 1.0f);
			}
		}
	}
	
	/**
	 * Renders the icon of the progress indicator.
	 * @param ui The active ui.
	 * @param vp The current viewport.
	 * @param sr The sprite renderer.
	 * @param alpha The current alpha factor: from 1.0f shown to 0.0f hidden.
	 */
	private void renderIcon(UI ui, Viewport vp, SpriteRenderer sr, float alpha) {
		// draw icon
		int width = vp.width;
		
		// scale the sprite in case of a HDPI-capable system
		Sprite logoSprite=null;
		int logoWidth, logoHeight;
		// On scaled displays a larger source sprite is picked and scaled to the display, e.g. at
		// SCALE 2 the 128 sprite is drawn at its own size.
		if(UI.SCALE >= 2.0f) {
			logoSprite = logo.forSize(128).getSprite(ui.getAssets());
			logoWidth  = (int) (UI.SCALE * logoSprite.getWidth()  / 2.0f);
			logoHeight = (int) (UI.SCALE * logoSprite.getHeight() / 2.0f);
		} else if(UI.SCALE >= 1.5f) {
			logoSprite = logo.forSize(96).getSprite(ui.getAssets());
			logoWidth  = (int) (UI.SCALE * logoSprite.getWidth()  / 1.5f);
			logoHeight = (int) (UI.SCALE * logoSprite.getHeight() / 1.5f);
		} else {
			logoSprite = logo.forSize(64).getSprite(ui.getAssets());
			logoWidth  = UI.scale(logoSprite.getWidth() );
			logoHeight = UI.scale(logoSprite.getHeight());
		}
		
		// render
		sr.renderSprite(width - logoWidth - 20, 20, logoWidth, logoHeight, logoSprite, alpha);
	}
	
	/**
	 * @return True if the screen should be animated, otherwise false.
	 */
	protected abstract boolean isActive();
	
	/**
	 * @return The message to be shown.
	 */
	protected abstract String getMessage();
}
