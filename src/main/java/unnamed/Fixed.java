package unnamed;

/**
 * 16.16 fixed point: 65536 is 1.0. Angles passed to sin and cos, and returned by atan2, are whole
 * degrees; sin and cos give one value for every turn of an angle.
 */
public final class Fixed
{
	private static final int ONE = 65536;

	public static final int fromInt(int n) { return n << 16; }

	public static final int toInt(int f) { return f >> 16; }

	public static final short toShort(int f) { return (short)(f >> 16); }

	/**
	 * Milliseconds to fixed-point seconds: 1500 gives 1.5.
	 */
	public static final int fromMillis(long ms) { return (int)((ms << 16) / 1000); }

	public static final int mul(int a, int b) { return (int)(((long)a * b) >> 16); }

	public static final int div(int a, int b) { return (int)(((long)a << 16) / b); }

	public static final int sin(int degrees) { return (int)(Math.sin(Math.toRadians(degrees % 360)) * ONE); }

	public static final int cos(int degrees) { return (int)(Math.cos(Math.toRadians(degrees % 360)) * ONE); }

	public static final int sqrt(int f) { return (int)(Math.sqrt(f) * 256); }

	/**
	 * The angle from -90 to 90 degrees whose sine is closest to the fixed-point sine s.
	 */
	public static final int atan2(int s)
	{
		int target = Math.abs(s);
		int best = 0;
		for (int d = 1; d <= 90; d++)
		{
			if (Math.abs(sin(d) - target) < Math.abs(sin(best) - target)) {best = d;}
		}
		return s < 0 ? -best : best;
	}
}
