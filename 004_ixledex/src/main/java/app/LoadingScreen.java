/*
 * Shows a loading overlay: a panel holding one logo widget pinned near its bottom-right corner,
 * with the logo image picked from three sizes by UI scale. On each update, and only while the
 * panel is visible, the logo's opacity follows a repeating pulse until start() creates a fade.
 * From then on the fade drives the opacity, and the panel hides once the fade reaches zero. The
 * logo's size is recomputed on every update from the sprite size.
 */
package app;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.CyclicIntValue;
import com.ixledex.ui.anim.FadeValue;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import lombok.Getter;

public final class LoadingScreen implements Screen {
	private static final int FADE_DURATION_MS = 3000;
	private static final int PULSE_STEPS = 10;
	private static final Array<String> LOGO_PATHS = Array.of("/ixledex/tool/plugin/ui/screen/impl/logo-64.tga", "/ixledex/tool/plugin/ui/screen/impl/logo-96.tga",
			"/ixledex/tool/plugin/ui/screen/impl/logo-128.tga");
	@Getter
	private final AppContext context;
	/**
	 * Keyed by path, so rebuilding the background reuses one Sprite per logo file.
	 */
	private final SpriteCache spriteCache = new SpriteCache();

	/**
	 * Its value is divided by 100 to give the opacity while no fade exists.
	 */
	private final CyclicIntValue pulse = new CyclicIntValue(50, 100, 500);
	/**
	 * Stays null until start(); once set, it replaces the pulse as the opacity source.
	 */
	private FadeValue fade = null;

	private final Panel contents = new Panel();
	private final Widget logoWidget = new Widget();
	/**
	 * The scale the chosen logo was made for; updateLogoSize divides the UI-scaled sprite size by
	 * it.
	 */
	private float logoScale = 1f;

	private LoadingScreen(AppContext context) {
		this.context = context;
	}

	@PostConstruct
	private void initWidgets() {
		logoWidget.setName("loading-sprite");
		logoWidget.setStyle(null);
		logoWidget.setInsets(0, 0, 0, 0);
		// The offset is measured from the bottom-right corner of both the widget and its
		// reference.
		logoWidget.setLocation(-10, 10);
		logoWidget.setLocationAnchor(Anchor.BotRight);
		logoWidget.setLocationRefAnchor(Anchor.BotRight);

		applyLogoBackground(logoWidget);

		contents.setName("loading-contents");
		contents.setInsets(0, 0, 0, 0);
		contents.setLayout(new GridLayout());
		contents.add(logoWidget);
	}

	/*
	 * Give different-sized logo depending on scale.
	 */
	private void applyLogoBackground(Widget logoWidget) {
		var ui = context.getUI();
		Sprite sprite;

		// The thresholds pick the path index: a SCALE of 1.75 gives logoScale 1.5 and the second
		// path, and anything below 1.5 gives the first.
		if (UI.SCALE >= 2) {
			logoScale = 2;
			sprite = loadLogo(ui, 2);
		} else if (UI.SCALE >= 1.5f) {
			logoScale = 1.5f;
			sprite = loadLogo(ui, 1);
		} else {
			logoScale = 1;
			sprite = loadLogo(ui, 0);
		}

		logoWidget.setBackground(sprite);
	}

	private Sprite loadLogo(UI ui, int index) {
		return spriteCache.getSprite(ui, LOGO_PATHS.get(index));
	}

	@Override
	public Widget getWidget() {
		return contents;
	}

	@Override
	public boolean canClose() {
		return false;
	}

	@Override
	public void onPhase(ScreenPhase phase) {

	}

	public void start() {
		// Each call replaces any running fade with a new one over FADE_DURATION_MS, so the pulse
		// stops advancing.
		fade = new FadeValue(0, FADE_DURATION_MS, true);
		contents.setVisible(true);
	}

	@Override
	public void update() {
		// While the panel is hidden, neither the opacity nor the size changes.
		if (!contents.isVisibleHerited()) {
			return;
		}

		updateOpacity();
		updateLogoSize();
	}

	private void updateOpacity() {
		if (fade != null) {
			fade.update(context.getTimer().getTimePassedMillis());

			// Hiding the panel here also stops further updates through the check in update().
			if (fade.get() <= 0) {
				contents.setVisible(false);
			}
		} else {
			pulse.update(context.getTimer().getTimePassedMillis());
		}

		// A pulse value of 75 gives an opacity of 0.75; the fade value is used as it is.
		float opacity = fade != null ? fade.get() : pulse.get() / 100f;

		logoWidget.setOpacity(opacity);
	}

	private void updateLogoSize() {
		var sprite = logoWidget.getBackground();
		// The cast truncates the scaled and divided width.
		int w = (int) (UI.scale(sprite.getWidth()) / logoScale);
		int h = (int) (UI.scale(sprite.getHeight()) / logoScale);
		logoWidget.setSize(w, h);
	}

	@Override
	public void destroy(IGLApi gl) {
	}
}
