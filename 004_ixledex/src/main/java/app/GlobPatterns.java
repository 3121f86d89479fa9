package app;

import java.util.regex.Pattern;

/**
 * Compiles a file name glob of the file browser: '*' matches any run of characters and '?' one
 * character; everything else is literal.
 */
public final class GlobPatterns {

    private GlobPatterns() {
    }

    public static Pattern compile(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
        return Pattern.compile(regex.toString());
    }
}
