/*
 * Loads one bitmap font resource and paints text by turning each glyph's alpha bytes into ARGB
 * pixels in the current Graphics color. load caches the base font in slot 0 and builds effect
 * variants that share its glyph tables by reference and differ only in the letter spacing, bold
 * and outline flags. A character maps to a glyph index by walking the contiguous ranges first,
 * then the single characters, and falls back to glyph 0. getCharWidth measures with the same
 * lookup that drawString uses to paint. drawString fills a static pixel buffer shared by every
 * variant, one glyph at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  public  static final Integer ZERO = new Integer(0);

  /**
   * Holds one glyph's pixels, so a glyph larger than 512 pixels (advance times height) cannot be
   * painted.
   */
  private static int[] rgbBuffer;
  /**
   * Indexed by the effects bits; slot 0 holds the base font that all variants share.
   */
  private static BitmapFont[] fontCache;

  /**
   * First character of each contiguous range; rangeLength at the same index says how many
   * consecutive characters, and so glyphs, that range covers.
   */
  private char[] rangeStart;
  private byte[] rangeLength;
  /**
   * Characters outside the ranges. Their glyphs come after all range glyphs, in this order.
   */
  private char[] singles;
  /**
   * Has one more entry than there are glyphs, and the last entry is the bitmap length, so glyph
   * g's byte count is offsets[g + 1] - offsets[g].
   */
  private int[] offsets;    // pixel offsets
  /**
   * Pixel width of each glyph; a glyph is advance columns by height rows.
   */
  private byte[] advances;
  /**
   * One alpha byte per pixel, row by row, each glyph directly after the previous one.
   */
  private byte[] bitmaps;
  private int height;
  /**
   * Row where bold splits a glyph into an upper part and a lower part.
   */
  private int baseline;
  /**
   * The outline effect fills row top + 2.
   */
  private int top;
  public boolean letterSpacing;
  private boolean bold;
  private boolean outline;

  /**
   * Returns the base font with no effects, or null if it could not be loaded.
   */
  public static BitmapFont getInstance() {
    return load(0);
  }

  /**
   * Every table is shared with original by reference, so variants cost only the three flags.
   */
  private BitmapFont(BitmapFont original, boolean letterSpacing,
                     boolean bold, boolean outline) {
    this.top = original.top;
    this.bitmaps = original.bitmaps;
    this.letterSpacing = letterSpacing;
    this.baseline = original.baseline;
    this.height = original.height;
    this.bold = bold;
    this.offsets = original.offsets;
    this.rangeStart = original.rangeStart;
    this.rangeLength = original.rangeLength;
    this.outline = outline;
    this.singles = original.singles;
    this.advances = original.advances;
  }

  /**
   * @param effects 1 for letter spacing, 2 for bold, 4 for outline
   */
  public static final BitmapFont load(int effects) {
    BitmapFont font = null;

    // Any failure other than an IOException from the base load makes this return null, for example
    // an effects value outside the cache or a variant built on a null base font.
    try {
      if (rgbBuffer == null) {
        rgbBuffer = new int[512];
        fontCache = new BitmapFont[3 * 8];
      }

      font = fontCache[effects];
      // For effects 3, slot 3 is empty, so the base font is loaded into slot 0 if needed, and a
      // variant with letter spacing and bold is stored in slot 3.
      if (font == null) {   // this variant is not cached yet
        font = fontCache[0];
        if (font == null) {  // base font not loaded yet
          try {
            font = new BitmapFont("/font.cmf");
            fontCache[0] = font;
          } catch (IOException e) {}
        }

        // A failed base load leaves nothing cached, so a later call tries again.
        if (effects != 0) {
          font = new BitmapFont(font, (effects & 1) != 0, (effects & 2) != 0,
                                (effects & 4) != 0);
          fontCache[effects] = font;
        }
      }

      return font;
    } catch (Throwable t) {
      return null;
    }
  }

  private BitmapFont(String resourcePath) throws IOException {
    InputStream stream = getClass().getResourceAsStream(resourcePath);
    try {
      readFont(stream);
    } finally {
      stream.close();
    }
  }

  /**
   * Reads, in order: height byte, top byte, range count byte, then a char and a length byte for
   * each range, a short byte count of UTF-8 singles and their bytes, a short glyph count with one
   * advance byte per glyph, an unsigned short bitmap length, and the bitmap bytes.
   */
  private void readFont(InputStream in) throws IOException {
    System.gc();

    DataInputStream din;

    din = new DataInputStream(in);
    height = din.read();
    // Half the height, rounded down; height 13 gives 6.
    baseline = height >> 1;
    top = din.read();

    int count;
    rangeStart = new char[count = din.read()];
    rangeLength = new byte[count];
    for (int i = 0; i < count; i++) {
      rangeStart[i] = din.readChar();
      rangeLength[i] = (byte)din.read();
    }

    int bytesLength;
    byte[] bytes = new byte[bytesLength = din.readShort()];
    din.readFully(bytes);
    singles = new String(bytes, "UTF-8").toCharArray();

    int glyphCount;
    offsets = new int[(glyphCount = din.readShort()) + 1];
    advances = new byte[glyphCount];

    for (int i = 0, pos = 0, advance; i < glyphCount; i++) {
      offsets[i] = pos;
      advances[i] = (byte)(advance = din.read());
      // Each glyph takes advance times height bytes; advance 5 at height 12 moves pos on by 60.
      pos += advance * height;
    }
    // The final offset is the stored length, read as unsigned, not the running sum.
    offsets[glyphCount] = (bytesLength = din.readShort() & 0xffff);
    bitmaps = new byte[bytesLength];
    din.readFully(bitmaps);
  }

  /**
   * i counts the glyphs of the ranges passed over, so a character in range j maps to i + diff.
   * With ranges 'A' and 'a' of 26 each, 'c' gives 26 + 2 = 28.
   */
  public final int getCharWidth(char character) {
    if (character <= ' ') return advances[0];  // control characters and space use the first glyph

    int i = 0;
    for (int j = 0; j < rangeStart.length; j++) {
      int diff = character - rangeStart[j];
      int len = rangeLength[j];

      if (diff >= 0 && diff < len)
        return advances[i + diff];
      else
        i += len;
    }

    // Scans from the end, so if a character is listed twice, the later entry wins, as in
    // drawString.
    for (int j = singles.length - 1; j >= 0; j--)
      if (character == singles[j])
        return advances[i + j];

    return advances[0];
  }

  public final int getHeight() {
    return height;
  }

  public final int getStringWidth(String s) {
    return getStringWidth(s, 0, s.length());
  }

  /**
   * Letter spacing adds one pixel per character, matching the extra pixel drawString adds per
   * glyph. An empty span gives 0.
   */
  public final int getStringWidth(String s, int start, int end) {
    int sum = 0;
    for (int i = end - 1; i >= start; i--)
      sum += getCharWidth(s.charAt(i));
    if (letterSpacing) sum += end - start;
    return sum;
  }

  /**
   * Returns the x after the last glyph, in the caller's translated coordinates, or 0 when the line
   * lies outside the clip vertically.
   */
  public final synchronized int drawString(Graphics g, String s, int tx, int ty,
                                           int begin, int end) {
    int clipY;
    if (ty >= (clipY = g.getClipY()) + g.getClipHeight() ||
        ty + height <= clipY)  // y below the clip; or the line above the clip
      return 0;

    int color = g.getColor();

    int translationX = g.getTranslateX();
    int translationY = g.getTranslateY();
    // Moves to absolute coordinates and drops the translation, so the clip read next is in the
    // same space; the translation is restored before returning.
    tx += translationX;
    ty += translationY;
    g.translate(-translationX, -translationY);

    int clipX;
    int widthPlusClipX = (clipX = g.getClipX()) + g.getClipWidth();

    char character;
    for (int i = begin; i < end; i++) {
      // An exception for one character skips it and leaves tx unchanged, for example a glyph
      // bigger than the 512-entry buffer.
      try {
        character = s.charAt(i);

        int glyph = 0;
        boolean found = false;
        for (int k = 0; k < rangeStart.length; k++) {
          int diff = character - rangeStart[k];
          int len = rangeLength[k];

          if (diff >= 0 && diff < len) {
            glyph += diff;
            found = true;
            break;
          } else
            glyph += len;
        }
        if (!found) {
          for (int k = singles.length - 1; k >= 0; k--)
            if (character == singles[k]) {
              glyph += k;
              found = true;
              break;
            }
          if (!found) glyph = 0;   // unknown characters use the first glyph
        }

        int advance = advances[glyph];
        int txPlusAdvance = tx + advance;
        // Only glyphs that overlap the clip horizontally are turned into pixels; the others only
        // move tx.
        if (tx < widthPlusClipX && txPlusAdvance > clipX) {
          // Post-increment so offsets[glyph] on the next line is this glyph's end offset.
          int from = offsets[glyph++];

          // the glyph bytes are alpha values for the current color
          int length = offsets[glyph] - from;
          int k = 0;
          for (; length > 0; length--)
            rgbBuffer[k++] = (bitmaps[from++] & 0xff) << 24 | color;

          if (outline) {   // paint row top + 2 in solid color
            // With advance 6 and top 1, pixels 18 to 23 become fully opaque.
            int pixel = advance * (top + 2);
            for (int n = advance; n > 0; n--)
              rgbBuffer[pixel++] = 0xFF000000 | color;
          }

          // With letter spacing the glyph is drawn twice, one pixel apart, and tx ends one pixel
          // further on. Bold draws the upper half one pixel right of the lower half, which takes the
          // rows from baseline down.
          if (letterSpacing) {
            if (bold) {
              // With tx 10, the lower half is drawn at 10, the upper half at 12 and the whole
              // glyph at 11, and tx then advances from 11.
              drawAlpha(g, rgbBuffer, advance * baseline, advance, tx++, ty + baseline, advance,
                  height - baseline);
              drawAlpha(g, rgbBuffer, 0, advance, tx + 1, ty, advance, baseline);
              drawAlpha(g, rgbBuffer, 0, advance, tx, ty, advance, height);
            } else {
              drawAlpha(g, rgbBuffer, 0, advance, tx++, ty, advance, height);
              drawAlpha(g, rgbBuffer, 0, advance, tx, ty, advance, height);
            }
          } else if (bold) {
            // If the upper-half draw throws, it is dropped and the lower half is still drawn.
            try {
              drawAlpha(g, rgbBuffer, 0, advance, tx + 1, ty, advance, baseline);
            } catch (Exception e) {}
            drawAlpha(g, rgbBuffer, advance * baseline, advance, tx, ty + baseline, advance,
                height - baseline);
          } else
            drawAlpha(g, rgbBuffer, 0, advance, tx, ty, advance, height);

          tx += advance;
        } else {
          // An off-clip glyph moves tx by the same advance plus spacing pixel as a painted one.
          if (letterSpacing) txPlusAdvance++;
          tx = txPlusAdvance;
        }
      } catch (ArrayIndexOutOfBoundsException t) {
        // skip the glyph that can't be drawn
      } catch (Throwable t) {
        // skip the glyph that can't be drawn
      }

    }

    g.translate(translationX, translationY);

    // Converts back to the caller's translated coordinates.
    return tx - translationX;
  }

  public final int drawString(Graphics g, String s, int tx, int ty) {
    return drawString(g, s, tx, ty, 0, s.length());
  }

  /**
   * Returns the index just past the first character at or below space, or until if there is none;
   * "ab cd" from 0 to 5 gives 3.
   */
  public static int skipWord(String text, int from, int until) {
    for (char character; from < until; )
      if ((character = text.charAt(from)) <= ' ' ||
          from + 1 == until &&
      (character == '.' || character == ',' || character == ';' ||
           character == '?' || character == '!'))
        return from + 1;
      else
        from++;
    return from;   // == until
  }

  /**
   * Returns the first index whose character is above space, or until.
   */
  public static int skipSpaces(String text, int from, int until) {
    while (from < until && text.charAt(from) <= ' ') from++;
    return from;
  }

  /**
   * drawRGB with alpha, through an image: MicroEmulator's drawRGB copies the pixels without
   * blending them.
   */
  private static void drawAlpha(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
    // Copies w pixels from each of h rows, stepping scanlength through rgb from offset, into a
    // packed array; an offset of advance times baseline starts at the baseline row.
    int[] part = new int[w * h];
    for (int row = 0; row < h; row++)
      System.arraycopy(rgb, offset + row * scanlength, part, row * w, w);
    g.drawImage(Image.createRGBImage(part, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
  }
}
