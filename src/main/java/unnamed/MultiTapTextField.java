/*
 * Implements multi-tap letter entry on top of a blinking text line, where each of eight key masks
 * maps to a group of letters. In mode 0 a press appends the group's first letter, and for groups
 * of several letters it switches to mode 1. In mode 1, repeated presses of the same key cycle that
 * last letter until 750 ms pass without a key, or until another key starts a new letter. After
 * every update the first character is upper-cased and the width is recomputed. The key with mask 2
 * deletes the last character and returns to mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class MultiTapTextField extends BlinkingText
{
  private int maxLength;
  private GameView keys;
  /**
   * 0 waits for a new letter; 1 holds a pending letter that further presses can still change.
   */
  private int mode = 0;
  private int timer;
  private int cycleIndex;

  public MultiTapTextField(GameView keys, String text, Font font, int color, int blinkInterval, int maxLength)
  {
    super(text, font, color, blinkInterval);
    this.keys = keys;
    this.maxLength = maxLength;

    this.cycleIndex = 0;
  }

  private static final int[] keyMasks = { 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536 };
  private int lastKeyIndex;
  private static final char[][] keyLetters = { { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' }, { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };

  public final void update(long dt)
  {
    super.update(dt);

    switch (this.mode)
    {
    case 0:
      if (this.text.length() < this.maxLength) {
        for (int i = 0; i < keyMasks.length; i++) {
          if (this.keys.isPressed(keyMasks[i])) {
            this.cycleIndex = 0;

            this.text = this.text + keyLetters[i][this.cycleIndex];
            this.cursorVisible = false;
            this.blinkTimer = 0;

            this.lastKeyIndex = i;
            if (keyLetters[this.lastKeyIndex].length > 1) {
              this.mode = 1;

              this.timer = 0;
            }
            // Setting i past the end stops the scan, so only the first pressed key in mask order
            // counts.
            i = keyMasks.length;
          }
        }
      }
      this.cursor = this.text.length();

      break;

    case 1:
      this.cursorVisible = false;
      this.blinkTimer = 0;

      this.timer = ((int)(this.timer + dt));

      for (int i = 0; i < keyMasks.length; i++) {
        if (this.keys.isPressed(keyMasks[i])) {
          this.timer = 0;
          if (this.lastKeyIndex == i) {
            // Example: on the p-q-r-s key cycleIndex goes 0, 1, 2, 3 and wraps to 0, so the fifth
            // press shows p again.
            if (this.cycleIndex < keyLetters[i].length - 1)
              this.cycleIndex += 1;
            else {
              this.cycleIndex = 0;
            }

            if (this.text.length() > 0)
            {
              this.text = this.text.substring(0, this.text.length() - 1) + keyLetters[i][this.cycleIndex];
            }
            else
            {
              this.text = "" + keyLetters[i][this.cycleIndex];
            }
          }
          else
          {
            this.cycleIndex = 0;
            if (this.text.length() < this.maxLength) {
              this.text = this.text + keyLetters[i][this.cycleIndex];
              this.lastKeyIndex = i;
              if (keyLetters[this.lastKeyIndex].length <= 1)
                this.mode = 0;
            }
            else {
              // At maxLength a different key appends nothing and just ends the pending letter.
              this.mode = 0;
            }
          }
          i = keyMasks.length;
        }
      }

      // the pending letter is accepted after 750 ms without a key press
      if (this.timer >= 750)
      {
        this.mode = 0;

        this.cursor = this.text.length();
      } else {
        // While a letter is pending, the cursor sits before the letter still being cycled.
        this.cursor = (this.text.length() - 1);
      }

      break;
    }

    if (this.text.length() > 0) {
      if (this.text.length() > 1)
        this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1, this.text.length());
      else {
        this.text = this.text.toUpperCase();
      }
    }
    this.width = this.font.stringWidth(this.text);

    if (this.keys.isPressed(2))
    {
      if (this.text.length() > 1)
        this.text = this.text.substring(0, this.text.length() - 1);
      else {
        this.text = "";
      }

      this.cursorVisible = true;
      this.blinkTimer = 0;
      this.mode = 0;

      // The width above was measured before this deletion, so it reflects the shortened text only
      // from the next update.
      this.cursor = this.text.length();
    }
  }
}
