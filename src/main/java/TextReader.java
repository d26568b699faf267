/*
 * Shows paged, styled text on the canvas and steps through it with keys. readUtf8Text decodes a
 * byte stream into characters, and setText stores them and resets to page 0. paint lays out one
 * page from its recorded start, treating control characters as markup, wrapping at spaces and
 * recording where the next page begins. keyPressed moves between pages already reached or returns
 * to the menu, while a style stack pairs each opening markup with its close character.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextReader extends GameScreen {

    // Markup flags kept on the style stack
    private static final int STYLE_BOLD = 1;
    private static final int STYLE_UNDERLINE = 2;
    private static final int STYLE_HIGHLIGHT = 4;
    private static final int BLOCK_CENTER = 8;
    private static final int BLOCK_RIGHT = 16;
    // Fonts
    private static final Font bodyFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Text
    private int stackSize;
    private boolean painting = false;
    /**
     * Holds up to 20 open markup flags; the top entry is the one a close character ends.
     */
    private int[] stack = new int[20]; // Text styles
    private char[] text;
    private Font font;
    public int originX = 0;
    public int originY = 5;
    /**
     * With originX 0 this is 176, so text spans x 0 to 176.
     */
    public int columnWidth = 176 - originX / 2;
    public int viewHeight = 196;
    // Pagination
    private int lastPage;
    /**
     * pageOffsets[n] is the text index where page n starts; an entry is written only when page n −
     * 1 is painted, and lastPage limits how far keys may move.
     */
    private int currentPage;
    private int[] pageOffsets;

    private void push(int i) {
        stack[stackSize] = i;
        stackSize++;
    }

    private int pop() {
        stackSize--;
        return stack[stackSize];
    }

    private int peek() {
        return stackSize > 0 ? stack[stackSize - 1] : 0;
    }

    public TextReader() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        pageOffsets = new int[32];
        pageOffsets[0] = 0;
        currentPage = 0;
        lastPage = 0;
        highlight = false;
    }
    /**
     * Whether the highlight colour is on; each STYLE_HIGHLIGHT passed to applyStyle flips it.
     */
    private boolean highlight;

    /**
     * Draws the current page. Control characters in the text switch styles,
     * alignment and lines; the remaining characters are wrapped at spaces.
     */
    public void paint(Graphics g) {
        painting = true;
        int textAlign = Graphics.TOP | Graphics.LEFT;
        StringBuffer textBuffer = new StringBuffer();
        g.setClip(0, 0, 176, 220);
        g.setColor(0x044C8E);
        g.fillRect(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0xEEEEEE);
        // Painting restarts from the recorded start of the current page each time, with no markup
        // open.
        stackSize = 0;
        highlight = false;
        int textOffset = pageOffsets[currentPage];
        int textLength = text.length;
        int drawStart = textOffset;
        int cursorX = originX;
        int cursorY = originY;
        int lineWidth = 0;
        int nextCursorX = -1;       // x to continue at after buffered text is drawn
        int pendingStyle = -1;      // style change delayed until buffered text is drawn
        int pendingAlign = -1;      // alignment change delayed until buffered text is drawn
        boolean pageFull = false;
        boolean lineFeed = false;
        boolean flushText = false;
        boolean closeMarkup = false;
        boolean hasText = false;
        boolean wordBreak = false;  // a space after text allows wrapping this line
        // Characters collect in textBuffer and are drawn only when markup, a tab, a line end or a
        // wrap forces a flush, so one drawString covers a run of same-styled text.
        while (textOffset < textLength && !pageFull) {
            // next character is special markup?
            switch (text[textOffset]) {
                case 1: // bold
                    // Text already buffered must be drawn in the old style first, so the change
                    // waits in pendingStyle and the cursor continues after that text.
                    if (hasText) {
                        flushText = true;
                        nextCursorX = cursorX + lineWidth;
                        pendingStyle = STYLE_BOLD;
                    } else {
                        applyStyle(g, STYLE_BOLD);
                    }
                    push(STYLE_BOLD);
                    break;

                case 2: // highlight colour
                    if (hasText) {
                        flushText = true;
                        nextCursorX = cursorX + lineWidth;
                        pendingStyle = STYLE_HIGHLIGHT;
                    } else {
                        applyStyle(g, STYLE_HIGHLIGHT);
                    }
                    push(STYLE_HIGHLIGHT);
                    break;

                case 3: // underline
                    if (hasText) {
                        flushText = true;
                        nextCursorX = cursorX + lineWidth;
                        pendingStyle = STYLE_UNDERLINE;
                    } else {
                        applyStyle(g, STYLE_UNDERLINE);
                    }
                    push(STYLE_UNDERLINE);
                    break;

                case 4: // inline icon
                    // The clip shows the 12-by-12 area of image (11, 0) lying 36 pixels below its
                    // top, then the cursor advances 14 pixels.
                    g.setClip(cursorX, cursorY, 12, 12);
                    g.drawImage(ResourceLoader.getImage(11, 0), cursorX, cursorY - 36, 0x14);
                    g.setClip(0, 0, 176, 220);
                    cursorX += 14;
                    break;

                case 5: // center-align text block
                    if (hasText) {
                        push(BLOCK_CENTER);
                        flushText = true;
                        // Shifts bind after addition, so this is (originX + columnWidth) / 2,
                        // which is 88 for the default column.
                        nextCursorX = originX + columnWidth >> 1;
                        pendingAlign = Graphics.TOP | Graphics.HCENTER;
                        break;
                    }
                    push(BLOCK_CENTER);
                    textAlign = Graphics.TOP | Graphics.HCENTER;
                    cursorX = originX + columnWidth >> 1;
                    break;

                case 6: // right-align text block
                    push(BLOCK_RIGHT);
                    textAlign = Graphics.TOP | Graphics.RIGHT;
                    cursorX = originX + columnWidth;
                    break;

                case 9: // tab
                    flushText = true;
                    // Moves 20 pixels right of where the buffered text starts, not of its end.
                    nextCursorX = cursorX + 20;
                    break;

                case 12: // page break
                    pageFull = true;
                    break;

                case 13: // end line
                    flushText = true;
                    lineFeed = true;
                    break;

                case 27: // close the innermost markup
                    closeMarkup = true;
                    flushText = true;
                    break;

                case 0x20: // space
                    // A space after text marks that this line may now wrap; it then falls through
                    // and is buffered like any other character.
                    if (hasText) {
                        wordBreak = true;
                    }
                default: // continue line
                    hasText = true;
                    textBuffer.append(text[textOffset]);
                    break;

            }
            if (textOffset > drawStart) {
                lineWidth = font.stringWidth(textBuffer.toString());
            }
            // Wraps once text passes the right edge, but a centred line only when it is wider than
            // the whole column, since centred text grows both ways. Characters back to the last
            // space leave the buffer and textOffset, so the next line starts with the word that
            // overflowed.
            if (wordBreak
                    && cursorX + lineWidth > originX + columnWidth
                    && ((textAlign & Graphics.HCENTER) == 0 || lineWidth > columnWidth)) {
                try {
                    // step back to the last space
                    while (textOffset > drawStart
                            && text[textOffset] != 0x20) {
                        textBuffer.deleteCharAt(textBuffer.length() - 1);
                        textOffset--;
                    }
                    flushText = true;
                    lineFeed = true;
                } catch (Exception err) {
                }

            }
            if (flushText) {
                flushText = false;
                if (textOffset > drawStart) {
                    // A space left at the start of a left-edge line is not drawn.
                    if (cursorX == originX && textBuffer.charAt(0) == 0x20) {
                        textBuffer.deleteCharAt(0);
                    }
                    g.drawString(textBuffer.toString(), cursorX, cursorY, textAlign);
                    textBuffer.delete(0, textBuffer.length());
                    hasText = false;
                }
                // The next run starts past the markup or wrap character at textOffset.
                drawStart = textOffset + 1;
            }

            // Block closes pop and end the line; style closes pop and pass the same flag to
            // applyStyle, which flips that attribute back.
            if (closeMarkup) {
                closeMarkup = false;
                switch (peek()) {
                    case BLOCK_RIGHT: // stop right-aligned text
                        pop();
                        lineFeed = true;
                        textAlign = Graphics.TOP | Graphics.LEFT;
                        break;

                    case BLOCK_CENTER: // stop centered text
                        pop();
                        lineFeed = true;
                        textAlign = Graphics.TOP | Graphics.LEFT;
                        break;

                    case STYLE_HIGHLIGHT:
                    case STYLE_UNDERLINE:
                    case STYLE_BOLD:
                        applyStyle(g, pop());
                        nextCursorX = cursorX + lineWidth;
                        break;

                }
            }
            if (lineFeed) {
                lineFeed = false;
                cursorY += font.getHeight();
                wordBreak = false;
                hasText = false;
                lineWidth = 0;
                if ((textAlign & Graphics.HCENTER) != 0) {
                    cursorX = originX + columnWidth >> 1;
                } else if ((textAlign & Graphics.RIGHT) != 0) {
                    cursorX = originX + columnWidth;

                } else {
                    cursorX = originX;
                }
                // Ends the page when another line would pass originY + viewHeight, which is 201
                // with the defaults.
                if (cursorY + font.getHeight() > originY + viewHeight) {
                    pageFull = true;
                }

            }
            if (nextCursorX != -1) {
                cursorX = nextCursorX;
                nextCursorX = -1;
            }
            // Deferred changes apply only after the flush above, so the buffered text was drawn
            // with the previous style and alignment.
            if (pendingStyle != -1) {
                applyStyle(g, pendingStyle);
                pendingStyle = -1;
            }
            if (pendingAlign != -1) {
                textAlign = pendingAlign;
                pendingAlign = -1;
            }
            // On a full page textOffset stays on the character that ended it.
            if (!pageFull) {
                textOffset++;

            }
        }
        // The next page starts one past that character, skipping it.
        pageOffsets[currentPage + 1] = textOffset + 1;

        // reached the end of the text?
        if (textOffset + 1 >= text.length) {
            lastPage = currentPage;

        } else if (currentPage + 1 > lastPage && currentPage + 2 < pageOffsets.length) {
            // Otherwise lastPage advances by one so the next page can be reached, but only while
            // currentPage + 2 stays inside pageOffsets, which keeps the write above in bounds.
            lastPage = currentPage + 1;

        }
        int drawX = originX + columnWidth - 24;
        int drawY = originY + viewHeight - 1;
        int offsetX = 12;
        int offsetY = 12;
        // Both 12-by-12 indicators come from image (11, 0); the left one shows a different cell on
        // the first page and the right one on the last page.
        if (currentPage == 0) {
            offsetY = 24;
        }
        g.setClip(drawX, drawY, 12, 12);
        g.drawImage(ResourceLoader.getImage(11, 0), drawX - offsetX, drawY - offsetY, 0x14);
        drawX += 12;
        offsetX = 0;
        offsetY = 12;
        if (currentPage == lastPage) {
            offsetY = 24;
        }
        g.setClip(drawX, drawY, 12, 12);
        g.drawImage(ResourceLoader.getImage(11, 0), drawX - offsetX, drawY - offsetY, 0x14);
        drawX = 0;
        drawY = 204;
        g.setClip(drawX, drawY, 16, 16);
        g.drawImage(ResourceLoader.getImage(12, 0), drawX, drawY, 0x14);
        // The font is reset because applyStyle replaces it, so styles still open at the end of the
        // page would otherwise carry into the next paint.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textBuffer = null;
        System.gc();
        painting = false;
    }

    /**
     * Each flag present in style flips the matching attribute and absent flags leave it alone: on
     * a plain font STYLE_BOLD gives bold, and a second STYLE_BOLD gives plain again. Bold and
     * underline change the font, and highlight switches the colour.
     */
    private final void applyStyle(Graphics graphics, int style) {
        int fontStyle = font.getStyle();
        boolean fontBold = (style & STYLE_BOLD) != (fontStyle & Font.STYLE_BOLD);
        fontStyle = fontBold ? fontStyle | Font.STYLE_BOLD : fontStyle & ~Font.STYLE_BOLD;
        boolean toggleHighlight = (style & STYLE_HIGHLIGHT) != 0;
        if (toggleHighlight) {
            highlight = !highlight;
            if (highlight) {
                graphics.setColor(0xFFF41C);

            } else {
                graphics.setColor(0xEEEEEE);

            }
        }
        boolean fontUnderlined = ((style & STYLE_UNDERLINE) != 0) != ((fontStyle & Font.STYLE_UNDERLINED) != 0);
        fontStyle = fontUnderlined ? fontStyle | Font.STYLE_UNDERLINED : fontStyle & ~Font.STYLE_UNDERLINED;

        // Apply new font.
        font = Font.getFont(font.getFace(), fontStyle, font.getSize());

        // Apply new font to graphics.
        graphics.setFont(font);
    }

    // Setters
    public void setText(StringBuffer text) {
        // Copies the characters and resets paging; pageOffsets entries past 0 stay unreachable,
        // because lastPage stays 0 until paint records the next page.
        this.text = new char[text.length()];
        text.getChars(0, text.length(), this.text, 0);
        pageOffsets[0] = 0;
        currentPage = 0;
        lastPage = 0;
        highlight = false;
    }

    // Events
    public void keyPressed(int keyInput) {
        // Keys are ignored mid-paint, since paint reads currentPage and updates lastPage.
        if (painting) {
            return;
        }
        switch (keyInput) {

            case -11: // Back to the menu
            case -6:
                GameMIDlet.instance.showScreen(GameMIDlet.SCREEN_MENU);
                break;

            case -2: // Next page
            case '8': // Next page
                // Moving forward stops at lastPage, so a page can be entered only after the one
                // before it has been painted.
                currentPage++;
                if (currentPage > lastPage) {
                    currentPage = lastPage;
                } else {
                    repaint();
                }
                break;

            case -1: // Previous page
            case '2': // Previous page
                currentPage--;
                if (currentPage < 0) {
                    currentPage = 0;
                } else {
                    repaint();
                }
                break;

        }
    }

    /**
     * Reads UTF-8 text from an <code>InputStream</code>.
     *
     * @param resource the stream holding the text.
     */
    public void readUtf8Text(InputStream resource)
            throws IOException {
        StringBuffer stringBuffer = new StringBuffer();
        int currentByte = 0;
        int currentChar = 0;
        // ASCII bytes are taken as they are; a lead byte's top bits give the number of
        // continuation bytes, and each of those adds its low six bits. Example: 0xC3 0xA9 gives
        // (0x03 << 6) | 0x29 = 0xE9.
        while ((currentByte = resource.read()) >= 0) {
            if ((currentByte & 0x80) != 0) {
                int byteCount = 0;
                currentChar = currentByte & 0x1f;
                if ((currentByte & 0xe0) == 0xc0) {
                    byteCount = 1;
                } else if ((currentByte & 0xf0) == 0xe0) {
                    byteCount = 2;
                } else if ((currentByte & 0xf8) == 0xf0) {
                    byteCount = 3;
                } else if ((currentByte & 0xfc) == 0xf8) {
                    byteCount = 4;
                }
                for (int a = 0; a < byteCount; a++) {
                    currentByte = resource.read() & 0x3f;
                    currentChar = (currentChar << 6) | currentByte;
                }
            } else {
                currentChar = currentByte & 0x7f;
            }
            stringBuffer.append((char) currentChar);
        }
        setText(stringBuffer);
    }
}
