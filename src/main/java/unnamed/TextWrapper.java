/*
 * Breaks text into display lines whose measured width in a given Font stays below a pixel width.
 * The text is first split at '\n', and an empty source line yields one empty output line. Each
 * non-empty line is cut into pieces by starting from a character-count guess from charsPerWidth,
 * growing or shrinking it by measuring, and then moving the break back to a space unless
 * allowMidWord is set. All pieces are collected in order and copied into the returned array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    private TextWrapper() {
    }

    public static final String[] wrap(String text, Font font, int width) {
        return wrapText(text, font, width, false);
    }

    public static final String[] wrapText(String text, Font font, int width, boolean allowMidWord) {
        String[] result = null;
        // The guess carries over from piece to piece and line to line and is adjusted by
        // measurement each time, so it is only a starting point, not a limit.
        int charsPerWidth = charsPerWidth(font, width);
        String[] lines = splitLines(text);
        Vector wrappedLines = new Vector();

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex];
            int pos = 0;
            int lineLen;
            boolean segmentDone;

            if ((lineLen = line.length()) > 0) {
                segmentDone = false;
            } else {
                wrappedLines.addElement("");
                segmentDone = true;
            }

            while (!segmentDone) {
                if (pos < lineLen) {
                    if (pos + charsPerWidth > lineLen) {
                        charsPerWidth = lineLen - pos;
                    }

                    String display = line.substring(pos, pos + charsPerWidth);

                    // Extend display substring until it reaches the width limit
                    while (font.stringWidth(display) < width - 1
                            && (pos + charsPerWidth < lineLen)) {
                        display = line.substring(pos, pos + ++charsPerWidth);
                    }

                    // Shrink if substring exactly equals or overruns the width
                    while (font.stringWidth(display) >= width) {
                        display = line.substring(pos, pos + --charsPerWidth);
                    }

                    if (pos + charsPerWidth < lineLen) {
                        char ch = line.charAt(pos + charsPerWidth);

                        // The break falls on a space, so that space is consumed and the next piece
                        // does not begin with it.
                        if (ch == 32) {
                            pos = pos + charsPerWidth + 1;
                        } else if (allowMidWord) {
                            pos += charsPerWidth;
                        } else {
                            int lastSpaceIdx;
                            int nextWhiteIdx;

                            // The piece is cut back to its last space; for "hello world" with
                            // "hello wor" fitting, lastSpaceIdx is 5, the piece is "hello" and pos
                            // moves to 6. With no space, or one at index 0, the word is kept whole
                            // up to the next space or line end, so it may be wider than width.
                            if ((lastSpaceIdx = display.lastIndexOf(32)) < 1) {
                                if ((nextWhiteIdx = line.indexOf(32, pos + charsPerWidth)) == -1) {
                                    display = line.substring(pos, lineLen);
                                    segmentDone = true;
                                } else {
                                    display = line.substring(pos, nextWhiteIdx);
                                    pos = nextWhiteIdx + 1;
                                }
                            } else {
                                display = line.substring(pos, pos + lastSpaceIdx);
                                pos = pos + lastSpaceIdx + 1;
                            }
                        }
                    } else {
                        // The rest of the line fit, so this piece ends the source line.
                        segmentDone = true;
                    }

                    wrappedLines.addElement(display);
                } else {
                    segmentDone = true;
                }
            }
        }

        int totalLines;
        if ((totalLines = wrappedLines.size()) > 0) {
            result = new String[totalLines];
            for (int i = 0; i < totalLines; i++) {
                result[i] = (String) wrappedLines.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Counts how many 'a' characters fit strictly below width, starting from two: at 6 px per 'a'
     * and width 20, "aaa" (18) fits and "aaaa" (24) does not, so n reaches 4 and 3 is returned.
     */
    private static int charsPerWidth(Font font, int width) {
        int n = 2;
        String sample = "aa";

        while (font.stringWidth(sample) < width) {
            sample = sample + 'a';
            n++;
        }

        return (n - 1);
    }

    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        int nlIndex;

        for (nlIndex = text.indexOf('\n');
             nlIndex >= 0;
             nlIndex = text.indexOf('\n', start)) {
            String slice;
            if ((slice = text.substring(start, nlIndex)) == null) {
                slice = "";
            }
            lines.addElement(slice);
            start = nlIndex + 1;
        }
        // The text after the last '\n' is always added, so a trailing newline gives a final empty
        // line and text without newlines gives a single line.
        lines.addElement(text.substring(start, text.length()));

        int lineCount;
        String[] result = new String[(lineCount = lines.size())];
        for (int i = 0; i < lineCount; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
