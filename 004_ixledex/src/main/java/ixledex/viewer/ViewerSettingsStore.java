/*
 * Reads and writes the viewer's settings object as a tree of tags in XML or JSON. Loading feeds
 * tags to an inner parser, which copies each value onto the shared settings object as it arrives.
 * Lights are gathered into a temporary set that is handed to the settings only when parsing ends.
 * Saving writes the same tags in a fixed nesting under a root tag, and the writer is chosen from
 * the file name. Both directions work on the one settings object given to the constructor, so a
 * load overwrites values it already holds.
 */
package ixledex.viewer;

import app.TagAttribute;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Color3;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Store & retrieve {@link ModelViewer} settings.
 * The file is stored as xml or json file "modelviewer.xml"/"modelviewer.json".
 */
public final class ViewerSettingsStore {

	/**
	 * Tag names double as enum constant names, so a tag in the file must match a constant exactly,
	 * including case, such as "modelviewer_settings".
	 */
	protected enum SettingsTag {
		modelviewer_settings,

		guiGL, modelImport, openFolder, openFilter,

		gl, renderSkeleton, renderJointAxis, renderJointName, renderJointBv, frustumCulling, renderOptions, renderMode, bvOptions,
		zUp, drawGridAndAxis, drawBV,

		texture,

		camera, perspective,

		lights, ambientGlobal, renderLights, renderLightSize, relToModel,
		light, enabled, ambient, diffuse, specular, position, attenuation, spotCutOff, spotExponent, spotDirection;

		/**
		 * Maps a tag name to its constant. Enum.valueOf throws for a name with no matching
		 * constant or for null, and the catch turns that into a null result.
		 */
		static SettingsTag fromName(String s){
			try {
				return SettingsTag.valueOf(s);
			} catch (Throwable t){
				return null;
			}
		}
	}

	/**
	 * These names select the format: load checks only the JSON name as a path suffix, while save
	 * compares the name it is given exactly.
	 */
	private static String xmlFileName = "modelviewer.xml";
	private static final String jsonFileName = "modelviewer.json";

