package app;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.texture.TextureIO;

/**
 * Resolves missing textures by looking for textures with the same name
 * and different extension.
 * If multiple textures with different extensions have the same base-name
 * this will choose the first one found in the order of extension-list.
 */
public final class TextureFileResolver implements IStreamCallback {
	private final Logger l;
	
	/**
	 * Constructor.
	 */
	public TextureFileResolver() {
		l = null;
	}

	/**
	 * Constructor.
	 * @param l The logger.
	 */
	public TextureFileResolver(Logger l) {
		this.l = l;
	}

	@Override
	public Stream open(StreamOpenState state, Stream s) {
		switch(state) {
			case Opening: {
				if(l!=null) {
					l.log(Logger.LogMessage.FileOpening, s.getName());
				}
				break;
			}

			case OpenFailed: {
				if(l!=null) {
					l.log(Logger.LogMessage.FileError, s.getPath());
				}
				break;
			}
				
			case NotFound: {
				String filename = s.getPath();
				if(filename==null) {
					return s;
				}
				
				// Without a dot, or with the dot at index 0 (a name like ".png"), there is no base
				// name to try other extensions on.
				int pos = filename.lastIndexOf(".");
				if(pos<=0) {
					return s;
				}
				
				// The dot is kept, so each extension from the list is added directly to the base
				// name.
				String filebase = filename.substring(0, pos+1);
	
				String[] exts = TextureIO.get().getExtensions(true);
				for(String ext : exts) {
					// The extension that was just reported missing is skipped.
					if(ext.equalsIgnoreCase(s.getExtension())) {
						continue;
					}
					
					String newPath = filebase + ext;
					
					Stream news = new Stream(newPath);
					if(news.exists()) {
						return news;
					}
				}
			}
		}

		return s;
	}

	@Override
	public void close(StreamCloseState state, Stream stream) {
		if(l!=null) {
			l.log(Logger.LogMessage.FileClose, stream.getName());
		}
	}
}
