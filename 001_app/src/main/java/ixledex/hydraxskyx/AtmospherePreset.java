package ixledex.hydraxskyx;

import com.ixledex.camera.View;
import com.ixledex.effects.skyx.AtmosphereManager;
import com.ixledex.effects.skyx.BasicController;
import com.ixledex.effects.skyx.CloudsManager;
import com.ixledex.effects.skyx.LightningManager;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.VolClouds;
import com.ixledex.effects.skyx.VolCloudsManager;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGLApi;

/**
 * Fixed sky settings applied together to SkyX; PRESETS and PRESET_NAMES pair by index, so both
 * arrays must keep the same order and length of six.
 */
public final class AtmospherePreset
{

	private static final boolean VERBOSE = false;

	public static final AtmospherePreset[] PRESETS =
	{ 
	
			new AtmospherePreset(
					new Vec3(8.85f, 7.5f, 20.5f), // Sun position
					-0.08f, // Time multiplier
					0.0f, // Moon phase
					new AtmosphereManager.Options(
							9.77501f, // Kr
							10.2963f, //  Km
							0.01f, // g
							0.0022f, //  HR
							0.000675f, // HM
							30.0f, // Ex
							new Vec3(0.57f, 0.52f, 0.44f), // Wavelength
							-0.991f, // Inner core
							3.0f, // Depth per slice
							4), // Number of slices
                false, // Clouds enabled
			    true, // VolClouds enabled
				300.0f, // Wind speed
                MathFunc.toRadians(270.0f), // Wind direction 
				new Vec4(0.35f, 0.20f, 0.92f, 0.10f), // Light response
				new Vec4(0.4f, 0.7f, 0.0f, 0.0f), // Ambient factors
				new Vec2(0.8f, 1.0f)), // Weather
				
			new AtmospherePreset(
					new Vec3(17.16f, 7.5f, 20.5f), // Sun position
					0.0f, // Time multiplier
					0.00f, // Moon phase
					new AtmosphereManager.Options(
							9.77501f, // Kr
							10.2963f, //  Km
							0.01f, // g
							0.0017f, //  HR
							0.000675f, // HM
							30.0f, // Ex
							new Vec3(0.57f, 0.54f, 0.44f), // Wavelength
							-0.991f, // Inner core
							2.5f, // Depth per slice
							4), // Number of slices
					false),
					
			new AtmospherePreset(
					new Vec3(12.23f, 7.5f, 20.5f), // Sun position
					0.0f, // Time multiplier
					0.0f, // Moon phase
					new AtmosphereManager.Options(
							9.77501f, // Kr
							10.2963f, //  Km
							0.01f, // g
							0.00545f, //  HR
							0.000375f, // HM
							30.0f, // Ex
							new Vec3(0.55f, 0.54f, 0.52f), // Wavelength
							-0.991f, // Inner core
							1.0f, // Depth per slice
							4), // Number of slices
                false, // Clouds enabled
                true, // VolClouds enabled
                300.0f, // Wind speed
                false, // Auto Update
                MathFunc.toRadians(0.0f), // Wind direction 
				new Vec4(0.25f, 0.40f, 0.50f, 0.10f), // Light response
				new Vec4(0.45f, 0.3f, 0.6f, 0.10f), // Ambient factors
				new Vec2(1.0f, 1.0f), // Weather
				true, // Lightning
				0.5f, // Lightning apparition time
                new Vec3(1.00f, 0.976f, 0.92f), // Lightning color
                2.0f), // Lightning time multiplier

			

			new AtmospherePreset(
							new Vec3(10.23f, 7.5f, 20.5f), // Sun position
							0.0f, // Time multiplier
							0.0f, // Moon phase
							new AtmosphereManager.Options(
									9.77501f, // Kr
									10.2963f, //  Km
									0.01f, // g
									0.00545f, //  HR
									0.000375f, // HM
									30.0f, // Ex
									new Vec3(0.55f, 0.54f, 0.52f), // Wavelength
									-0.991f, // Inner core
									0.5f, // Depth per slice
									4), // Number of slices
							false, // Clouds enabled
							true, // VolClouds enabled
							300.0f, // Wind speed
		                    false, // Auto Update
							MathFunc.toRadians(0.0f), // Wind direction 
							new Vec4(0.00f, 0.02f, 0.34f, 0.24f), // Light response
							new Vec4(0.29f, 0.3f, 0.6f, 1f), // Ambient factors
							new Vec2(1.0f, 1.0f), // Weather
							true, // Lightning
							0.5f, // Lightning apparition time
		                    new Vec3(0.95f, 1.0f, 1.0f), // Lightning color
		                    2.0f), // Lightning time multiplier
					
			
					new AtmospherePreset(
							new Vec3(7.59f, 7.5f, 20.5f), // Sun position
							0.0f, // Time multiplier
							-0.80f, // Moon phase
							new AtmosphereManager.Options(
									9.77501f, // Kr
									10.2963f, //  Km
									0.01f, // g
									0.0072f, //  HR
									0.000925f, // HM
									30.0f, // Ex
									new Vec3(0.71f, 0.59f, 0.53f), // Wavelength
									-0.997f, // Inner core
									2.5f, // Depth per slice
									1), // Number of slices
							true), // Clouds enable
					
							
					
			
			new AtmospherePreset(
							new Vec3(21.50f, 7.5f, 20.5f), // Sun position
							0.03f, // Time multiplier
							-0.25f, // Moon phase
							new AtmosphereManager.Options(
									), // default options
							true) // Clouds enable

				
	   };
	
