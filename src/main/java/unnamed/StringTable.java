/*
 * Loads the 108 entries of a static string table from a resource holding two UTF strings: all the
 * entries joined together, and a string whose characters give each entry's length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
  public static String[] strings = new String[108];

  public static final void loadStrings(String stringBundle)
    throws IOException
  {
    InputStream is = strings.getClass().getResourceAsStream(stringBundle);

    if (is == null) {
      throw new IOException(stringBundle + ": File not found");
    }

    DataInputStream dis = new DataInputStream(is);

    String table;
    String lengths;
    try
    {
      table = dis.readUTF();
      lengths = dis.readUTF();
    }
    finally {
      dis.close();
    }

    // each char of the second string is the length of one entry in the first
    int n = lengths.length();
    // Any other count throws before strings is touched. A length that runs past the table throws
    // midway and leaves the earlier entries replaced.
    if (n != 108) {
      throw new IOException("Wrong string count: " + n);
    }

    int pos = 0;
    for (int i = 0; i < 108; i++) {
      // Example: length characters with values 3 and 6 over "YesCancel" give "Yes" and "Cancel".
      int length = lengths.charAt(i);
      strings[i] = table.substring(pos, pos + length);
      pos += length;
    }
  }
}
