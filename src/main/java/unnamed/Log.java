package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's log: every call prints one line to standard output while logging is enabled.
 */
public final class Log
{
	private static boolean enabled = false;

	/**
	 * Turns logging on or off. The MIDlet and the size it asks for are accepted as the callers pass
	 * them; standard output needs neither.
	 */
	public static final void init(MIDlet midlet, boolean enable, int size)
	{
		enabled = enable;
	}

	public static final void write(String text) { line("", text); }
	public static final void info(String text) { line("INFO ", text); }
	public static final void error(String text) { line("ERROR ", text); }

	private static void line(String level, String text)
	{
		if (enabled)
		{System.out.println(level + text);}
	}
}
