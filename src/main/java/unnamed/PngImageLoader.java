/*
 * Reads palette-indexed image files and turns their frames into MIDP images by writing a complete
 * PNG in memory. A file starts with an entry count byte and one two-byte size per entry, and the
 * entries follow in that order. The last entry holds the palette, so the loaders walk the size
 * table to find a frame's offset or the palette. Frames are decoded by ImageFrame and passed, with
 * a palette and transform bits, to buildImage, which applies rotation, mirroring, colour effects
 * and transparency. Each loader catches its own errors, logs them and returns null or a partly
 * filled array.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PngImageLoader
{
  public static final byte[] readPalette(final DataInputStream dis)
  {
    byte[] palette = null;

    try
    {
      // One count byte, then three bytes per colour. A count of 0 is rejected and logged, and null
      // is returned.
      int colors = dis.readUnsignedByte();

      if (colors == 0) throw new Exception("empty palette!");
      palette = new byte[colors * 3];
      dis.readFully(palette);
    }
    catch (Exception e)
    {
      palette = null;

      Log.write("error reading palette - " + e);
    }

    return palette;
  }

  public static final byte[] loadPalette(String file)
  {
    byte[] palette = null;
    DataInputStream dis = null;

    try
    {
      dis = new DataInputStream(file.getClass().getResourceAsStream(file));

      int imageCount = dis.readUnsignedByte();

      int length = 0;
      byte[] data = new byte[2];

      // Only the first imageCount - 1 sizes are summed, since those entries are the frames that
      // precede the palette.
      for (int i = 0; i < imageCount - 1; i++)
      {
        dis.readFully(data);

        length += ByteCodec.readUnsignedShort(data, 0);
      }

      // the palette follows the last image
      dis.skipBytes(2 + length);

      palette = readPalette(dis);
    }
    catch (Exception e)
    {
      palette = null;

      Log.write("Error loading palette from " + file + " - " + e);
    }
    finally
    {
      try { dis.close(); } catch (Exception e) { }
    }

    return palette;
  }

  public static final ImageFrame loadFrame(String file, int frameIndex)
  {
    ImageFrame frame = null;
    DataInputStream dis = null;

    try
    {
      dis = new DataInputStream(file.getClass().getResourceAsStream(file));

      int imageCount = dis.readUnsignedByte();

      if ((frameIndex < 0) || (frameIndex > imageCount - 1)) throw new Exception("image index out of bounds");

      int imageStart = 0;
      byte[] data = new byte[2];

      for (int i = 0; i < frameIndex; i++)
      {
        dis.readFully(data);

        imageStart += ByteCodec.readUnsignedShort(data, 0);
      }

      dis.readFully(data);

      int imageSize = ByteCodec.readUnsignedShort(data, 0);

      // Skips the rest of the size table plus the preceding frames. Example: with 4 entries and
      // frameIndex 1, two size entries are still unread, so the skip is imageStart + (4 - 1 - 1) *
      // 2 = imageStart + 4 bytes. Additive operators bind tighter than the shift.
      dis.skipBytes(imageStart + (imageCount - 1 - frameIndex << 1));

      frame = new ImageFrame();

      frame.read(dis, imageSize);
    }
    catch (Exception e)
    {
      frame = null;

      Log.write("Error loading image " + frameIndex + " from " + file + " - " + e);
    }
    finally
    {
      try { dis.close(); } catch (Exception e) { }
    }

    return frame;
  }

  public static final Image[] loadImages(String file, byte[] palette, int transformFlags)
  {
    if ((file == null) || (palette == null)) { return null;
    }

    DataInputStream dis = null;
    Image[] images = null;

    try
    {
      dis = new DataInputStream(file.getClass().getResourceAsStream(file));

      int imageCount = dis.readUnsignedByte();

      // At least one frame plus the palette entry is required.
      if (imageCount < 2) throw new Exception("imageCount is invalid");

      byte[] data = new byte[2];
      int[] rawSizes = new int[imageCount - 1];

      for (int i = 0; i < imageCount - 1; i++)
      {
        dis.readFully(data);

        rawSizes[i] = ByteCodec.readUnsignedShort(data, 0);
      }

      // Skips the palette's size entry, which ends the table, so frame data starts right after.
      dis.skipBytes(2);

      images = new Image[imageCount - 1];

      for (int i = 0; i < imageCount - 1; i++)
      {
        ImageFrame frame = new ImageFrame();

        frame.read(dis, rawSizes[i]);

        // All frames share one palette and one set of transform bits.
        images[i] = buildImage(palette, frame.pixels, frame.transparentIndex, transformFlags);
      }
    }
    catch (Exception e)
    {
      Log.write("Error loading images from " + file + " - " + e);
    }
    finally
    {
      try { dis.close(); } catch (Exception e) { }
    }

    return images;
  }

  public static final Image[] loadImagesSelected(String file, byte[] palette, Vector frames, Vector transforms)
  {
    if ((file == null) || (palette == null) || (frames == null) || (transforms == null)) { return null;
    }

    DataInputStream dis = null;
    Image[] images = null;

    try
    {
      dis = new DataInputStream(file.getClass().getResourceAsStream(file));

      int imageCount = dis.readUnsignedByte();

      if (imageCount < 2) throw new Exception("imageCount is invalid");

      byte[] data = new byte[2];
      // This loader also reads the palette's size, so the stream ends up at frame 0 and indices
      // may reach imageCount - 1.
      int[] rawSizes = new int[imageCount];

      for (int i = 0; i < imageCount; i++)
      {
        dis.readFully(data);

        rawSizes[i] = ByteCodec.readUnsignedShort(data, 0);
      }

      // Results follow the order of frames, and transforms.elementAt(j) gives the bits for
      // frames.elementAt(j). An index outside the file throws before any frame is read, leaving an
      // all-null array.
      images = new Image[frames.size()];

      boolean[] selected = new boolean[imageCount];

      for (int i = 0; i < imageCount; i++) selected[i] = false;
      for (int i = 0; i < frames.size(); i++) selected[((Integer)frames.elementAt(i)).intValue()] = true;

      for (int i = 0; i < imageCount; i++)
      {
        if (selected[i])
        {
          ImageFrame frame = new ImageFrame();

          // Entries must be read or skipped in file order, so each frame is read once and then
          // built for every request that names it, duplicates included.
          frame.read(dis, rawSizes[i]);

          for (int j = 0; j < frames.size(); j++)
          {
            if (((Integer)frames.elementAt(j)).intValue() == i) {
              images[j] = buildImage(palette, frame.pixels, frame.transparentIndex, ((Integer)transforms.elementAt(j)).intValue());
            }
          }
        }
        else {
          dis.skip(rawSizes[i]);
        }
      }
    }
    catch (Exception e)
    {
      Log.write("Error loading images from " + file + " - " + e);
    }
    finally
    {
      try { dis.close(); } catch (Exception e) { }
    }

    return images;
  }

  public static final Image[] loadImagesAllFrames(String file, byte[] palette)
  {
    if ((file == null) || (palette == null)) { return null;
    }

    DataInputStream dis = null;
    Image[] images = null;

    try
    {
      dis = new DataInputStream(file.getClass().getResourceAsStream(file));

      int imageCount = dis.readUnsignedByte();

      if (imageCount < 2) throw new Exception("imageCount is invalid");

      byte[] data = new byte[2];
      int[] rawSizes = new int[imageCount - 1];

      for (int i = 0; i < imageCount - 1; i++)
      {
        dis.readFully(data);

        rawSizes[i] = ByteCodec.readUnsignedShort(data, 0);
      }

      dis.skipBytes(2);

      // four variants of each frame: untransformed, rotated, turned around and rotated the other way
      images = new Image[(imageCount - 1) * 4];

      for (int i = 0; i < imageCount - 1; i++)
      {
        ImageFrame frame = new ImageFrame();

        frame.read(dis, rawSizes[i]);

        // Variant blocks are imageCount - 1 long: with 3 frames, frame 1 lands at 1, 4, 7 and 10.
        images[i] = buildImage(palette, frame.pixels, frame.transparentIndex, 0);
        images[(i + (imageCount - 1))] = buildImage(palette, frame.pixels, frame.transparentIndex, 4);
        images[(i + 2 * (imageCount - 1))] = buildImage(palette, frame.pixels, frame.transparentIndex, 8);
        images[(i + 3 * (imageCount - 1))] = buildImage(palette, frame.pixels, frame.transparentIndex, 16);
      }
    }
    catch (Exception e)
    {
      Log.write("Error loading images from " + file + " - " + e);
    }
    finally
    {
      try { dis.close(); } catch (Exception e) { }
    }

    return images;
  }

  public static final Image buildImage(byte[] byte_palette, byte[][] pixels, int transparentIndex, int transformFlags)
  {
    byte[] png = null;

    // pixels is indexed as [row][column] and must hold at least one row.
    int height = pixels.length;
    int width = pixels[0].length;

    // quarter turns swap the image dimensions
    if ((transformFlags & 0x4) != 0 || (transformFlags & 0x10) != 0) {
      int t = width;
      width = height;
      height = t;
    }

    int byte_palette_size = byte_palette.length;
    // When true, a tRNS chunk is written and the pixel indices for entry 0 and transparentIndex
    // are exchanged.
    boolean setTransparentColor = (transparentIndex >= 0) && (transparentIndex < byte_palette_size);

    // every scanline starts with a filter byte
    int byte_pixel_size = width * height + height;

    int pngSize = 93;

    pngSize += byte_palette_size;
    pngSize += byte_pixel_size;

    if (setTransparentColor) {
      // These are the length, type, single alpha byte and CRC of the tRNS chunk.
      pngSize += 13;
    }

    png = new byte[pngSize];

    int pngIndex = 0;

    // PNG signature
    ByteCodec.writeInt(png, 0, -1991225785);

    pngIndex += 4;

    ByteCodec.writeInt(png, 4, 218765834);

    pngIndex += 4;

    // IHDR chunk
    ByteCodec.writeInt(png, 8, 13);

    pngIndex += 4;

    ByteCodec.writeInt(png, 12, 1229472850);

    pngIndex += 4;

    ByteCodec.writeInt(png, 16, width);

    pngIndex += 4;

    ByteCodec.writeInt(png, 20, height);

    pngIndex += 4;

    // bit depth
    png[pngIndex] = 8;

    pngIndex++;

    // colour type: indexed
    png[pngIndex] = 3;

    pngIndex++;

    // compression, filter and interlace methods
    ByteCodec.writeInt24(png, 26, 0);

    pngIndex += 3;

    // Chunk CRCs cover the type field and the data but not the length, here 4 + 13 = 17 bytes from
    // offset 12.
    ByteCodec.writeInt(png, 29, Crc32.crc(png, 12, 17));

    pngIndex += 4;

    // PLTE chunk
    ByteCodec.writeInt(png, 33, byte_palette_size);

    pngIndex += 4;

    ByteCodec.writeInt(png, 37, 1347179589);

    pngIndex += 4;

    // Bits from 0x20 upward select colour effects. They change only the palette and are applied in
    // the order grayscale, darker, brighter, contrast.
    boolean colorEffectGrayscale = (transformFlags & 0x20) != 0;
    boolean colorEffectDarker = (transformFlags & 0x40) != 0;
    boolean effectBrighter = (transformFlags & 0x80) != 0;
    boolean effectContrast = (transformFlags & 0x100) != 0;

    if ((!colorEffectGrayscale) && (!colorEffectDarker) && (!effectBrighter) && (!effectContrast)) {
      System.arraycopy(byte_palette, 0, png, pngIndex, byte_palette_size);
      pngIndex += byte_palette_size;
    }
    else {
      for (int j = 0; j < byte_palette_size; j += 3) {
        int r = ByteCodec.readUnsignedByte(byte_palette, j);
        int g = ByteCodec.readUnsignedByte(byte_palette, j + 1);
        int b = ByteCodec.readUnsignedByte(byte_palette, j + 2);

        if (colorEffectGrayscale) {
          // Grayscale takes the integer mean, e.g. (100 + 50 + 30) / 3 = 60 for all three
          // channels.
          r = (r + g + b) / 3;
          b = r;
          g = r;
        }

        if (colorEffectDarker) {
          // Darker keeps roughly two fifths: 200 loses 200 / 5 * 3 = 120 and becomes 80.
          r -= r / 5 * 3;
          g -= g / 5 * 3;
          b -= b / 5 * 3;
        }

        if (effectBrighter) {
          // Brighter triples each channel and clamps it: 60 becomes 180, while 100 would be 300
          // and is clamped to 255.
          r += (r << 1);
          g += (g << 1);
          b += (b << 1);
          if (r > 255) r = 255;
          if (g > 255) g = 255;
          if (b > 255) b = 255;
        }

        if (effectContrast) {
          // Contrast moves a third of green and blue into red: r 100, g 90, b 60 becomes 150, 60,
          // 40.
          int tmp_g = g / 3;
          int tmp_b = b / 3;
          r += tmp_g + tmp_b;
          if (r > 255) r = 255;
          g -= tmp_g;
          b -= tmp_b;
        }

        png[pngIndex] = (byte)r;
        pngIndex++;

        png[pngIndex] = (byte)g;
        pngIndex++;

        png[pngIndex] = (byte)b;
        pngIndex++;
      }
    }

    // move the transparent colour to palette entry 0
    if (setTransparentColor) {
      // The palette was just written, so it starts byte_palette_size bytes back. The swap uses the
      // colours after any effect.
      int byte_palette_offset = pngIndex - byte_palette_size;
      int transColorIndex = byte_palette_offset + transparentIndex * 3;

      int rt = ByteCodec.readUnsignedByte(png, transColorIndex);
      int gt = ByteCodec.readUnsignedByte(png, transColorIndex + 1);
      int bt = ByteCodec.readUnsignedByte(png, transColorIndex + 2);

      png[transColorIndex] = png[byte_palette_offset];
      png[(transColorIndex + 1)] = png[(byte_palette_offset + 1)];
      png[(transColorIndex + 2)] = png[(byte_palette_offset + 2)];

      png[byte_palette_offset] = (byte)rt;
      png[(byte_palette_offset + 1)] = (byte)gt;
      png[(byte_palette_offset + 2)] = (byte)bt;
    }

    // This CRC starts at the PLTE type field, four bytes before the palette.
    ByteCodec.writeInt(png, pngIndex, Crc32.crc(png, pngIndex - byte_palette_size - 4, 4 + byte_palette_size));

    pngIndex += 4;

    // tRNS chunk: palette entry 0 fully transparent
    if (setTransparentColor) {
      ByteCodec.writeInt(png, pngIndex, 1);

      pngIndex += 4;

      ByteCodec.writeInt(png, pngIndex, 1951551059);

      pngIndex += 4;

      // Entries beyond the tRNS values stay opaque, so only entry 0 becomes transparent; that is
      // why the colour was moved there.
      png[pngIndex] = 0;

      pngIndex++;

      ByteCodec.writeInt(png, pngIndex, Crc32.crc(png, pngIndex - 1 - 4, 5));

      pngIndex += 4;
    }

    // IDAT chunk holding a single uncompressed zlib block
    ByteCodec.writeInt(png, pngIndex, 7 + byte_pixel_size + 4);

    pngIndex += 4;

    ByteCodec.writeInt(png, pngIndex, 1229209940);

    pngIndex += 4;

    int blockSize;

    // zlib header followed by the final stored block marker
    ByteCodec.writeInt24(png, pngIndex, 7904257);

    pngIndex += 3;

    // stored block length is little endian
    blockSize = swap16(byte_pixel_size);

    // The stored block holds every scanline, so byte_pixel_size must fit in 16 bits, since swap16
    // keeps only the low 16. Example: 10 by 4 pixels give 40 + 4 = 44 bytes, swapped to 0x2C00.
    ByteCodec.writeShort(png, pngIndex, blockSize);

    pngIndex += 2;

    // NLEN is the ones' complement of LEN, as the stored-block format requires.
    ByteCodec.writeShort(png, pngIndex, blockSize ^ 0xFFFFFFFF);

    pngIndex += 2;

    // Bit 0x1 reverses each row's columns and 0x2 reverses the row order. Bits 0x4, 0x8 and 0x10
    // map output positions back to source pixels for a clockwise quarter turn, a half turn and a
    // counter-clockwise quarter turn.
    boolean transformVFlip = (transformFlags & 0x1) != 0;
    boolean transformHFlip = (transformFlags & 0x2) != 0;
    boolean transformCW = (transformFlags & 0x4) != 0;
    boolean transformING = (transformFlags & 0x8) != 0;
    boolean transformCCW = (transformFlags & 0x10) != 0;

    for (int i = 0; i < height; i++) {
      // Filter type 0, so the scanline bytes are the raw palette indices.
      png[pngIndex] = 0;

      pngIndex++;

      for (int j = 0; j < width; j++) {
        // x is the source row and y the source column for output row i, column j. Example with bit
        // 0x4: a source of 2 rows and 3 columns gives 3 rows of 2, and output (0, 0) reads source
        // row 2 - (1 + 0) = 1, column 0.
        int x = i;
        int y = j;

        if (transformVFlip) {
          y = width - y - 1;
        }
        if (transformHFlip) {
          x = height - x - 1;
        }
        if (transformCW) {
          x = width - (1 + y);
          y = i;
        }
        if (transformING) {
          x = height - (1 + x);
          y = width - (1 + y);
        }
        if (transformCCW) {
          y = height - (1 + x);
          x = j;
        }

        int pixel = ByteCodec.readUnsignedByte(pixels[x], y);

        // swap indices to match the reordered palette
        if (setTransparentColor)
        {
          if (pixel == transparentIndex) {
            pixel = 0;
          }
          else if (pixel == 0) {
            pixel = transparentIndex;
          }
        }

        png[pngIndex] = (byte)pixel;

        pngIndex++;
      }
    }

    // The Adler-32 of the uncompressed zlib data, filter bytes included, closes the zlib stream.
    ByteCodec.writeInt(png, pngIndex, adler32(png, pngIndex - byte_pixel_size, byte_pixel_size));

    pngIndex += 4;

    // The IDAT CRC starts back at its type field: 4 checksum bytes, then the pixels, then 2 + 2 +
    // 3 header bytes, then 4 for the type.
    ByteCodec.writeInt(png, pngIndex, Crc32.crc(png, pngIndex - 4 - byte_pixel_size - 2 - 2 - 3 - 4, 11 + byte_pixel_size + 4));

    pngIndex += 4;

    // IEND chunk
    ByteCodec.writeInt(png, pngIndex, 0);

    pngIndex += 4;

    ByteCodec.writeInt(png, pngIndex, 1229278788);

    pngIndex += 4;

    ByteCodec.writeInt(png, pngIndex, -1371381630);

    return Image.createImage(png, 0, pngSize);
  }

  /**
   * a starts at 1 and b sums the running a, both mod 65521, with bytes taken unsigned. Example:
   * bytes 0 and 1 give a = 2 and b = 1 + 2 = 3, so the result is (3 << 16) + 2.
   */
  private static int adler32(byte[] data, int start, int length)
  {
    int a  = 1; int b = 0;

    for (int i = 0; i < length; i++) {
      int value = data[(i + start)];
      if (value < 0) value += 256;
      a = (a + value) % 65521;
      b = (b + a) % 65521;
    }

    return (b << 16) + a;
  }

  /**
   * Swaps the two low bytes and drops higher bits: 0x012C becomes 0x2C01.
   */
  private static int swap16(int n)
  {
    int x = n << 8;

    x |= (n >> 8 & 0xFF);

    return x & 0xFFFF;
  }
}
