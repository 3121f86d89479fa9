/*
 * Wires the editor panel's widgets to the scene held in WorldScene. init first loads both editors
 * from the scene, then registers listeners for tab changes, the show/hide toggle, Reset, Apply and
 * number keys. Sky changes go through applyPreset, which defers the change into a runInGl callback
 * and reloads the editors afterward, while water settings are written to the scene's water
 * directly. currentPreset is the only mutable state: applyPreset sets it and updateInfoText reads
 * it.
 */
package ixledex.hydraxskyx.ui;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.math.Vec3;

import app.WorldScene;
import ixledex.hydraxskyx.AtmospherePreset;
import ixledex.hydraxskyx.SoldelioSkyxModule;

/**
 * Binds the SoldelioSkyx editor panel to the scene: UI events push sky or water settings into the
 * scene, and scene state is read back into the panel.
 */
public final class SoldelioSkyxPanelController
{

    private final SoldelioSkyxModule module;

    /**
     * The editor panel is fetched from here on each call, so the methods below do not hold on to a
     * panel of their own.
     */
    private final SoldelioSkyxEditorHolder panelHost;

    /**
     * Supplies the sky, sky controller and water that the editors are filled from and written to.
     */
    private final WorldScene      settingsSource;

    /**
     * Shown in the info text: "custom" after Apply on the sky tab, a preset name after a number
     * key.
     */
    private String                currentPreset = "default";

    public final void init()
    {
        SoldelioSkyxEditorPanel panel = panelHost.getEditorPanel();
        // Editors are synced before they are reset, and passing true loads both the sky and the
        // water editor whatever the active tab.
        syncPanels();
        resetSettings(true);

        panel.getHydraxskyx().addChangeListener(e -> syncPanels());

        panel.getShowHide().addChangeListener(e -> {
            panel.getSettings().setVisible(panel.getShowHide().isSelected());
            syncPanels();
        });

        // Passing false limits the reset to the editor of the active tab.
        panel.getReset().addActionListener(e -> resetSettings(false));

        panel.getApply().addActionListener(e -> {
            SoldelioSkyxEditorPanel editorPanel;
            if((editorPanel = panelHost.getEditorPanel()).isSkyxTab()) {
                applyPreset(editorPanel.getSkyx().getSettings(),
                        "custom");
            }
            else {
                editorPanel.getSoldelio().applySettings(settingsSource.getWater());
            }
        });

        panel.getView().addKeyListener(new KeyListener() {

            @Override
            public boolean keyPressed(KeyEvent e)
            {
                // Key codes 49+i and 97+i both select preset index i, so code 51 or 99 gives i = 2
                // and PRESETS[2]; true marks the key handled, and false is returned for every
                // other key.
                for(int i = 0; i < 6; i++) {

                    // the keys for presets 1 to 6
                    if(e.getKeyCode() == 49 + i || e.getKeyCode() == 97 + i) {
                        applyPreset(AtmospherePreset.PRESETS[i],
                                AtmospherePreset.PRESET_NAMES[i]);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The preset name is recorded at once for the info text, but the preset itself is applied
     * inside runInGl; the sky editor is refilled there so it shows the values after the change.
     */
    private void applyPreset(AtmospherePreset preset, String presetName)
    {
        currentPreset = presetName;
        module.getApplication().runInGl(api -> {
            preset.apply(api,
                    settingsSource.getSky(),
                    settingsSource.getSkyController(), module.getApplication().getSceneView().getView());
            resetSettings(true);
        });
    }

    /**
     * Same branching as the Apply listener in init: the sky tab goes through applyPreset under
     * "custom", and any other tab writes the water editor into the scene.
     */
    private void applyCurrentSettings()
    {
        SoldelioSkyxEditorPanel panel;
        if((panel = panelHost.getEditorPanel()).isSkyxTab()) {
            applyPreset(panel.getSkyx().getSettings(), "custom");
            return;
        }
        panel.getSoldelio().applySettings(settingsSource.getWater());
    }

    private void syncPanels()
    {
        SoldelioSkyxEditorPanel panel;
        (panel = panelHost.getEditorPanel()).getSkyx().syncUi();
        panel.getSoldelio().syncUi();
    }

    private void resetSettings(boolean b)
    {
        SoldelioSkyxEditorPanel panel;
        boolean isSkyxTab;
        // The assignment sits left of ||, so isSkyxTab is set even when b is true, and the second
        // test needs it. With b false, the sky tab reloads only the sky editor and any other tab
        // only the water editor; with b true, both reload.
        if((isSkyxTab = (panel = panelHost.getEditorPanel()).isSkyxTab()) || b) {
            panel.getSkyx().resetSettings(settingsSource.getSky(), settingsSource.getSkyController());
        }

        if(!isSkyxTab || b) {
            panel.getSoldelio().resetSettings(settingsSource.getWater());
        }
    }

    public final void updateInfoText()
    {
        Vec3 timeVec = new Vec3();
        settingsSource.getSkyController().getTime(timeVec);

        // The time's x holds hours with a fraction: 13.75 gives hours 13 and minutes 0.75 × 60 =
        // 45, shown as "13:45"; both casts truncate.
        int hours = (int) timeVec.x;
        int minutes = (int) ((timeVec.x - hours) * 60.0F);

        StringBuilder infoBuilder = new StringBuilder(128);
        infoBuilder.append(String.format("Time = %02d:%02d [+/-]\n", hours, minutes));
        infoBuilder.append("SkyX preset = ").append(currentPreset).append(" [1-6]\n");
        infoBuilder.append("Fps = ").append((int) module.getApplication().getTimer().getFPS());

        panelHost.getEditorPanel().getInfos().setText(infoBuilder.toString());
    }

    public final float getTimeMultiplier()
    {
        return panelHost.getEditorPanel().getSkyx().getTimeMultiplier();
    }

    public final boolean isCameraEnabled()
    {
        // False only while the pointer is over or pressing the view but not the show/hide toggle;
        // every other case returns true.
        return !(panelHost.getEditorPanel().getView().isMouseOverOrDown()
                && !panelHost.getEditorPanel().getShowHide().isMouseOverOrDown());
    }

    private SoldelioSkyxPanelController(
            SoldelioSkyxModule module,
            SoldelioSkyxEditorHolder panelHost,
            WorldScene settingsSource)
    {
        super();
        this.module = module;
        this.panelHost = panelHost;
        this.settingsSource = settingsSource;
    }
}
