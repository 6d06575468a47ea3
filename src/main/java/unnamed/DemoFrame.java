package unnamed;

/**
 * One replay sample: the time in fixed-point seconds, the car's fixed-point position and heading.
 */
public final class DemoFrame
{
	public int time;
	public int x;
	public int y;
	public int angle;
}
