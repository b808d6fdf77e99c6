/*
 * Abstract MIDP canvas that subclasses extend with their own run loop and paint method; it
 * supplies shared screen and font state, word-wrapped text drawing with a cached line layout,
 * fixed-point trigonometry tables and per-key state tracking. Key callbacks record levels in
 * keyStates instead of acting on keys directly. The graphics field must be set before
 * drawWrappedText or setFont is called, initTrigTables must run before any sine or angle lookup,
 * and random must be assigned before randomInt.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable
{
	public abstract void run();

	public abstract void paint( Graphics graphics );

	public static int	screenWidth, screenHeight;
	public static int	screenCenterX, screenCenterY;

	public final Font	mediumFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	public final Font	smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Tracks the font last set through setFont so a checked call can skip a repeat; fonts set
	 * directly on graphics are not recorded here.
	 */
	public Font						currentFont = null;
	
	public int	gameMode = -3;
	
	public int resumeMode, resumeScreen;
	public int		screen = 0;


	// ********************************
	// ********* INPUT **********
	// ********************************

	public byte[]			keyStates;
	/**
	 * Value 3 sets bits 0 and 1; keyReleased clears only bit 1, so a pressed slot drops to 1 on
	 * release rather than to 0.
	 */
	final byte		keyClicked = 3;
	public byte			pressedLevel = keyClicked;
	public byte			heldLevel = 1;

	public byte selectedSoftKey = 1;

	// ********************************
	// ********* GRAPHICS **********
	// ********************************

	public Image		image, backImage;
	public int			stepCount;
	public Random		random;
	public Graphics	graphics = null;
	public String[]	labels;

	/**
	 * Start offset of each wrapped line, with lineOffsets[lineCount] marking the end, so a layout
	 * can hold at most 99 lines.
	 */
	public int			lineOffsets[] = new int[ 100 ];
	/**
	 * The initial null and MIN_VALUE entries never match a real call, so the first call always
	 * builds a layout; text is compared by reference, so an equal but different String object also
	 * triggers a fresh layout.
	 */
	public int			lineCount = Integer.MIN_VALUE;
	public String		lastText = null;
	public int			lastWidth = Integer.MIN_VALUE, lastHeight = Integer.MIN_VALUE;

	public final boolean drawWrappedText( String text, int x, int y, int width, int height, int yOffset, int alignment, boolean measureOnly )
	{
		// only recalculate line breaks if the text or the box size has changed
		if ( text != lastText || width != lastWidth || height != lastHeight )
		{
			// linePos is the current line's start, i the last character measured and lastBreak the
			// last space seen.
			int linePos = 0;
			int lineIndex = 0;
			int i = -1;
			int lastBreak = -1;

			lineOffsets[ lineIndex ] = 0;

			boolean last = false;
			while ( last == false )
			{
				boolean lineBreak = false;
				// Grows the line one character at a time while it still fits; i starts one before
				// linePos, so the first width measured is that of an empty string.
				while ( graphics.getFont().stringWidth( text.substring( linePos, i + 1 ) ) < width && lineBreak == false && last == false )
				{
					i++;
					if ( i + 1 == text.length() )
						last = true;
					else
						if ( text.charAt( i ) == '\n' )
							// new line reached
							lineBreak = true;
						else
							if ( text.charAt( i ) == ' ' )
								// current letter is a space
								lastBreak = i;
				}

				lineIndex++;
				if ( last == true )
					lineOffsets[ lineIndex ] = i + 1;
				else
					// break at the new line, after the last space, or in a word wider than the box
					lineOffsets[ lineIndex ] = ( lineBreak == true || lastBreak < linePos ) ? i + 1 : lastBreak + 1;

				linePos = lineOffsets[ lineIndex ];
				// Resetting i one before the new start makes the next scan begin with an empty
				// string again.
				i = linePos - 1;
			}
			lineCount = lineIndex;
			lastText = text;
			lastWidth = width;
			lastHeight = height;

		}

		// Measuring still refreshes lineOffsets and lineCount, so callers can learn the line count
		// without drawing.
		if ( measureOnly == true )
			return false;

		int h = graphics.getFont().getHeight();
		int l = yOffset;
		// height / h gives the number of visible rows; l is an absolute line index, offset by
		// yOffset for placement.
		for ( l = yOffset; l < yOffset + height / h && l < lineCount; l++ )
		{
			if ( l != lineCount - 1 )
			{
				// if not last line
				graphics.setColor( 0x000000 );
				// Ending one character before the next start drops the space or newline where the
				// break was taken.
				graphics.drawString( text.substring( lineOffsets[ l ], lineOffsets[ l + 1 ] - 1 ), x + 1, 1 + y + h * ( l - yOffset ), alignment );

				graphics.setColor( 0xFFFFFF );
				graphics.drawString( text.substring( lineOffsets[ l ], lineOffsets[ l + 1 ] - 1 ), x, y + h * ( l - yOffset ), alignment );

				continue;
			}
			graphics.setColor( 0x000000 );
			graphics.drawString( text.substring( lineOffsets[ l ] ), x + 1, 1 + y + h * ( l - yOffset ), alignment );

			graphics.setColor( 0xFFFFFF );
			graphics.drawString( text.substring( lineOffsets[ l ] ), x, y + h * ( l - yOffset ), alignment );
		}
		return ( ( l == lineCount ) ? false : true );
	}
	
	// sets the font, skipping the change when check is set and the font is already current
	public final void setFont( Font font, boolean check )
	{
		if ( check && currentFont == font ) return;
		
		graphics.setFont( font );
		currentFont = font;
	}


	// ********************************
	// ******** TRIGONOMETRY **********
	// ********************************

	public short[]	sinTable, atanTable;

	// builds the fixed-point sine table (4096 = 1.0, 256 steps per circle) and the arctangent table
	public final void initTrigTables() {
		// 64 steps make a quarter turn, so a full circle is 256; x and y hold 16.16 unit vectors
		// where x is the sine and y the cosine of step i.
		final int N = 64;

		sinTable = new short[N+1];

		int[] x = new int[N+1];
		int[] y = new int[N+1];

		x[0] = 0;
		y[0] = 65536;
		x[N] = 65536;
		y[N] = 0;

		// Bisection: m runs 32, 16, down to 1, and each index filled sits midway between two
		// already known ones, and the normalized sum of those neighbours points along the halfway
		// angle.
		for (int m = N/2; m > 0; m /= 2) {
			for (int i = m; i < N; i += m + m) {
				x[i] = x[i+m] + x[i-m];
				y[i] = y[i+m] + y[i-m];
				// Dividing the sum by four, with rounding, keeps the squared length inside int
				// range for isqrt; normalizing afterwards makes that scale irrelevant.
				x[i] += x[i] & 2;
				y[i] += y[i] & 2;
				x[i] >>= 2;
				y[i] >>= 2;
				int d = isqrt(x[i] * x[i] + y[i] * y[i]);
				x[i] = (x[i] << 16) / d;
				y[i] = (y[i] << 16) / d;
				// Takes x down by 8, then halves with rounding, giving x/16, so 65536 maps to
				// 4096.
				int tmp = x[i] << 14 >> 17;
				tmp = tmp + (tmp & 1) >> 1;
				sinTable[i] = (short)tmp;
			}
		}

		sinTable[N] = 0x1000;

		final int T = 32;

		atanTable = new short[T+1];

		int i = 0;

		for (int t = 0; t <= T; t++) {
			// Advances to the first step whose tangent x/y reaches t/32, cross-multiplied to avoid
			// division; i only grows because t does.
			while (T * x[i] < t * y[i])
				++i;

			int a;
			if (i > 0) {
				int k = ((x[i]>>1)*(y[i-1]>>1)-(x[i-1]>>1)*(y[i]>>1));
				k = (((x[i]>>1)*(y[i-1]>>1)-((y[i-1]>>1)*(y[i]>>1)>>5)*t) << 6)/(k>>10);
				a = (65536 - k) * i + k * (i - 1);
			} else {
				a = 0;
			}
			// a counts sine steps scaled by 65536; storing a/256 rounded makes one step worth 256.
			// For t = 0, i stays 0 and the entry is 0.
			int tmp = a >> 7;
			tmp = tmp + (tmp & 1) >> 1;
			atanTable[t] = (short)tmp;
		}
	}

	public final short sinDegrees(int angle) {
		final int scale = 360;
		// Truncating division: 90 gives 64 and sine 4096; -90 gives -64, which the lookup masks to
		// 192 for -4096.
		return sinTableLookup(angle * 256 / scale);
	}

	public final short cosDegrees(int angle) {
		return sinDegrees(angle + 90);
	}

	public final short sinTableLookup(int x) {
		// Masks to one turn and folds quadrants onto the table: 100 reads sinTable[28], 200 gives
		// -sinTable[56].
		int a = x & 255;
		return a < 64 ? sinTable[a] :
			   a <= 128 ? sinTable[128 - a] :
			   a < 192 ? (short)-sinTable[a - 128] :
						(short)-sinTable[256 - a];
	}

	// direction of (x, y) in 256 steps per circle
	public final short atan2Angle(int x, int y) {
		if ((x == 0) && (y == 0))
			return (short)0;

		int ax = Math.abs(x);
		int ay = Math.abs(y);
		int minor, major;
		int minAbs, maxAbs;

		if (ax < ay) {
			minor = x;
			major = y;
			minAbs = ax;
			maxAbs = ay;
		} else {
			minor = y;
			major = x;
			minAbs = ay;
			maxAbs = ax;
		}

		// The ratio index runs 0 to 32 because minAbs never exceeds maxAbs; shifting by 8 turns
		// table units into whole steps.
		short rev = atanTable[(minAbs << 5) / maxAbs];
		rev >>= 8;

		final short AngleScale = 64;

		// When x dominates, the angle is taken from the x axis, so it is negated and shifted by
		// 64; a negative major reflects it through 128, and negatives wrap by 256. Thus (0, 1)
		// gives 0, (1, 0) gives 64, (0, -1) gives 128 and (-1, 0) gives 192, matching the sine
		// table.
		if (ax >= ay)
			rev = (short)-rev;

		if (minor < 0)
			rev = (short)-rev;
		if (major < 0)
			rev = (short)((AngleScale << 1) - rev);

		if (ax >= ay)
			rev += AngleScale;

		if (rev < 0)
			rev += AngleScale << 2;

		return rev;
	}

	/**
	 * Newton iteration from a that stops once the next estimate no longer falls and returns that
	 * estimate: 16 goes 8, 5, 4, then returns 4.
	 */
	public static int isqrt(int a) {
		if (a <= 0)
			return 0;

		int x = a;
		int x1;

		for (;;) {
			x1 = (x + a / x) >> 1;
			if (x1 < x)
				x = x1;
			else
				break;
		}
		return x1;
	}

	// the sign of -num: callers pass an actor's offset from the player and get the way towards the player
	public static int signOf(int num)
	{
		if ( num == 0 )
			return 0;
		else if ( num < 0 )
			return 1;
		else
			return -1;
	}
	

		public RecordStore recordStore = null;


	/**
	 * max must be positive, since zero throws ArithmeticException.
	 */
	public final int randomInt( int max ) { return Math.abs( random.nextInt() ) % max; }




	// ********************************
	// ********* INPUT **********
	// ********************************

	// negative key codes are the device's soft and direction keys

	public final void keyPressed(int keyCode) {
		// Codes -1 to -5 share slots 0 to 4 with keypad 2, 8, 4, 6 and 5; slot 11 is never set,
		// and 7 and 9 are ignored. keyStates needs at least 13 entries before the first key event.
		switch ( keyCode )
		{
			case -7:
				keyStates[6] = keyClicked;
				break;
			case -6:
				keyStates[5] = keyClicked;
				break;
			case -5:
			case KEY_NUM5:
				keyStates[4] = keyClicked;
				break;
			case -4:
			case KEY_NUM6:
				keyStates[3] = keyClicked;
				break;
			case -3:
			case KEY_NUM4:
				keyStates[2] = keyClicked;
				break;
			case -2:
			case KEY_NUM8:
				keyStates[1] = keyClicked;
				break;
			case -1:
			case KEY_NUM2:
				keyStates[0] = keyClicked;
				break;
			case KEY_STAR:
                keyStates[7] = keyClicked;
                break;
			case KEY_POUND:
				keyStates[8] = keyClicked;
				break;
			case KEY_NUM0:
				keyStates[9] = keyClicked;
				break;
			case KEY_NUM1:
				keyStates[10] = keyClicked;
				break;
			case KEY_NUM3:
				keyStates[12] = keyClicked;
				break;
			case KEY_NUM7:
					break;
			case KEY_NUM9:
				break;

		}
	}

	public final void keyReleased(int keyCode) {
		switch ( keyCode )
		{
			case -7:
				keyStates[6] &= 0xFD;
				break;
			case -6:
				keyStates[5] &= 0xFD;
				break;
			case -5:
			case KEY_NUM5:
				keyStates[4] &= 0xFD;
				break;
			case -4:
			case KEY_NUM6:
				keyStates[3] &= 0xFD;
				break;
			case -3:
			case KEY_NUM4:
				keyStates[2] &= 0xFD;
				break;
			case -2:
			case KEY_NUM8:
				keyStates[1] &= 0xFD;
				break;
			case -1:
			case KEY_NUM2:
				keyStates[0] &= 0xFD;
				break;
			case KEY_STAR:
				keyStates[7] &= 0xFD;
				break;
			case KEY_POUND:
				keyStates[8] &= 0xFD;
				break;
			case KEY_NUM0:
				keyStates[9] &= 0xFD;
				break;
			case KEY_NUM1:
				keyStates[10] &= 0xFD;
				break;
			case KEY_NUM3:
				keyStates[12] &= 0xFD;
				break;
			case KEY_NUM7:
					break;
			case KEY_NUM9:
				break;

		}
	}
}
