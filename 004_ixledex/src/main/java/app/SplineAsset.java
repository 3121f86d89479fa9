/*
 * Saves and loads a Spline under an asset name as a JSON or XML tag document in the repository
 * directory, with the format chosen by useJson. save writes a root splineAsset tag with the name
 * and lets SplineRW write the spline inside it. On load, SplineParser handles only the root tag:
 * when it opens, a new SplineRW is installed as the sub-tag parser to read the nested spline, and
 * when it closes the spline is taken from that same SplineRW and paired with the name.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.serialize.SplineRW;
import com.ixledex.spline.Spline;
import ixledex.tool.io.FileUtils;
import app.AssetRepo.AttrName;

import java.io.IOException;
import java.io.OutputStream;

public final class SplineAsset 
{
	private static String splineJsonName = "splineasset.json";
	private static String splineXmlName = "splineasset.xml";
	
	public final Spline spline;
	public final String assetName;

	public SplineAsset(String assetName, Spline spline) 
	{
		this.assetName = assetName;
		this.spline = spline;
	}

	/**
	 * Resolves the file as the name, a dot and the format suffix, e.g. "road" gives
	 * "road.splineasset.xml" when useJson is false; save, load and delete all share it.
	 */
	private static Stream streamFor (final AssetRepository exportSettings, final String name) 
	{
		return new Stream (exportSettings.getDirectory ().getPath (), (name + "." 
			+ (exportSettings.useJson () ? splineJsonName : splineXmlName)));
	}
	
	public static void delete (final AssetRepository exportSettings, final String name) 
	{
		FileUtils.deleteStream (streamFor (exportSettings, name));
	}

	public final void save (final AssetRepository exportSettings) throws IOException
	{
		try (OutputStream outputStream = streamFor (exportSettings, assetName).openOut ()) 
		{
			ITagWriter tagWriter = exportSettings.useJson () ? new JsonWriter (outputStream) : new XmlWriter (outputStream);
			tagWriter.writeTag (SplineTag.splineAsset);
			tagWriter.writeTagAttribute (AttrName.name, assetName);
			// SplineRW writes the spline's own tags nested inside the still-open root tag, before
			// endTag closes it.
			SplineRW.writeSpline (tagWriter, spline);
			tagWriter.endTag ();
			tagWriter.close ();
		}
	}

	public static SplineAsset load (final AssetRepository exportSettings, final String assetName) throws IOException 
	{
		return parse (streamFor (exportSettings, assetName), exportSettings.useJson ());
	}

	/**
	 * The finally block closes the stream even when parsing throws; the result stays null if the
	 * root tag never closed.
	 */
	private static SplineAsset parse (final Stream stream, final boolean isJson) throws IOException 
	{
		SplineParser parser = new SplineParser ();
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

	private static final class SplineParser implements ITagParser<SplineTag, AttrName> 
	{
		private SplineAsset asset;
		@Override
		public final SplineTag getTag (final String tagName) 
		{
			return SplineTag.ofName (tagName);
		}

		@Override
		public final void	parseTag (final SplineTag tag, final TagAttributes<SplineTag, AttrName> attributes) 
		{
			switch (tag) 
			{
			case splineAsset:
				asset = null;
				SplineRW rw = new SplineRW ();
				// The raw cast lets the SplineRW be registered as the reader for the tags nested
				// under the root.
				attributes.setSubTagParser ((ITagParser) rw);
				break;
			default:
				break;
			}
		}
		@Override
		public final void	parseTagEnd (final SplineTag tag, final TagAttributes<SplineTag, AttrName> attributes) 
		{
			switch (tag) 
			{
			case splineAsset:
				String assetName = attributes.getAttribValueAsString (AttrName.name);
				// Fetches the same SplineRW installed when the tag opened and takes the spline it
				// assembled.
				SplineRW rw = (SplineRW) attributes.getSubTagParser ();
				Spline spline = rw.get ();
				asset = new SplineAsset (assetName, spline);
				break;
			default:
				break;
			}
		}

		@Override
		public final void parseTagContains (final SplineTag tag, final TagContains contains) 
		{
			// no-op
		}

		final SplineAsset getResult () 
		{
			return asset;
		}

		@SuppressWarnings ("unchecked")
		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses () 
		{
			return new Class[] {AttrName.class};
		}

		@Override
		public final void parseEnd () 
		{ 
			// no-op 
		}
	}
	
	private enum SplineTag 
	{
		splineAsset;
		/**
		 * Exact enum name lookup; an unknown name makes valueOf throw, which becomes null.
		 */
		static SplineTag ofName (final String tagName) 
		{
			try 
			{
				return SplineTag.valueOf (tagName);
			} 
			catch (Throwable e) 
			{
				return null;
			}
		}
	}
}
