/*
 * Shows a logo in the bottom-right corner of the UI. init builds a panel holding one widget and
 * picks a logo sprite that matches UI.SCALE. On each refresh while the panel is visible, the
 * logo's opacity pulses until show replaces the pulse with a fade. Once the fade value reaches
 * zero or below, the panel is hidden. Each refresh also resizes the widget from the sprite's size.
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
import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Loading overlay showing a pulsing logo in the bottom-right corner.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class LoadingScreen implements Screen {

    private static final int FADE_DURATION_MILLIS = 3000;
    private static final int LOGO_STEP = 10;
    private static final Array<String> LOGO_PATHS = Array.of(
            "/ixledex/tool/plugin/ui/screen/impl/logo-64.tga",
            "/ixledex/tool/plugin/ui/screen/impl/logo-96.tga",
            "/ixledex/tool/plugin/ui/screen/impl/logo-128.tga"
    );

    /**
     * The only constructor parameter, which gives access to the UI assets and the frame timer.
     */
    @Getter
    private final SceneApp sceneApp;
    private final SpriteCache spriteCache = new SpriteCache();

    private final CyclicIntValue pulse = new CyclicIntValue(50, 100, 500.0f);
    private FadeValue fade = null;
    private final Panel panel = new Panel();
    private final Widget loadingSprite = new Widget();
    private float scale = 1.0f;

    @Startup
    private void init() {
        this.loadingSprite.setName("loading-sprite");
        this.loadingSprite.setStyle(null);
        this.loadingSprite.setInsets(0, 0, 0, 0);
        // Offset by LOGO_STEP on each axis from the bottom-right reference anchor.
        this.loadingSprite.setLocation(-LOGO_STEP, LOGO_STEP);
        this.loadingSprite.setLocationAnchor(Anchor.BotRight);
        this.loadingSprite.setLocationRefAnchor(Anchor.BotRight);
        this.applySpriteForScale(this.loadingSprite);

        this.panel.setName("loading-contents");
        this.panel.setInsets(0, 0, 0, 0);
        this.panel.setLayout(new GridLayout());
        this.panel.add(this.loadingSprite);
    }

    private void applySpriteForScale(Widget widget) {
        final UI ui = this.sceneApp.getUi();
        final Sprite sprite;
        // UI.SCALE of 2 or more picks the third path, 1.5 or more the second, and anything lower
        // the first. Example: 1.75 selects the second path and scale 1.5. The stored scale is used
        // later to size the sprite.
        if (UI.SCALE >= 2.0f) {
            sprite = this.getLogoSprite(ui, 2);
            this.scale = 2.0f;
        } else if (UI.SCALE >= 1.5f) {
            sprite = this.getLogoSprite(ui, 1);
            this.scale = 1.5f;
        } else {
            sprite = this.getLogoSprite(ui, 0);
            this.scale = 1.0f;
        }

        widget.setBackground(sprite);
    }

    private Sprite getLogoSprite(UI ui, int index) {
        return this.spriteCache.get(ui, LOGO_PATHS.get(index));
    }

    @Override
    public Widget getWidget() {
        return this.panel;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public void onHide() {
        //nothing
    }

    @Override
    public void onRefresh() {
        // Returning early while the panel is hidden keeps the pulse and fade from advancing.
        if (!this.panel.isVisibleHerited()) {
            return;
        }

        this.updateFade();

        this.updateSpriteSize();
    }

    private void updateFade() {
        if (this.fade != null) {
            // Driven by the frame time from the scene app's timer, like the pulse.
            this.fade.update(this.sceneApp.getTimer().getTimePassedMillis());
            if (this.fade.get() <= 0.0f) {
                this.panel.setVisible(false);
            }
        } else {
            this.pulse.update(this.sceneApp.getTimer().getTimePassedMillis());
        }

        // The pulse value is treated as a percentage: a value of 50 gives an opacity of 0.5.
        float opacity = this.fade != null ? this.fade.get() : this.pulse.get() / 100.0f;
        this.loadingSprite.setOpacity(opacity);
    }

    private void updateSpriteSize() {
        final Sprite bg = this.loadingSprite.getBackground();
        // The UI-scaled sprite size is divided by the scale chosen with the sprite, then
        // truncated. Example: if UI.scale returns 256 and scale is 2, the widget is 128 wide.
        final int w = (int) (UI.scale(bg.getWidth()) / this.scale);
        final int h = (int) (UI.scale(bg.getHeight()) / this.scale);
        this.loadingSprite.setSize(w, h);
    }

    public void show() {
        // Every call restarts the fade from a new FadeValue and makes the panel visible, so
        // onRefresh runs again.
        this.fade = new FadeValue(0, FADE_DURATION_MILLIS, true);
        this.panel.setVisible(true);

    }

    @Override
    public void destroy(IGLApi igl) {
        //nothing
    }
}
