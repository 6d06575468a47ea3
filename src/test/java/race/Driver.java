/*
 * Builds a loop of waypoints from the engine's track once, at construction, then steers the car by
 * holding and letting go of the four direction keys, one frame at a time, until a caller's
 * condition holds or the time runs out. Each road adds three points: the middle of its start edge,
 * the middle of its end edge, and a point on the following turn's mid-radius circle between that
 * end and the next road's start. lapUntil follows those points in order and towards aims at one
 * fixed point. Both run through driveUntil, which sends only key changes, tracked in held, and
 * lets every key go on success or timeout.
 */
package race;

import static race.Phone.DOWN;
import static race.Phone.LEFT;
import static race.Phone.RIGHT;
import static race.Phone.UP;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the race with the phone's keys, reading the car's position: round the loaded track along
 * its roads and turns, or towards a point.
 */
final class Driver {
	private final Phone phone;
	private final Class<?> engine;
	/**
	 * Three points per road, in track order: start edge, end edge, then the point inside the turn
	 * that follows.
	 */
	private final List<double[]> route = new ArrayList<>();
	/**
	 * Index in route of the point being aimed at.
	 */
	private int next;
	/**
	 * Which of KEYS is down now; index k here matches KEYS[k].
	 */
	private final boolean[] held = new boolean[4];
	private static final int[] KEYS = { LEFT, RIGHT, UP, DOWN };
	/**
	 * Target velocity in whole units. Up is held below it, down above speed + 20, and neither in
	 * the 20-wide band between.
	 */
	double speed = 100;

	Driver(Phone phone) {
		this.phone = phone;
		engine = phone.type("unnamed.GameEngine");
		Object track = phone.get(engine, "track");
		Object[] roads = (Object[]) phone.get(track, "roads");
		Object[] turns = (Object[]) phone.get(track, "turns");
		int n = roads.length;
		for (int k = 0; k < n; k++) {
			// Vertices 0 and 3 bound a road's start edge and 1 and 2 its end edge. The % n wraps
			// so the last road links to the first.
			double[] start = end(roads[k], 0, 3), end = end(roads[k], 1, 2), nextStart = end(roads[(k + 1) % n], 0, 3);
			// The turn at k + 1 is the one taken between road k and road k + 1.
			Object turn = turns[(k + 1) % n];
			double cx = (Short) phone.get(turn, "centerX"), cy = (Short) phone.get(turn, "centerY");
			// The average of the two radii puts the point in the middle of the turn's band.
			double radius = ((Short) phone.get(turn, "innerRadius") + (Short) phone.get(turn, "outerRadius")) / 2.0;
			// The sum of the two vectors from the centre, to this road's end and to the next
			// road's start, points between them. With centre (0,0), end (100,0), next start
			// (0,100) and radius 50: b is (100,100), length 141.4, point (35.4,35.4).
			double bx = end[0] - cx + nextStart[0] - cx, by = end[1] - cy + nextStart[1] - cy;
			double length = Math.hypot(bx, by);
			route.add(start);
			route.add(end);
			route.add(new double[] { cx + radius * bx / length, cy + radius * by / length });
		}
		// The first target is road 0's end; its start is passed over.
		next = 1;
	}

	private double[] end(Object road, int a, int b) {
		short[] x = (short[]) phone.get(road, "vertexX"), y = (short[]) phone.get(road, "vertexY");
		// Averages vertices a and b, giving the middle of that edge.
		return new double[] { (x[a] + x[b]) / 2.0, (y[a] + y[b]) / 2.0 };
	}

	Object car() { return phone.get(engine, "car"); }

	/**
	 * posX is 16.16 fixed point; dividing by 65536 gives units.
	 */
	double x() { return (Integer) phone.get(car(), "posX") / 65536.0; }

	double y() { return (Integer) phone.get(car(), "posY") / 65536.0; }

	double heading() { return (Integer) phone.get(car(), "heading") / 65536.0; }

	double velocity() { return (Integer) phone.get(car(), "velocity") / 65536.0; }

	int lap() { return (Integer) phone.get(engine, "lapCount"); }

	byte state() { return (Byte) phone.get(engine, "state"); }

	/** Follows the track until the condition holds; fails after the given time. */
	void lapUntil(BooleanSupplier done, long millis) {
		driveUntil(() -> {
			double[] target = route.get(next);
			// Within 40 units the next point is taken, and the modulo wraps round so driving can
			// go on past a lap.
			if (Math.hypot(target[0] - x(), target[1] - y()) < 40) {
				next = (next + 1) % route.size();
			}
			return route.get(next);
		}, done, millis);
	}

	/** Heads for a point until the condition holds. */
	void towards(double tx, double ty, BooleanSupplier done, long millis) {
		driveUntil(() -> new double[] { tx, ty }, done, millis);
	}

	private void driveUntil(java.util.function.Supplier<double[]> target, BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// On timeout the keys are let go before failing, so no key stays down for later steps.
			if (System.currentTimeMillis() > end) {
				release();
				throw new AssertionError("the car did not get there: at " + (int) x() + "," + (int) y() + " lap " + lap());
			}
			double[] t = target.get();
			// Bearing to the target minus the heading, both in degrees.
			double error = Math.toDegrees(Math.atan2(t[1] - y(), t[0] - x())) - heading();
			// Brings the error into -180 to 180, so the shorter way round is turned. Java's %
			// keeps the sign: -370 gives -10, then 530, then 170, then -10.
			error = ((error % 360) + 540) % 360 - 180;
			// Within 4 degrees either way neither left nor right is held.
			key(0, error < -4);
			key(1, error > 4);
			key(2, velocity() < speed);
			key(3, velocity() > speed + 20);
			// One frame per step, so each key change reaches the game before the car is read
			// again.
			phone.waitFrames(1);
		}
		release();
	}

	void release() {
		for (int k = 0; k < 4; k++) {
			key(k, false);
		}
		// Two frames give the game time to see the releases.
		phone.waitFrames(2);
	}

	private void key(int k, boolean down) {
		// Only a change is sent, so a held key gets no repeated keyDown.
		if (down != held[k]) {
			held[k] = down;
			if (down) {
				phone.keyDown(KEYS[k]);
			} else {
				phone.keyUp(KEYS[k]);
			}
		}
	}

	/** Waits for the traffic lights, then for racing. */
	void waitForGreen() {
		// State 2 must come within 12 seconds.
		phone.await(() -> state() == 2, 12000);
	}
}
