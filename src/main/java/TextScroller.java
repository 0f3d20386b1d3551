/*
 * Pages one shared static text through a box. lineLengths caches the character count of each line,
 * with -1 meaning not yet measured, for up to 70 lines. layout fills the page from firstLine until
 * the box height or a "{p}" marker is reached, update scrolls on key input, and draw passes the
 * cached lengths to Main. All text state is static and shared by every instance. setStyle must
 * precede setText, because layout uses boxWidth and boxHeight, and with a height of 0 it measures
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
	private int boxHeight;
	private int offset;
	private int boxWidth;
	private boolean compact = false;
	public long style;
	public boolean hidePrompt = false;
	public boolean keepMore = false;
	public boolean pageBreaks = true;
	public boolean strictFit = false;
	public int textX;
	public int textY;
	private static boolean moreAvailable;
	public static String text;
	public static int firstLine;
	public static int startIndex;
	/**
	 * Index is the line number; -1 marks an unmeasured line.
	 */
	public static short[] lineLengths = new short[70];
	public static int visibleLines;
	public static int topMargin;
	public static int extraMargin;
	public static int consumedLine;
	public static int consumedChars;

	public final void draw(Graphics g, int x, int y) {
		Main.beginTextBox((long) this.style, (int) x, (int) y);
		int lineHeight = this.compact ? 17 : 20;
		Main.drawTextLines((Graphics) g, (int) 0, (int) (topMargin + extraMargin + 1), (String) text, (int) startIndex, (short[]) lineLengths, (int) firstLine, (int) visibleLines, (int) this.textY, (int) this.textX, (int) lineHeight);
		Main.endTextBox();
	}

	public final void advance() {
		if (!pagingEnabled()) {
			for (int idx = consumedLine; idx < firstLine + visibleLines - 1; idx++) {
				consumedChars += lineLengths[idx];
			}
			consumedLine = firstLine + visibleLines - 1;
		} else {
			// Moves to the next page and lays it out from there.
			firstLine += visibleLines;
			layout();
		}
		Main.requestRepaint((boolean) true);
	}

	public static boolean pagingEnabled() {
		return true;
	}

	public static boolean hasMore() {
		return moreAvailable;
	}

	// measures the lines that fit in the box, stopping at a "{p}" page break
	private void layout() {
		int y = topMargin + 1;
		visibleLines = 0;
		// Relies on every line before firstLine having been measured by earlier layouts.
		computeStartIndex();
		int idx = startIndex;
		int charCode = -1;
		while (idx < text.length() && y < this.boxHeight && firstLine + visibleLines < 70) {
			charCode = Main.charCodeAt((int) charCode, (String) text, (int) idx, (int) this.textY, (int) this.textX);
			// Measures each line once and reuses the cached length afterwards.
			if (lineLengths[firstLine + visibleLines] < 0) {
				lineLengths[firstLine + visibleLines] = (short)Main.measureLine((int) charCode, (int) this.boxWidth, (String) text, (int) idx);
			}
			y += Main.lineHeight((int) charCode) + 0;
			// With boxHeight 100 and y reaching 100, the line counts unless strictFit is set.
			if (this.strictFit ? y < this.boxHeight : y <= this.boxHeight) {
				idx += lineLengths[firstLine + visibleLines];
				visibleLines++;
			}
			int lineStart = idx - lineLengths[firstLine + visibleLines - 1];
			int marker = text.indexOf((String) "{p}", (int) lineStart);
			if (marker >= lineStart && marker < idx && this.pageBreaks) break;
		}
		// Without remaining text or free line slots, more is reported only when strictFit and
		// keepMore are both set and text remains after startIndex.
		setMoreAvailable(idx < text.length() && firstLine + visibleLines < 70 ? true : this.strictFit && this.keepMore && startIndex < text.length());
	}

	public final int getScrollOffset() {
		// pagingEnabled is always true, so -128 is returned on the last page or when the prompt is
		// hidden.
		if (!hasMore() && pagingEnabled() || this.hidePrompt) {
			return -128;
		}
		return this.offset;
	}

	private static void computeStartIndex() {
		startIndex = 0;
		for (int i = 0; i < firstLine; i++) {
			startIndex += lineLengths[i];
		}
	}

	// moves the first visible line back by up to one box height
	private void scrollBack() {
		// Crosses the first "{p}" it meets, the one ending the previous page, and stops at a
		// second, so it lands on the previous page's start or one box height back.
		int x = 0;
		int idx = startIndex;
		int y = 0;
		y += Main.lineHeight((int) Main.charCodeAt((int) -1, (String) text, (int) idx, (int) this.textY, (int) this.textX)) + 0;
		boolean firstBreak = true;
		while (y <= this.boxHeight && firstLine > 0) {
			int lineStart = idx - lineLengths[firstLine - 1];
			int marker = text.indexOf((String) "{p}", (int) lineStart);
			if (marker >= lineStart && marker < idx && this.pageBreaks) {
				if (!firstBreak) break;
				firstBreak = false;
			}
			firstLine--;
			idx = lineStart;
			y += Main.lineHeight((int) Main.charCodeAt((int) -1, (String) text, (int) idx, (int) this.textY, (int) this.textX)) + 0;
		}
	}

	public final void setStyle(long style, int x, int y, int height) {
		this.style = style;
		this.boxWidth = Main.boxWidth((long) style);
		this.boxHeight = Main.boxHeight((long) style);
		this.textX = x;
		this.textY = y;
		firstLine = 0;
		startIndex = 0;
		moreAvailable = true;
		this.offset = height;
		clearLengths();
	}

	public final void setText(String text) {
		TextScroller.text = text;
		clearLengths();
		reset();
		layout();
	}

	public static void clearText() {
		text = null;
	}

	public final void update() {
		// Key 1 scrolls back, key 4 forward; a forward move with no more text is undone.
		int type = Main.pressedKey();
		int oldLine = firstLine;
		if (type == 1) {
			scrollBack();
		} else if (type == 4) {
			firstLine += visibleLines;
		}
		if (firstLine < 0) {
			firstLine = 0;
		} else if (firstLine > oldLine && !hasMore()) {
			firstLine = oldLine;
		}
		if (firstLine != oldLine) {
			layout();
			Main.requestRepaint((boolean) true);
			Main.onPageTurned();
		}
	}

	private static void setMoreAvailable(boolean visible) {
		// Main is notified only when the value actually changes.
		if (visible != moreAvailable) {
			moreAvailable = visible;
			Main.onMoreIndicatorChanged();
		}
	}

	private static void clearLengths() {
		for (int i = 0; i < 70; i++) {
			lineLengths[i] = -1;
		}
	}

	private static void reset() {
		firstLine = 0;
		startIndex = 0;
		moreAvailable = true;
		// -1 makes draw's topMargin + extraMargin + 1 start at 0.
		topMargin = -1;
		extraMargin = 0;
		consumedLine = 0;
		consumedChars = 0;
	}
}
