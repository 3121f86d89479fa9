/*
 * Draws a "loading" overlay while a subclass reports itself active. Each frame, update advances a
 * dot counter from elapsed time, and renderOverlay then draws the label with that many dots at the
 * viewport centre, plus an optional logo sprite near the right edge. When the renderer is not
 * already drawing, renderOverlay opens and closes the sprite batch itself. Subclasses decide when
 * the indicator is active and what the label says.
 */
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

public abstract class LoadingIndicator
{
  /**
   * Dots cycle 1, 2, 3, then back to 1.
   */
  private static final int MAX_DOTS = 3;
  /**
   * Zero while inactive, otherwise 1 to MAX_DOTS.
   */
  private int dotCount = 0;
  /**
   * Milliseconds collected since the last dot step; kept below 1000 after each step.
   */
  private long elapsed = 0;
  private final boolean enabled;
  private final LogoTheme style;
  /**
   * Reused each frame so the label text does not allocate a new builder.
   */
  private final StringBuilder text = new StringBuilder();


  public LoadingIndicator(boolean showStyledIcon)
  {
    // Passing true selects the dark coloured logo; null disables the icon in renderOverlay.
    this(showStyledIcon ? LogoTheme.ColoredDark : null);
  }

  
  private LoadingIndicator(LogoTheme style)
  {
    this.style = style;
    this.enabled = false;
  }
  
  
  public final void update(TimerSystem timer)
  {
    if (isActive() == true)
    {
      // The first active frame starts at one dot instead of the zero left by the inactive branch.
      if (elapsed == 0)
      {
        dotCount = 1;
      }
      
      elapsed += timer.getTimePassedMillis();
      if (elapsed > 1000)
      {
        // Keeps the remainder so timing does not drift, e.g. 950 ms plus a 100 ms frame gives
        // 1050, which leaves 50 and steps one dot.
        elapsed = elapsed % 1000;
        
        dotCount += 1;
        if (dotCount > MAX_DOTS)
        {
          dotCount = 1;
        }
      }
    }
    else
    {
      // Resetting both lets the next activation start again at one dot.
      elapsed = 0;
      dotCount = 0;
    }
  }

  public final void renderOverlay(IGLApi api, Viewport viewport, UI ui)
  {
    final SpriteRenderer sr = ui.getSpriteRenderer();
    // Nesting is allowed: the batch is opened and closed only when no caller has opened it, so a
    // surrounding batch is left running.
    final boolean alreadyInRendering = sr.isRendering();
    if (alreadyInRendering == false)
    {
      sr.start(api, viewport);
    }
    
    renderLabel(ui, viewport, sr);

    if (style != null)
    {
      renderIcon(ui, viewport, sr, 1.0f);
    }

    if (alreadyInRendering == false)
    {
      sr.end();
    }
  }


  private void renderStyled(IGLApi api, Viewport viewport, UI ui, float alpha)
  {
    if (style == null && alpha > 0.0f)
    {
      return; // nicht initialisiert
    }
    
    final SpriteRenderer sr = ui.getSpriteRenderer();
    final boolean alreadyInRendering = sr.isRendering();
    if (alreadyInRendering == false)
    {
      sr.start(api, viewport);
    }

    renderIcon(ui, viewport, sr, alpha);
    
    if (alreadyInRendering == false)
    {
      sr.end();
    }
  }

  
  private void renderLabel(UI ui, Viewport viewport, final SpriteRenderer sr)
  {
    int x = viewport.width;
    int y = viewport.height;

    // The label is anchored at the viewport's centre, offset by the viewport origin.
    x = viewport.x + x / 2;
    y = viewport.y + y / 2;

    Anchor anchor = Anchor.Center;
    TextAlign align = TextAlign.OnLine;

    final String font = "default";
    final IFont f = ui.getTheme().getFontIfLoaded(font);
    if (f != null)
    {
      // With the font loaded, "Loading" plus two dots renders as the label, a space and "..".
      text.setLength(0);
      text.append(getLabel()).append(' ');
      for (int i = 0; i < dotCount; i++)
      {
        text.append('.');
      }
      
      sr.renderText(f, UI.scale(f.getFontSize()), false, text.toString(), anchor, align, x, y, null, Color4.WHITE, 1.0f);
    }
    else
    {
      // Without the font, square dots are drawn instead; each sits size + 6 px right of the
      // previous one, so the first lies one step right of centre.
      int size = UI.scale(4);
      for (int i = 0; i < dotCount; i++)
      {
        x += size + 6;
        sr.renderRect(x, y, size, size, Color4.WHITE, 1.0f);
      }
    }
  }

  
  private void renderIcon(UI ui, Viewport viewport, final SpriteRenderer sr, float alpha)
  {
    int x = viewport.width;
    
    Sprite img;
    int width;
    int height;
    // Larger UI scales pick larger source sprites. The divisor is the scale the sprite was chosen
    // for, so at SCALE 2 a 128 px wide sprite is drawn 128 px wide.
    if (UI.SCALE >= 2.0f)
    {
      img = style.forSize(128).getSprite(ui.getAssets());
      width  = (int) ((img.getWidth()  * UI.SCALE) / 2);
      height = (int) ((img.getHeight() * UI.SCALE) / 2);
    }
    else if (UI.SCALE >= 1.5f)
    {
      img = style.forSize(96).getSprite(ui.getAssets());
      width  = (int) ((img.getWidth()  * UI.SCALE) / 1.5f);
      height = (int) ((img.getHeight() * UI.SCALE) / 1.5f);
    }
    else
    {
      img = style.forSize(64).getSprite(ui.getAssets());
      // Below scale 1.5 the smallest sprite is scaled directly by UI.scale.
      width  = UI.scale(img.getWidth());
      height = UI.scale(img.getHeight());
    }

    
    final int margin = 20;
    // x comes from the viewport width alone, not viewport.x, so the icon is placed 20 px in from
    // the width's right edge and at y = 20.
    x = (x - width) - margin;
    int y = margin;

    sr.renderSprite(x, y, width, height, img, alpha);
  }
  
  /**
   * Polled on every update; false resets the dots to zero.
   */
  protected abstract boolean isActive();
  protected abstract String getLabel();
}