	public static final String[] PRESET_NAMES = { 			
			"Sunset", 
			"Clear",	
			"Thunderstorm (1)",						
			"Thunderstorm (2)",
			"Desert",
			"Night"
	};

	private final Vec3 sunPosition; 
	
	private final float timeMultiplier;
	
	final private float moonPhase;
	
	private final AtmosphereManager.Options atmosphere;
	
	private final boolean cloudsEnabled;
	private final boolean volCloudsEnabled;
	private final float windSpeed;
	private final boolean volAutoUpdate;
	private final float windDirection;
	private final Vec4 lightResponse;
	private final Vec4 ambientFactors;
	private final Vec2 weather;
	private final boolean lightningEnabled; 
	private final float lightningApparitionTime;
    private final Vec3 lightningColor;
    private final float lightningTimeMultiplier;
	
	/*-----------------------------------------------------------*
	 * Construction
	 *-----------------------------------------------------------*/	

	public AtmospherePreset(final Vec3 sunPosition, float timeMultiplier, float moonPhase, 
					 AtmosphereManager.Options atmosphere, 
					 boolean cloudsEnabled,
					 boolean volCloudsEnabled,
					 float windSpeed,
					 boolean autoUpdate,
					 float windDirection,
					 Vec4 lightResponse,
					 Vec4 ambientFactors,
					 Vec2 weather,
					 boolean lightningEnabled, 
					 float lightningApparitionTime,
					 final Vec3 lightningColor,
					 float lightningTimeMultiplier)
	{
		this.sunPosition = sunPosition;
		this.timeMultiplier = timeMultiplier;
		this.moonPhase = moonPhase;
		this.atmosphere = atmosphere;
		this.cloudsEnabled = cloudsEnabled;
		this.volCloudsEnabled = volCloudsEnabled;
		this.windSpeed = windSpeed;
		this.volAutoUpdate = autoUpdate;
		this.windDirection = windDirection;
		this.lightResponse = lightResponse;
		this.ambientFactors = ambientFactors;
		this.weather = weather;
		this.lightningEnabled = lightningEnabled;
		this.lightningApparitionTime = lightningApparitionTime;
		this.lightningColor = lightningColor;
		this.lightningTimeMultiplier = lightningTimeMultiplier;
	}

