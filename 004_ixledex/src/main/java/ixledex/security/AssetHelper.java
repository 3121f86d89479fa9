/*
 * Loads scene assets through an AssetManager: texture name/value entries from a texture library
 * description, a model together with optional extra animation streams, and a model instance placed
 * with a position, a rotation quaternion and a scale. The AsyncModel that loadModel returns is the
 * input that createInstance instantiates before it applies the built Transform.
 */
package ixledex.security;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.XmlEntry;

import java.util.Iterator;

public class AssetHelper
{
	private static void loadTextures(final AssetManager assets, final String  stream)
	{
		final TextureLibrary library = assets.textures.getTextureLibrary();
		try
		{
			// Each entry from the read library is added by name and value. Any failure, including
			// an unreadable stream, is only logged, and entries added before the failure stay in
			// the library.
			for(final Iterator<?> it = TextureLibraryIO.read(new Stream(stream)).getEntries().iterator(); it.hasNext();)
			{
				final XmlEntry entry = (XmlEntry) it.next();
				library.add(entry.name, entry.value);
			}
		}
		catch(final Throwable e)
		{
			Log.printStack(e);
		}
	}
	
	
	private static AsyncModel loadModel(final AssetManager assets, final String model, final String[] animations)
	{
		final ModelReaderSettings params = new ModelReaderSettings();
		params.stream = new Stream(model);
		// A null animations array counts as zero, so animationAdditional keeps its default.
		final int limit = animations != null ? animations.length : 0;
		if(limit > 0)
		{
			final Stream[] additionals = new Stream[limit];
			for(int i = 0; i < limit; i++)
			{
				additionals[i] = new Stream(animations[i]);
			}
		    params.animationAdditional = additionals;
		}

		final AsyncModel amdl = assets.models.use(assets, params);
		amdl.release();
		
		return amdl;
	}
	
	
	private static ModelInstance createInstance(final String name, final AsyncModel amdl, final float px, final float py, final float pz, final float rx, final float ry, final float rz, final float rw, final float sx, final float sy, final float sz)
	{
		final Transform t = new Transform();
		t.setPosition(new Vec3(px, py, pz));
		t.setScale(new Vec3(sx, sy, sz));
		// The quaternion takes its components in x, y, z, w order.
		t.setRotation(new Quat(rx, ry, rz, rw));

		final ModelInstance instance = new ModelInstance(name);
		instance.instanciate(amdl);
		instance.setTransform(t);
		
		return instance;
	}
}
