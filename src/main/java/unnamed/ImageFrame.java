/*
 * Decodes one palette-indexed image frame from a stream: a column count, an optional tagged block
 * of user data, then the pixel rows, one index byte per pixel. The user data may give the
 * transparent palette index and the row count. Without a row count, the rows are derived from the
 * frame's byte length. Any read or format error is logged, which leaves the fields set so far and
 * pixels possibly null.
 */
package unnamed;

import java.io.DataInputStream;

public final class ImageFrame
{
  public byte[][] pixels;
  public byte[] userData;
  public int columns;
  public int rows;
  public int transparentIndex;

  public final void read(DataInputStream dis, int length)
  {
    this.pixels = null;
    this.userData = null;
    this.columns = 0;
    this.rows = 0;
    // Every field is reset first, so a reused frame never keeps values from an earlier read.
    this.transparentIndex = -1;
    try
    {
      this.columns = dis.readUnsignedByte();

      int userDataSize = 0;

      if ((userDataSize = dis.readByte()) > 0)
      {
        this.userData = new byte[userDataSize];

        dis.readFully(this.userData);

        int index = 0;

        while (index < userDataSize) {
          byte tag = this.userData[index++];

          // Tags 0 and 4 consume one value byte and tags 1 to 3 skip eight. Any other tag advances
          // past the tag byte only.
          switch (tag)
          {
          case 0:
            this.transparentIndex = ByteCodec.readUnsignedByte(this.userData, index);

            index++;

            break;

          case 4:
            this.rows = ByteCodec.readUnsignedByte(this.userData, index++);

            break;

          case 1:
          case 2:
          case 3:
            index += 8;

            break;

          // end of user data
          case 5:
            index = userDataSize;

            break;
          }
        }
      }

      if (this.rows == 0)
      {
        if (length > 0)
        {
          // Example: length 101, no user data and 10 columns give (101 - 1 - 0) / 10 = 10 rows. A
          // remainder is dropped, and 0 columns throws and is logged.
          this.rows = ((length - 1 - userDataSize) / this.columns);
        }
        else {
          throw new Exception("length not specified and no height in user data!");
        }
      }

      this.pixels = new byte[this.rows][this.columns];

      for (int i = 0; i < this.rows; i++)
      {
        dis.readFully(this.pixels[i]);
      }
    } catch (Exception e) {
      Log.write("error reading image - " + e);
    }
  }
}
