/*
 * Stream callback that, for a missing file, tries the same name with other texture extensions,
 * and, when constructed with a Logger, logs opening, failed opens and closes; without one it does
 * only the extension fallback.
 */
package app;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.texture.TextureIO;

public final class StreamEventLogger implements IStreamCallback {

    private final Logger listener;


    public StreamEventLogger(Logger listener) {
        this.listener = listener;
    }


    public StreamEventLogger() {
        this.listener = null;
    }

    @Override
    public Stream open(StreamOpenState state, Stream stream) {
        switch (state) {
            case NotFound -> {
                String path = stream.getPath();
                if (path == null) {
                    return stream;
                }
                // index <= 0 covers paths without a dot or starting with one, which are returned
                // unchanged. Example: "img/a.png" keeps "img/a." and tries each other known
                // texture extension, returning the first file that exists, else the original
                // stream.
                int index = path.lastIndexOf(".");
                if (index <= 0) {
                    return stream;
                }
                String tmp = path.substring(0, index + 1);
                for (String ext : TextureIO.get().getExtensions(true)) {
                    // The stream's own extension is skipped, compared ignoring case.
                    if (!ext.equalsIgnoreCase(stream.getExtension())) {
                        String testPath = tmp + ext;
                        Stream s = new Stream(testPath);
                        if (s.exists()) {
                            return s;
                        }
                    }
                }
                return stream;
            }
            case Opening -> {
                if (listener != null) {
                    listener.log(Logger.LogMessage.FileOpening, stream.getName());
                }
                return stream;
            }
            case OpenFailed -> {
                if (listener != null) {
                    listener.log(Logger.LogMessage.FileError, stream.getPath());
                }
                return stream;
            }
            default -> {
                return stream;
            }
        }
    }

    @Override
    public void close(StreamCloseState state, Stream stream) {
        if (listener != null) {
            listener.log(Logger.LogMessage.FileClose, stream.getName());
        }
    }
}