	/**
	 * Turns auto update and lightning off; lightning color is null, which is safe only because
	 * apply reads it when lightning is on.
	 */
	private AtmospherePreset(final Vec3 sunPosition, float timeMultiplier, float moonPhase, 
			 AtmosphereManager.Options atmosphere, 
			 boolean cloudsEnabled,
			 boolean volCloudsEnabled,
			 float windSpeed,
			 float windDirection,
			 Vec4 lightResponse,
			 Vec4 ambientFactors,
			 Vec2 weather)
    {  
		this(sunPosition, timeMultiplier, moonPhase, atmosphere, cloudsEnabled, volCloudsEnabled, windSpeed, false, windDirection, lightResponse, ambientFactors, weather, false, 1, null, 0 );
    }	
	// Without volumetric clouds
	private AtmospherePreset(final Vec3 sunPosition, float timeMultiplier, float moonPhase, AtmosphereManager.Options atmosphere, boolean cloudsEnabled)
    {  
		this(sunPosition, timeMultiplier, moonPhase, atmosphere, cloudsEnabled, false, 0, MathFunc.toRadians(0.0f), null, null, null );
    }	
	
	
	/**
	 * Applies time, moon and atmosphere first, then clouds, then vol clouds, and ends with one
	 * zero-time update so the change shows at once.
	 */
	public final void apply(final IGLApi api, final SkyX skyX, final BasicController basicController, final View view)
	{
		skyX.setTimeMultiplier(timeMultiplier);			
		
		basicController.setTime(sunPosition);		
		basicController.setMoonPhase(moonPhase);
		
		skyX.getAtmosphereManager().setOptions(atmosphere);
		
		if (cloudsEnabled)
		{
			// Adds one default layer only when none exist, so applying twice does not stack
			// layers.
			if (skyX.getCloudsManager().getCloudLayers().isEmpty())
			{
				final CloudsManager.CloudLayer.Options options = new CloudsManager.CloudLayer.Options();
				skyX.getCloudsManager().add(options);
			}
		}
		else
		{
			if (!skyX.getCloudsManager().getCloudLayers().isEmpty())
			{
				skyX.getCloudsManager().removeAll();
			}
			
		}
		
		// Vol cloud settings are applied before create, so a first creation already uses this
		// preset's wind and weather.
		final VolCloudsManager volCloudsManager =  skyX.getVolCloudsManager();
		
		if (volCloudsEnabled)
		{
			// Set wind speed			
			volCloudsManager.setWindSpeed(windSpeed);
			volCloudsManager.setAutoUpdate(volAutoUpdate);
			
			final VolClouds volClouds = volCloudsManager.getVolClouds();
			
            // Set wind direction
            volClouds.setWindDirection(windDirection);

            // Set light response
            volClouds.setLightResponse(lightResponse);
            
            // Set ambient factors
            volClouds.setAmbientFactors(ambientFactors);
            
            // Set weather factors
            volClouds.setWeather(weather.x, weather.y, false);

            if (!volCloudsManager.isCreated())
            {
            	// Created only once, with the skydome radius of the given view; later presets
            	// reuse that radius.
            	volCloudsManager.create(skyX.getSkydomeRadius(view));
            }
			
			final LightningManager lightningManager = volClouds.getLightningManager();
			// Set even when off, so a previous preset's lightning stops; color and timing are left
			// as they were.
			lightningManager.setEnabled(lightningEnabled);
			if (lightningEnabled)
			{
               lightningManager.setAverageLightningApparitionTime(lightningApparitionTime);
               lightningManager.setLightningColor(lightningColor);
               lightningManager.setLightningTimeMultiplier(lightningTimeMultiplier);                
			}
			
		}
		else
		{
			// Called on every apply with vol clouds off, whether or not they were created.
			volCloudsManager.destroy(api);		
		}
		
        skyX.update(api, 0);
	}	

}
