package app;

import java.util.regex.Pattern;

/**
 * Compiles a file name glob of the file browser: '*' matches any run of characters and '?' one
 * character; everything else is literal. A plain name with no extension (the texture import browses
 * from the missing file's name without it) matches that name with any extension.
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
                    // Literal runs are quoted, so characters such as '.' or '(' match only
                    // themselves.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
        // A plain name like "brick" also matches "brick.png". "brick.png" and "b*" match only as
        // written.
        if (glob.indexOf('.') < 0 && glob.indexOf('*') < 0 && glob.indexOf('?') < 0) regex.append("(\\..*)?");
        return Pattern.compile(regex.toString());
    }
}
