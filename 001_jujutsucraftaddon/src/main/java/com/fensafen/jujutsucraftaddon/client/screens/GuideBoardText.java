package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mini markdown of the guide cards: inline **bold** and `code`,
 * lines starting with "* " become bullets, lines starting with up to
 * three digits and a dot become numbered lines, everything else is
 * plain text. Runs of blank lines collapse into a single gap.
 */
public final class GuideBoardText {
    private GuideBoardText() {}

    /** How one line is rendered. */
    public enum Kind { TEXT, BULLET, NUMBER, GAP }

    /** A styled piece of a line — bold for **…**, code for `…`. */
    public record Span(String text, boolean bold, boolean code) {}

    /** One rendered line: the block's marker ("12." for numbered lines, "" otherwise) and its styled pieces. */
    public record Block(Kind kind, String marker, List<Span> spans) {}

    private static final Block GAP = new Block(Kind.GAP, "", List.of());
    /**
     * One to three digits, a dot, then at least one whitespace. "1234. x", "1.5" and "2.x" stay
     * plain text.
     */
    private static final Pattern NUMBER = Pattern.compile("^(\\d{1,3})\\.\\s+(.*)$");

    /** Split a card description into styled line blocks, in order. */
    public static List<Block> parse(String markdown) {
        List<Block> out = new ArrayList<>();
        // Strips \r so CRLF text splits the same; limit -1 keeps trailing blanks, which the gap
        // rules then trim.
        for (String raw : markdown.replace("\r", "").split("\n", -1)) {
            String line = raw.strip();
            if (line.isEmpty()) {
                // Blank lines separate paragraphs; collapse runs, trim the edges.
                if (!out.isEmpty() && out.get(out.size() - 1).kind() != Kind.GAP) {
                    out.add(GAP);
                }
                continue;
            }
            Matcher number = NUMBER.matcher(line);
            // Checked before the number pattern; "*text" without a space is plain text.
            if (line.startsWith("* ")) {
                out.add(new Block(Kind.BULLET, "", spans(line.substring(2).strip())));
            } else if (number.matches()) {
                out.add(new Block(Kind.NUMBER, number.group(1) + ".", spans(number.group(2))));
            } else {
                out.add(new Block(Kind.TEXT, "", spans(line)));
            }
        }
        // Drops a gap left by trailing blank lines.
        if (!out.isEmpty() && out.get(out.size() - 1).kind() == Kind.GAP) {
            out.remove(out.size() - 1);
        }
        return List.copyOf(out);
    }

    /** Inline pass: ** toggles bold, ` toggles code; an unmatched marker stays literal text. */
    static List<Span> spans(String s) {
        List<Span> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        boolean bold = false;
        boolean code = false;
        int i = 0;
        while (i < s.length()) {
            // "**" only opens bold when another "**" follows later, and is literal inside code.
            // Example: "a **b** c" gives "a ", bold "b", " c".
            if (!code && s.startsWith("**", i) && (bold || s.indexOf("**", i + 2) >= 0)) {
                flush(out, buf, bold, false);
                bold = !bold;
                i += 2;
            } else if (s.charAt(i) == '`' && (code || s.indexOf('`', i + 1) >= 0)) {
                flush(out, buf, bold, code);
                code = !code;
                i += 1;
            } else {
                buf.append(s.charAt(i++));
            }
        }
        flush(out, buf, bold, code);
        return List.copyOf(out);
    }

    private static void flush(List<Span> out, StringBuilder buf, boolean bold, boolean code) {
        // Empty runs make no span, so "****" yields an empty list.
        if (buf.length() > 0) {
            out.add(new Span(buf.toString(), bold, code));
            buf.setLength(0);
        }
    }
}
