/*
 * Holds static game configuration: fonts and their heights, track resource prefixes with per-track
 * enable flags, sound and music tables, and a mapping from key codes to input bit masks. The
 * fonts, heights and format indices are computed once, when the class is first used. soundPaths,
 * soundTypes and soundLoops are parallel arrays indexed by clip, as are the three music arrays, so
 * a new clip needs an entry in each array of its group.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class GameConstants
{
	// Font properties
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final int fontHeight = font.getHeight();	
	public static final int smallFontHeight = smallFont.getHeight();	
	public static final int largeFontHeight = largeFont.getHeight();
	
	// Game assets.
	public static final String[] tracks = new String[] 
	{
		"/monza",
		"/melbourne",
		"/hockenheim",
		"/sepang",
		"/suzuka",
	};
	
	/**
	 * Index i enables the track at tracks[i]; both arrays must keep the same length.
	 */
	public static final boolean[] trackEnabled = new boolean[] 
	{
		true,
		true,
		true,
		true,
		true,
	};
	
	public static final String[] soundPaths = new String[]
	{
		"/media/startengine.wav",
		"/media/enginelow.wav",
		"/media/gearup.wav",
		"/media/geardown.wav",
		"/media/enginehigh.wav",
	};
	
	public static final int[] soundTypes = new int[]
	{
		SoundPlayer.formatIndex("wav"),
		SoundPlayer.formatIndex("wav"),
		SoundPlayer.formatIndex("wav"),
		SoundPlayer.formatIndex("wav"),
		SoundPlayer.formatIndex("wav"),
	};
	
	/**
	 * Only the fourth sound clip loops.
	 */
	public static final boolean[] soundLoops = new boolean[]
	{
		false,
		false,
		false,
		true,
		false,		
	};
	
	public static final String[] musicPaths = new String[]
	{
		"/media/menu.mid",
		"/media/win.mid",
		"/media/game1.mid",
		"/media/game2.mid",	
	};
	
	public static final int[] musicTypes = new int[]
	{
		SoundPlayer.formatIndex("mid"),
		SoundPlayer.formatIndex("mid"),
		SoundPlayer.formatIndex("mid"),
		SoundPlayer.formatIndex("mid"),
	};
	
	public static final boolean[] musicLoops = new boolean[]
	{
		true,
		true,
		true,
		true,
	};
	
	/**
	* Maps a device key code to an input bit mask.
	*/
	public static final int mapKeyCode(int keyCode)
	{
		// Unknown codes return 0. GameEngine.updateInput reads these bits as follows: 32 or 2048
		// steers left, 64 or 8192 steers right, 8 or 512 accelerates, and 16 or 32768 brakes.
		// Digit keys 48 to 57 map to doubling bits from 128 to 65536, so '4' and '6' steer
		// alongside -61 and -62, and '2' and '8' pair with -59 and -60. The masks for -11 and -1
		// include bit 1, and those for -4 and 65533 include bit 2; GameEngine.update pauses or
		// exits on either bit.
		switch (keyCode)
		{
			case -62:
				return 64;
			case -61:
				return 32;
			case -60:
				return 16;
			case -59:
				return 8;
			case -26:
				return 4;
			case -11:
				return 1048577;
			case -4:
				return 4718594;
			case -1:
				return 524289;
			case 42:
				return 131072;
			case 48:
				return 128;
			case 49:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
				return 65536;
			case 65533:
				return 6291458;
		}

		return 0;
	}
}
