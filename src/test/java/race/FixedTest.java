/*
 * Checks Fixed against hand-worked values: sine and cosine for negative angles and angles past one
 * turn, the shifts, the millisecond conversion, multiply and divide with negative and large
 * operands, square root, and the sine search in atan2 for every whole degree from -90 to 90.
 */
package race;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Fixed;

/** 16.16 fixed point, as the car, the replay and the turns use it. */
public class FixedTest {
	@Test
	public void sinAndCosTakeWholeDegreesOfAnySign() {
		// The tolerance covers truncation: sin(30) is just under 0.5, so 65536 times it casts to
		// 32767.
		assertEquals(32768.0, Fixed.sin(30), 2.0);
		assertEquals(-32768.0, Fixed.sin(-30), 2.0);
		assertEquals(65536.0, Fixed.sin(-270), 2.0);
		assertEquals(Fixed.cos(60), Fixed.cos(420));
		assertEquals(0.0, Fixed.cos(90), 2.0);
		assertEquals(-65536.0, Fixed.cos(-180), 2.0);
	}

	@Test
	public void conversionsAndArithmetic() {
		// 49152 is 0.75, dropped by the shift, leaving 100.
		assertEquals(100, Fixed.toShort(Fixed.fromInt(100) + 49152));
		// -98304 is -1.5. The arithmetic shift rounds towards negative infinity, giving -2.
		assertEquals(-2, Fixed.toInt(-98304));
		// 1500 << 16 is 98304000, and that divided by 1000 is 98304.
		assertEquals(98304, Fixed.fromMillis(1500));
		assertEquals(16384, Fixed.fromMillis(250));
		assertEquals(Fixed.fromInt(3), Fixed.mul(98304, Fixed.fromInt(2)));
		assertEquals(98304, Fixed.div(Fixed.fromInt(3), Fixed.fromInt(2)));
		assertEquals(-98304, Fixed.div(Fixed.fromInt(3), Fixed.fromInt(-2)));
		// Products past 32767 still come out: 300 * 300.
		assertEquals(Fixed.fromInt(90000), Fixed.mul(Fixed.fromInt(300), Fixed.fromInt(300)));
	}

	@Test
	public void sqrtAndTheAngleOfASine() {
		assertEquals(Fixed.fromInt(2), Fixed.sqrt(Fixed.fromInt(4)), 1.0);
		assertEquals(Fixed.fromInt(180), Fixed.sqrt(Fixed.fromInt(32400)), 1.0);
		for (int degrees = -90; degrees <= 90; degrees++) {
			assertEquals(degrees, Fixed.atan2(Fixed.sin(degrees)));
		}
		// Past 1.0 no sine is closer than that of 90 degrees.
		assertEquals(90, Fixed.atan2(70000));
	}
}