	/**
	 * An inner, non-static class, so it can write straight into the enclosing store's settings. A
	 * new one is made for each load, so the lights set and currentLight start empty every time.
	 */
	private final class SettingsParser
		implements ITagParser<SettingsTag,TagAttribute> {

		/**
		 * The lights read from the file reach the settings only through parseEnd, not tag by tag.
		 */
		private final Lights<Light> lights = new Lights<>();
		/**
		 * Holds the light whose child tags are being read. It is set when a light tag opens and
		 * cleared when that tag closes.
		 */
		private Light currentLight;

		@Override
		public final SettingsTag getTag(final String tagName) {
			return SettingsTag.fromName(tagName);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
			// Reports TagAttribute as the one attribute enum this parser uses.
			return new Class[] { TagAttribute.class };
		}

		@Override
		public final void parseTag(final SettingsTag tag,final TagAttributes<SettingsTag,TagAttribute> attribs) {
			// Each value tag carries its data in the value attribute, converted with the matching
			// bool, int, float, color or vector parser. Tags with no case here, such as the
			// grouping tags gl, camera or lights, fall to default and are skipped. Several tags
			// are stored through setters of other names; for example, renderSkeleton goes to
			// setWireframe and zUp to setSymmetric. writeSettings reads them back through the
			// matching getters.
			switch (tag) {

			case modelviewer_settings:
			break;

			case openFolder:
				options.setTitle(attribs.getAttribValueAsString(TagAttribute.value));
				break;

			case openFilter:
				options.setFilter(attribs.getAttribValueAsString(TagAttribute.value));
				break;

			case renderSkeleton:
				options.setWireframe(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderJointAxis:
				options.setNormalsVisible(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderJointName:
				options.setGridVisible(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderJointBv:
				options.setSkeletonVisible(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case frustumCulling:
				options.setBoundsVisible(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderMode:
				options.getRenderOptions().setRenderMode(ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case bvOptions:
				options.getRenderOptions().setBoundingVolumeOptions(ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case zUp:
				options.setSymmetric(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case drawGridAndAxis:
				options.setSmoothShading(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case drawBV:
				options.getRenderOptions().setDrawBoundingVolume(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case texture:
				// Hands the children of the texture tag to a TextureParamRW sub-parser. Its result
				// is collected in parseTagEnd when the texture tag closes.
				attribs.setSubTagParser(new TextureParamRW());
				break;

			case ambientGlobal:
				// The ambient color goes into the temporary lights set, not straight into the
				// settings.
				lights.setAmbientGlobal(TagUtil.parseColor3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderLights:
				options.setShadowsEnabled(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case renderLightSize:
				options.setScale(ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case relToModel:
				options.setSnapToGrid(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case perspective:
				// The perspective value is stored through setHidden and saved from isHidden.
				final boolean b = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value));
				options.setHidden(b);
				break;

			case light:
				// A new Light is made and added for each light tag, and the child tags that follow
				// fill it in.
				currentLight = new Light();
				lights.addLight(currentLight);
				break;

			case enabled:
				// This and the following light properties rely on an enclosing light tag having
				// set currentLight.
				currentLight.setEnabled(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case ambient:
				currentLight.setAmbient(TagUtil.parseColor3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case diffuse:
				currentLight.setDiffuse(TagUtil.parseColor3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case specular:
				currentLight.setSpecular(TagUtil.parseColor3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case position:
				// Read as a four-component vector, matching the writeVec4 used when saving.
				currentLight.setPositionOrDirection(TagUtil.parseVec4(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case attenuation:
				// The parsed value is copied into the light's existing attenuation object instead
				// of replacing that object.
				currentLight.getAttenuation().set(TagUtil.parseVec3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case spotCutOff:
				currentLight.setSpotCutoff(ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case spotExponent:
				currentLight.setSpotExponent(ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			case spotDirection:
				currentLight.setSpotDirection(TagUtil.parseVec3(attribs.getAttribValueAsString(TagAttribute.value)));
				break;

			default: // ignore
			}
		}

		private void reset() {
		}

		@Override
		public final void parseTagEnd(final SettingsTag tag,final TagAttributes<SettingsTag,TagAttribute> attribs) {
			switch (tag) {

			case texture:
				// The cast relies on parseTag having installed a TextureParamRW when this same
				// texture tag opened.
				final TextureParamRW tg = (TextureParamRW)attribs.getSubTagParser();
				final TextureParam tp = tg.get();
				// The result is copied into the settings' existing texture parameter object
				// through set.
				options.getTextureParam().set(tp);
				break;

			case light:
				// Cleared when the light tag closes, which ends that light's scope.
				currentLight = null;
				break;

			default: // ignore
			}
		}

		@Override
		public final void parseTagContains(SettingsTag tag, TagContains contains) {
		}

		@Override
		public final void parseEnd() {
			// Installs the gathered lights and global ambient color in one call once all tags are
			// read. A file with no light tags still calls set, with the empty collection.
			options.getLights().set(lights);
		}
	}

	private final ViewerSettings options;

	/**
	 * Synchronized, so two loads on the same store do not interleave their writes to the settings.
	 * The stream is closed in the finally block whether parsing succeeds or throws.
	 */
	public final synchronized void load(Stream data) throws IOException {
		final ITagParser<SettingsTag,TagAttribute> parser = new SettingsParser();

		try {
			// A case-insensitive suffix check: a path such as "conf/ModelViewer.JSON" is parsed as
			// JSON, and any other path, whatever its extension, is parsed as XML.
			if (data.getPath().toLowerCase().endsWith(jsonFileName))
				JsonTagParser.parse(parser, data.open());
			else
				XmlTagParser.parse(parser, data.open());
		} finally {
			data.close();
		}
	}

	/**
	 * Write settings of the model viewer.
	 * 
	 * @throws IOException
	 */
	public final void save(OutputStream out, String fileName) throws IOException {

		// The format comes from an exact, case-sensitive match on the given name.
		// "modelviewer.xml" gives XML and "modelviewer.json" gives JSON. Anything else, such as
		// "ModelViewer.xml" or a full path, throws IllegalArgumentException before anything is
		// written.
		ITagWriter writer;

		if ("modelviewer.xml".equals(fileName))
			writer = new XmlWriter(out);
		else if (jsonFileName.equals(fileName))
			writer = new JsonWriter(out);
		else
			throw new IllegalArgumentException("Bad format: " + fileName);

		try {
			// The root tag wraps all settings. The finally block closes the writer even when
			// writing throws.
			writer.writeTag(SettingsTag.modelviewer_settings);

			writeSettings(writer);

			writer.endTag();

		} finally {
			writer.close();
		}
	}

	/**
	 * Writes tags in the nesting the parser reads. openFolder and openFilter sit inside
	 * modelImport, which sits inside guiGL. The flag tags sit inside gl, with renderMode,
	 * bvOptions, zUp, drawGridAndAxis and drawBV inside renderOptions. Then come texture, camera
	 * and lights. Each value tag holds a single value attribute and is closed right after, so
	 * every writeTag has a matching endTag.
	 */
	private void writeSettings(ITagWriter writer) throws IOException {

		writer.writeTag(SettingsTag.guiGL);

		writer.writeTag(SettingsTag.modelImport);

		writer.writeTag(SettingsTag.openFolder);
		writer.writeTagAttribute(TagAttribute.value, options.getTitle());
		writer.endTag();

		writer.writeTag(SettingsTag.openFilter);
		writer.writeTagAttribute(TagAttribute.value, options.getFilter());
		writer.endTag();

		writer.endTag(); // modelImport

		writer.endTag(); // guiGL

		writer.writeTag(SettingsTag.gl);

		writer.writeTag(SettingsTag.renderSkeleton);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isWireframe()));
		writer.endTag();

		writer.writeTag(SettingsTag.renderJointAxis);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isNormalsVisible()));
		writer.endTag();

		writer.writeTag(SettingsTag.renderJointName);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isGridVisible()));
		writer.endTag();

		writer.writeTag(SettingsTag.renderJointBv);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isSkeletonVisible()));
		writer.endTag();

		writer.writeTag(SettingsTag.frustumCulling);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isBoundsVisible()));
		writer.endTag();

		writer.writeTag(SettingsTag.renderOptions);

		writer.writeTag(SettingsTag.renderMode);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(options.getRenderOptions().getRenderMode()));
		writer.endTag();

		writer.writeTag(SettingsTag.bvOptions);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(options.getRenderOptions().getBoundingVolumeOptions()));
		writer.endTag();

		writer.writeTag(SettingsTag.zUp);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isSymmetric()));
		writer.endTag();

		writer.writeTag(SettingsTag.drawGridAndAxis);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isSmoothShading()));
		writer.endTag();

		writer.writeTag(SettingsTag.drawBV);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.getRenderOptions().isDrawBoundingVolume()));
		writer.endTag();

		writer.endTag(); // renderOptions
		writer.endTag(); // gl

		writer.writeTag(SettingsTag.texture);
		// TextureParamRW writes the texture parameters inside the texture tag, where the
		// sub-parser set up in parseTag reads them back.
		TextureParamRW.writeTextureParam(writer, options.getTextureParam(), false, true);
		writer.endTag();

		writer.writeTag(SettingsTag.camera);

		writer.writeTag(SettingsTag.perspective);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isHidden()));
		writer.endTag();

		writer.endTag(); // camera

		writer.writeTag(SettingsTag.lights);

		writer.writeTag(SettingsTag.ambientGlobal);
		// A new Color3 is passed in to receive the global ambient color.
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeColor3(options.getLights().getAmbientGlobal(new Color3())));
		writer.endTag();

		writer.writeTag(SettingsTag.renderLights);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isShadowsEnabled()));
		writer.endTag();

		writer.writeTag(SettingsTag.renderLightSize);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeFloat(options.getScale()));
		writer.endTag();

		writer.writeTag(SettingsTag.relToModel);
		writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(options.isSnapToGrid()));
		writer.endTag();

		// Light tags follow the four global light tags inside lights, one per light in index
		// order. getNumLights is read again on each pass.
		for (int i = 0; i < options.getLights().getNumLights(); i++) {

			final Light light = options.getLights().getLight(i);

			writer.writeTag(SettingsTag.light);

			writer.writeTag(SettingsTag.enabled);
			writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(light.isEnabled()));
			writer.endTag();

			writer.writeTag(SettingsTag.ambient);
			writer.writeTagAttribute(TagAttribute.value, TagUtil.writeColor3(light.getAmbient()));
			writer.endTag();

			writer.writeTag(SettingsTag.diffuse);
			writer.writeTagAttribute(TagAttribute.value, TagUtil.writeColor3(light.getDiffuse()));
			writer.endTag();

			writer.writeTag(SettingsTag.specular);
			writer.writeTagAttribute(TagAttribute.value, TagUtil.writeColor3(light.getSpecular()));
			writer.endTag();

			writer.writeTag(SettingsTag.position);
			writer.writeTagAttribute(TagAttribute.value, TagUtil.writeVec4(light.getPositionOrDirection()));
			writer.endTag();

			// Attenuation is written only for positional lights, and the three spot values only
			// for spot lights. A light that is neither saves just enabled, its colors and
			// position. On load, the tags that were not written leave those fields at the values a
			// new Light starts with.
			final LightType lightType = light.getLightType();

			if (lightType.isPositional()) {
				writer.writeTag(SettingsTag.attenuation);
				writer.writeTagAttribute(TagAttribute.value, TagUtil.writeVec3(light.getAttenuation()));
				writer.endTag();
			}

			if (lightType.isSpot()) {
				writer.writeTag(SettingsTag.spotCutOff);
				writer.writeTagAttribute(TagAttribute.value, TagUtil.writeFloat(light.getSpotCutoff()));
				writer.endTag();

				writer.writeTag(SettingsTag.spotExponent);
				writer.writeTagAttribute(TagAttribute.value, TagUtil.writeFloat(light.getSpotExponent()));
				writer.endTag();

				writer.writeTag(SettingsTag.spotDirection);
				writer.writeTagAttribute(TagAttribute.value, TagUtil.writeVec3(light.getSpotDirection()));
				writer.endTag();
			}

			writer.endTag();
		}
		writer.endTag(); // lights
	}

	/**
	 * The store keeps the given settings object and reads and writes that same object in place.
	 */
	public ViewerSettingsStore(final ViewerSettings options) {
		this.options = options;
	}

}
