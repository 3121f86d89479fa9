/*
 * Reads a version string once from a classpath resource, caches it, and takes the build date from
 * its trailing eight digits; on any failure the version becomes "dev" with no build date.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionInfo {

    private static final String DEV_VERSION = "dev";
    /**
     * The whole text must match three dot-separated numbers, a dash, then four, two and two digits
     * for year, month and day; a trailing newline or space makes it fail.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+[.][0-9]+[.][0-9]+)[-]" +
            "([0-9]{4})([0-9]{2})([0-9]{2})");
    private final String resourcePath;
    private String version;
    private LocalDate buildDate;

    @Override
    public final String toString() {
        return loadVersion();
    }

    private boolean isDevBuild() {
        return DEV_VERSION.equals(loadVersion());
    }

    private String loadVersion() {
        if (version == null) {
            try (InputStream inputStream = getClass().getResourceAsStream(resourcePath)) {
                version = new String(Stream.readFully(inputStream));
                Matcher matcher = VERSION_PATTERN.matcher(version);
                Check.checkState(matcher.matches());

                buildDate = LocalDate.of(
                        ParserUtils.parseInt(matcher.group(2)),
                        ParserUtils.parseInt(matcher.group(3)),
                        ParserUtils.parseInt(matcher.group(4)));
            } catch (Throwable ignore) {
                // Any failure, including a missing resource, a mismatch or an invalid date, caches
                // "dev" and leaves buildDate null.
                version = DEV_VERSION;
            }
        }
        return version;
    }

    private LocalDate getBuildDate() {
        loadVersion();
        return buildDate;
    }

    private VersionInfo(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}
