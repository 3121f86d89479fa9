/*
 * Saves and loads one retarget setup, a RetargetInfo under an asset name, as a JSON or XML tag
 * document in the repository directory, with the format chosen by useJson. save writes a root
 * retargetInfoAsset tag carrying the name, then one tag per model-to-motion pair, one per kept
 * kind pose, and one reorientLastJoint flag. load runs the same file through RetargetParser, which
 * fills a fresh RetargetInfo as child tags arrive and wraps it with the name when the root tag
 * closes.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import ixledex.tool.io.FileUtils;
import app.AssetRepo.AttrName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public final class RetargetAsset 
{
	/**
	 * Suffixes follow the repository's useJson setting, so a file saved in one format is not found
	 * by load or delete after that setting changes.
	 */
	private static String retargetJsonName = "retargetasset.json";
	private static String retargetXmlName = "retargetasset.xml";
	
	public final RetargetInfo retargetInfo;
	public final String assetName;
	
	public RetargetAsset (final String assetName, final RetargetInfo retargetInfo) 
	{
		this.assetName = assetName;
		this.retargetInfo = retargetInfo;
	}

	/**
	 * Builds the file location as directory path plus name, a dot and the suffix, e.g. "walk" with
	 * JSON on gives "walk.retargetasset.json"; save, load and delete all resolve the file here, so
	 * they stay in step.
	 */
	private static Stream streamFor (final AssetRepository exportSettings, final String name) 
	{
		return new Stream (exportSettings.getDirectory ().getPath (), (name + "." 
			+ (exportSettings.useJson () ? retargetJsonName : retargetXmlName)));
	}
	
	public static void delete (final AssetRepository exportSettings, final String name) 
	{
		FileUtils.deleteStream (streamFor (exportSettings, name));
	}
	
	public final void save (final AssetRepository exportSettings) throws IOException
	{
		// The try-with-resources block closes the output stream even when a write throws.
		try (OutputStream outputStream = streamFor (exportSettings, assetName).openOut ()) 
		{
			ITagWriter tagWriter = exportSettings.useJson () ? new JsonWriter (outputStream) : new XmlWriter (outputStream);
			tagWriter.writeTag (RetargetTag.retargetInfoAsset);
				tagWriter.writeTagAttribute (AttrName.name, assetName);
				writeBody (tagWriter);
			tagWriter.endTag ();
			tagWriter.close ();
		}
	}

	private void writeBody (final ITagWriter tagWriter) throws IOException 
	{
		// An empty map or pose list yields no tags of that kind, while the reorientLastJoint tag
		// is always written last.
		for (Map.Entry<String, String> m2m : retargetInfo.getModelToMotion ().entrySet ()) 
		{
			tagWriter.writeTag (RetargetTag.modelToMotion);
				tagWriter.writeTagAttribute (AttrName.model, m2m.getKey ());
				tagWriter.writeTagAttribute (AttrName.motion, m2m.getValue ());
			tagWriter.endTag ();
		}

		for (String kindPose : retargetInfo.getKeepKindPoses ()) 
		{
			tagWriter.writeTag (RetargetTag.keepKindPose);
				tagWriter.writeTagAttribute (AttrName.value, kindPose);
			tagWriter.endTag ();
		}

		tagWriter.writeTag (RetargetTag.reorientLastJoint);
			tagWriter.writeTagAttribute (AttrName.value, TagUtil.writeBool (retargetInfo.isReorientLastJoint ()));
		tagWriter.endTag ();
	}

	public static RetargetAsset load (final AssetRepository exportSettings, final String assetName) throws IOException 
	{
		return parse (streamFor (exportSettings, assetName), exportSettings.useJson ());
	}

	/**
	 * The finally block closes the stream whether parsing finishes or throws; the returned result
	 * stays null unless the root tag was closed.
	 */
	private static RetargetAsset parse (final Stream stream, final boolean isJson) throws IOException 
	{
		RetargetParser parser = new RetargetParser ();
		try 
		{
			if (isJson) 
			{
				JsonTagParser.parse (parser, stream.open ());
			} 
			else 
			{
				XmlTagParser.parse (parser, stream.open ());
			}
		} finally 
		{
			stream.close ();
		}
		return parser.getResult ();
	}

	private static final class RetargetParser implements ITagParser<RetargetTag, AttrName> 
	{
		private RetargetAsset asset;
		private RetargetInfo info;

		@Override
		public final RetargetTag getTag (final String tagName) 
		{
			return RetargetTag.ofName (tagName);
		}

		@Override
		public final void	parseTag (final RetargetTag tag, final TagAttributes<RetargetTag, AttrName> attributes) 
		{
			switch (tag) 
			{
			// The root tag creates info and drops any earlier result, so child tags rely on it
			// having opened first.
			case retargetInfoAsset:
				asset = null;
				info = new RetargetInfo ();
				break;
			case modelToMotion:
				String model = attributes.getAttribValueAsString (AttrName.model);
				String motion = attributes.getAttribValueAsString (AttrName.motion);
				// A repeated model key overwrites the earlier motion, since Map.put keeps the last
				// value.
				info.getModelToMotion ().put (model, motion);
				break;
			case keepKindPose:
				String kindPose = attributes.getAttribValueAsString (AttrName.value);
				info.getKeepKindPoses ().add (kindPose);
				break;
			case reorientLastJoint:
				// Reads back the text that save produced with TagUtil.writeBool.
				boolean reorientLastJoint = ParserUtils.parseBool (attributes.getAttribValueAsString (AttrName.value));
				info.setReorientLastJoint (reorientLastJoint);
				break;
			default:
				break;
			}
		}

		@Override
		public final void	parseTagEnd (final RetargetTag tag, final TagAttributes<RetargetTag, AttrName> attributes) 
		{
			switch (tag) 
			{
			case retargetInfoAsset:
				// The name is read when the root tag closes and paired with the info its children
				// filled; this is the only place the result is set.
				String assetName = attributes.getAttribValueAsString (AttrName.name);
				asset = new RetargetAsset (assetName, info);
				break;
			default:
				break;
			}
		}

		@Override
		public final void parseTagContains (final RetargetTag tag, final TagContains contains) 
		{
			// no-op
		}

		final RetargetAsset getResult () 
		{
			return asset;
		}

		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses () 
		{
			return new Class[] {AttrName.class};
		}

		@Override
		public final void	parseEnd () 
		{ 
			// no-op 
		}
	}

	private enum RetargetTag 
	{
		retargetInfoAsset, modelToMotion, keepKindPose, reorientLastJoint;
		/**
		 * Looks up the constant by exact enum name; valueOf throws on an unknown or null name, and
		 * that becomes a null return.
		 */
		static RetargetTag ofName (final String tagName) 
		{
			try 
			{
				return RetargetTag.valueOf (tagName);
			} 
			catch (Throwable e) 
			{
				return null;
			}
		}
	}
}
