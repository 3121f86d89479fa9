package app;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;

/**
 * Sets the editor's material-state lights and whether they are relative to the model.
 */
public final class LightSetupCommand implements Action {

    private final Lights<Light> lights;
	private final boolean enabled;

	public final void apply(ShaderEditor edt) {
        edt.getMaterialState().setLights(lights);
		edt.getMaterialState().setLightsEnabled(enabled);
	}

	public LightSetupCommand(Lights<Light> lights, boolean enabled) {
		this.lights = lights;
		this.enabled = enabled;
	}

	@Override
    public final void run(ContextAware source) {
        ShaderEditor edt = (ShaderEditor) source;
        // The lights are replaced first, and only then is the relative-to-model flag applied.
        edt.getMaterialState().setLights(lights);
		edt.getMaterialState().setLightsEnabled(enabled);
    }
}
