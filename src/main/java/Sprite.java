import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads sprites from the packed image resource files and draws them, either
 * as 4444 pixel data or as vector shapes.
 */
public final class Sprite {
  short width = -1, height = -1;

  /**
   * Passed to the decoder as its key argument
   */
  private static final byte[] sentinel = { (byte) 255, (byte) 255 };

  /**
   * Opaque alpha for vector colours.
   */
  public static int colorBase = 0xff000000;
  boolean hidden = false;

  /**
   * Cached image for faster blitting
   */
  static Image cachedImage;

  /**
   * Pixel data of a single picture, format 0
   */
  short[] pixels;

  /**
   * Pixel data of each grid cell, format 1
   */
  short[][] frames;

  /**
   * Loader mode; only mode 1 loads and draws anything
   */
  static byte mode = 1;

  /**
   * Loader mode at the time this sprite was created
   */
  byte kind = mode;

  /**
   * Sprite format. 0 is a single picture, 1 means that the sprite gets split
   * into a grid of cells (sized by the pending cell size).
   */
  byte format = 0;

  /**
   * Number of cells
   */
  int frameCount = 1;

  /**
   * Number of columns of the grid
   */
  int columns = 1;

  /**
   * Number of rows of the grid
   */
  int rows = 1;

  /**
   * Cell width
   */
  int cellWidth = 1;

  /**
   * Cell height
   */
  int cellHeight = 1;

  /**
   * Does the sprite have a frame table?
   */
  boolean hasFrameTable = false;

  /**
   * Frame table data (if available)
   */
  byte[] frameTable = null;

  /**
   * Set to 1 when the next load should split the sprite into cells
   */
  static byte pendingFlag = 0;

  /**
   * Pending cell width
   */
  static int pendingCellWidth = 1;

  /**
   * Pending cell height
   */
  static int pendingCellHeight = 1;

  /**
   * When set, the next decode stores the colours found at overlayPoints
   */
  static boolean overlayDirty = false;

  /**
   * Colours picked at the overlay coordinates
   */
  static int[] overlayColors;

  /**
   * Overlay coordinates as x, y pairs
   */
  static short[] overlayPoints;

  /**
   * Red colour multiplier, 256 keeps the colour
   */
  static int scaleRed = 256;

  /**
   * Green colour multiplier, 256 keeps the colour
   */
  static int scaleGreen = 256;

  /**
   * Blue colour multiplier, 256 keeps the colour
   */
  static int scaleBlue = 256;

  /**
   * Special flags used by the next load
   */
  static int flags = 0;

  /**
   * Target width of the next load, -1 keeps the stored width
   */
  static int anchorX = -1;

  /**
   * Target height of the next load, -1 keeps the stored height
   */
  static int anchorY = -1;

  /**
   * Defines how transparent this sprite is (0..255)
   */
  static int alpha = 255;

  /**
   * id of the loaded sprite [0..n]
   */
  int index = -1;

  static final int maxX = GameCanvas.screenWidth;
  static final int maxY = GameCanvas.screenHeight;

  /**
   * Is the sprite made of vector shapes?
   */
  boolean isVector = false;

  /**
   * Vector data (if available)
   */
  byte[] data = null;

  /**
   * Copy of the entry header table, with room for up to 96 entries.
   */
  static final byte[] header = new byte[96];
  static short initialWidth = -1, initialHeight = -1;

  /**
   * Sprite resource object.
   */
  static InputStream stream;

  /**
   * Resource prefix
   */
  private static String resourceBase = "/i";

  private static int chunkIndex = 0;
  private static int chunkPos = 0;
  private static char chunkLetter = 'A';

  /**
   * Drops the cached image.
   */
  static void releaseCachedImage() {
    cachedImage = null;
    collectGarbage();
  }

  /**
   * Takes over the pending cell split settings.
   */
  private void applyPending() {
    format = pendingFlag;
    pendingFlag = 0;
    cellWidth = pendingCellWidth;
    cellHeight = pendingCellHeight;
  }

  Sprite() {
    kind = mode;
  }

  /**
   * Sets the colour multipliers used by the next load.
   */
  static void setScale(int red, int green, int blue) {
    scaleRed = red;
    scaleGreen = green;
    scaleBlue = blue;
  }

  /**
   * Sets the special flags used by the next load.
   */
  static void setFlags(int newFlags) {
    flags = newFlags;
  }

  /**
   * Restores the default load settings.
   */
  static void resetDefaults() {
    scaleRed = 256;
    scaleGreen = 256;
    scaleBlue = 256;
    flags = 0;
    anchorX = -1;
    anchorY = -1;
    alpha = 255;
  }

  /**
   * Loads a sprite using the current load settings.
   * @param resourceIndex
   *            The id of the sprite to load
   * @return The loaded sprite
   */
  static Sprite loadSprite(int resourceIndex) {
    collectGarbage();
    Sprite tmp = new Sprite();
    tmp.index = resourceIndex;
    switch (mode) {
    case 1:
      tmp.decodeFrame(resourceIndex, sentinel, scaleRed, scaleGreen, scaleBlue, anchorX,
          anchorY, flags);
      // Flag 0x4000 renders the sprite once into the shared cachedImage and drops its pixel data.
      // After that it draws only with encoding 0x4000, and a later load with this flag replaces
      // the image.
      if ((flags & 0x4000) > 0) {
        // A new mutable image starts out white, so transparent pixels stay white in the cache.
        cachedImage = Image.createImage(tmp.width, tmp.height);
        // Encoding 0 draws from the pixel data, since bit 0x4000 is not set.
        tmp.drawTransformed(cachedImage.getGraphics(), 0, 0, 0);
        tmp.pixels = null;
      }
      break;
    default:
      break;
    }
    collectGarbage();
    return tmp;
  }

  /**
   * Loads a sprite split into a grid of divX by divY cells.
   * @param loadId
   *            The id of the sprite to load
   * @param splitID
   *            Not used
   * @param divX
   *            The horizontal divisor
   * @param divY
   *            The vertical divisor
   * @return The loaded sprite
   */
  static Sprite loadSplit(int loadId, int splitID, int divX, int divY) {
    short[] dims = size(loadId);

    // Integer division: a width of 100 split 3 ways gives cells 33 wide.
    return loadCells(loadId, splitID, dims[0] / divX, dims[1] / divY);
  }

  /**
   * Loads a sprite split into cells of the given size.
   * @param loadId
   *            The id of the sprite to load
   * @param splitID
   *            Not used
   * @param width
   *            The cell width
   * @param depth
   *            The cell height
   * @return The loaded sprite
   */
  private static Sprite loadCells(int loadId, int splitID, int width, int depth) {
    collectGarbage();
    Sprite spr;
    spr = new Sprite();
    spr.index = loadId;
    switch (mode) {
    case 1:
      // decodeFrame picks these up through applyPending.
      pendingFlag = 1;
      pendingCellWidth = width;
      pendingCellHeight = depth;
      spr.decodeFrame(loadId, sentinel, scaleRed, scaleGreen, scaleBlue, anchorX,
          anchorY, flags);
      break;
    default:
      break;
    }
    if (spr.hasFrameTable) {
      // A frame table sets the grid size in place of the computed one.
      spr.columns = fromSigned(spr.frameTable[3]);
      spr.rows = fromSigned(spr.frameTable[4]);
    }
    return spr;
  }

  /**
   * Divides a value, rounding up.
   * @param value
   *            The base value.
   * @param scale
   *            The divisor.
   * @return The rounded up quotient.
   */
  private static int divideRoundingUp(int value, int scale) {
    // For example, 50 by 16 gives 4 and 48 by 16 gives 3. The divisor must not be 0.
    int r = value;
    if ((value % scale) > 0) {
      r = r - (r % scale);
      r += scale;
    }
    r /= scale;
    return r;
  }

  /**
   * Draws a sprite
   * @param g
   *            The graphics object to use
   * @param sprite
   *            The sprite to draw
   * @param x
   *            The coordinate x position
   * @param y
   *            The coordinate y position
   * @param encoding
   *            The anchor and flip flags
   */
  static final void drawSprite(Graphics g, Sprite sprite, int x, int y,
      int encoding) {
    if (sprite == null) {
      return;
    }
    sprite.drawTransformed(g, x, y, encoding);
  }

  /**
   * Draws one cell of a split sprite, or one shape group of a vector sprite.
   */
  final void drawFrame(Graphics g, int frame, int x, int y, int encoding) {
    if (hidden) {
      return;
    }
    if (hasFrameTable) {
      // The frame table maps a frame to a cell, and 255 marks a frame with nothing to draw.
      if (frame >= fromSigned(frameTable[0])) {
        return;
      }
      frame = fromSigned(frameTable[frame + 8]);
      if (frame == 255) {
        return;
      }
    } else if (frame >= frameCount) {
      return;
    }
    /* Anchor */

    int alignX, alignY;
    // Bits 0x100 and 0x8000 shift to the horizontal centre or right, and 0x200 and 0x10000 to the
    // vertical centre or bottom. Combinations not listed leave the position as it is.
    if ((encoding & 0x00018300) != 0) {
      alignX = 0;
      alignY = 0;

      switch (encoding & 0x00018300) {
      case 0x100:
        alignX = 1;
        break;
      case 0x200:
        alignY = 1;
        break;
      case 0x300:
        alignX = 1;
        alignY = 1;
        break;
      case 0x8000:
        alignX = 2;
        break;
      case 0x8200:
        alignX = 2;
        alignY = 1;
        break;
      case 0x10000:
        alignY = 2;
        break;
      case 0x10100:
        alignX = 1;
        alignY = 2;
        break;
      case 0x18000:
        alignX = 2;
        alignY = 2;
        break;
      default:
        break;
      }
      switch (alignY) {
      case 1:
        // Centring uses half a cell rounded down, so a height of 15 moves by 7.
        y -= cellHeight >> 1;
        break;
      case 2:
        y -= cellHeight;
        break;
      default:
        break;
      }
      switch (alignX) {
      case 1:
        x -= cellWidth >> 1;
        break;
      case 2:
        x -= cellWidth;
        break;
      default:
        break;
      }
    }
    if (isVector) {
      drawVectors(g, x, y, frame, encoding & 3);
      return;
    }
    // Sprites 90..95 are drawn without clipping
    if (index < 90 | index > 95) {
      // Cells that lie wholly off screen are skipped. maxX and maxY are fixed when the class
      // loads.
      if (x <= 0 - cellWidth) {
        return;
      }
      if (y <= 0 - cellHeight) {
        return;
      }
      if (x >= maxX) {
        return;
      }
      if (y >= maxY) {
        return;
      }
    }
    if (frame >= frameCount) {
      return;
    }
    int flags = 0;
    if ((encoding & 1) > 0) {
      flags = DirectGraphics.FLIP_HORIZONTAL;
    }
    if ((encoding & 2) > 0) {
      flags += DirectGraphics.FLIP_VERTICAL;
    }
    try {
      DirectGraphics direct = DirectUtils.getDirectGraphics(g);
      // Any exception while drawing is dropped, and the cell is simply not drawn.
      direct.drawPixels(frames[frame], true, 0, cellWidth, x, y, cellWidth,
          cellHeight, flags, 4444);
    } catch (Exception e) {
    }
  }

  private static void collectGarbage() {
    System.gc();
  }

  /**
   * Draws vector objects.
   * @param g
   *            The graphics object to use.
   * @param x
   *            The x position.
   * @param y
   *            The y position.
   * @param frame
   *            The frame to draw.
   * @param rotate
   *            Bit 0 mirrors horizontally, bit 1 vertically.
   */
  private void drawVectors(Graphics g, int x, int y, int frame, int rotate) {
    // data[0-2] = rgb scale, data[3-4] = flags, data[5] = number of shapes
    // (255 = per-frame start addresses follow from data[6])
    int redScale = data[0] << 4;
    // The settings bytes hold each multiplier divided by 16, so shifting back restores multiples
    // of 16: 256 is stored as 16.
    int greenScale = data[1] << 4;
    int blueScale = data[2] << 4;
    int shapeFlags = fromSigned(data[3]) + (fromSigned(data[4]) << 8);
    int pos = 6;
    int shapeIndex = 0;
    short numShapes = fromSigned(data[5]);
    int base = colorBase;
    int absolute = 0;
    // Flag 0x1000 draws with alpha 0x60 in place of colorBase.
    if ((shapeFlags & 0x1000) > 0) {
      base = 0x60000000;
    }
    // Flag 0x2000 uses the multipliers themselves as the colour.
    if ((shapeFlags & 0x2000) > 0) {
      absolute = 1;
    }
    if (numShapes == 255) {
      // Start addresses hold 7 bits per byte. For example, 0x10, 0x02 give 16 + 2*128 = 272.
      pos = data[6 + (frame << 1)] + (data[7 + (frame << 1)] << 7);
    }
    // A shape list ends at byte 255 or after numShapes shapes.
    while (fromSigned(data[pos]) != 255) {
      if (shapeIndex >= numShapes) {
        return;
      }
      int red = fromSigned(data[pos + 1]);
      if (absolute == 0) {
        if (redScale != 256) {
          red = (red * redScale) >> 8;
          if (red > 255) {
            red = 255;
          }
          if (red < 0) {
            red = 0;
          }
        }
      } else {
        red = redScale;
      }
      int green = fromSigned(data[pos + 2]);
      if (absolute == 0) {
        if (greenScale != 256) {
          green = (green * greenScale) >> 8;
          if (green > 255) {
            green = 255;
          }
          if (green < 0) {
            green = 0;
          }
        }
      } else {
        green = greenScale;
      }
      int blue = fromSigned(data[pos + 3]);
      if (absolute == 0) {
        if (blueScale != 256) {
          blue = (blue * blueScale) >> 8;
          if (blue > 255) {
            blue = 255;
          }
          if (blue < 0) {
            blue = 0;
          }
        }
      } else {
        blue = blueScale;
      }
      int color = base + (red << 16) + (green << 8) + blue;
      g.setColor(color);
      // Each shape has 4 bytes of code and colour. Codes below 32 are polygons with code+3 points,
      // 32 is a rectangle between two corners and 33 is a line.
      if (data[pos] < 32) {
        int b = data[pos] + 3;
        pos += 4;
        int[] myVectorData = new int[b];
        int[] myVectorData2 = new int[b];
        for (int c = 0; c < b; c++) {
          if ((rotate & 1) == 0) {
            myVectorData[c] = fromSigned(data[pos++]) + x;
          } else {
            // Mirroring measures from the far edge: x becomes width - x.
            myVectorData[c] = width - fromSigned(data[pos++]) + x;
          }
          if ((rotate & 2) == 0) {
            myVectorData2[c] = fromSigned(data[pos++]) + y;
          } else {
            myVectorData2[c] = height - fromSigned(data[pos++]) + y;
          }
        }
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        direct.fillPolygon(myVectorData, 0, myVectorData2, 0, b, color);
      } else if (data[pos] == 32) {
        int start = pos + 4;
        // Rectangles ignore the mirror bits.
        g.fillRect(fromSigned(data[start]) + x, fromSigned(data[start + 1]) + y,
            fromSigned(data[start + 2]) - fromSigned(data[start]),
            fromSigned(data[start + 3]) - fromSigned(data[start + 1]));
        pos = start + 4;
      } else if (data[pos] == 33) {
        pos += 4;
        int sx;
        int sy;
        int ex;
        int ey;
        if ((rotate & 1) == 0) {
          sx = fromSigned(data[pos++]) + x;
        } else {
          sx = width - fromSigned(data[pos++]) + x;
        }
        if ((rotate & 2) == 0) {
          sy = fromSigned(data[pos++]) + y;
        } else {
          sy = height - fromSigned(data[pos++]) + y;
        }
        if ((rotate & 1) == 0) {
          ex = fromSigned(data[pos++]) + x;
        } else {
          ex = width - fromSigned(data[pos++]) + x;
        }
        if ((rotate & 2) == 0) {
          ey = fromSigned(data[pos++]) + y;
        } else {
          ey = height - fromSigned(data[pos++]) + y;
        }
        g.drawLine(sx, sy, ex, ey);
      }
      shapeIndex++;
    }
  }

  /**
   * Draws the whole sprite.
   */
  final void drawTransformed(Graphics g, int x, int y, int encoding) {
    int alignY;
    short alignX;
    int left;

    if (hidden) {
      return;
    }
    left = x;
    if ((encoding & 0x00018300) != 0) {
      alignY = 0;
      alignX = 0;

      switch (encoding & 0x00018300) {
      case 0x100:
        alignX = 1;
        break;
      case 0x200:
        alignY = 1;
        break;
      case 0x300:
        alignX = 1;
        alignY = 1;
        break;
      case 0x8000:
        alignX = 2;
        break;
      case 0x8200:
        alignX = 2;
        alignY = 1;
        break;
      case 0x10000:
        alignY = 2;
        break;
      case 0x10100:
        alignX = 1;
        alignY = 2;
        break;
      case 0x18000:
        alignX = 2;
        alignY = 2;
        break;
      default:
        break;
      }
      switch (alignY) {
      case 1:
        y -= (height) >> 1;
        break;
      case 2:
        y -= (height);
        break;
      default:
        break;
      }
      switch (alignX) {
      case 1:
        left -= (width) >> 1;
        break;
      case 2:
        left -= (width);
        break;
      default:
        break;
      }
    }
    if (left <= 0 - width) {
      return;
    }
    if (y <= 0 - height) {
      return;
    }
    if (left >= maxX) {
      return;
    }
    if (y >= maxY) {
      return;
    }
    if (isVector) {
      drawVectors(g, left, y, 0, encoding & 3);
      return;
    }
    switch (kind) {
    case 1:
      try {
        int flags = 0;
        if ((encoding & 1) > 0) {
          flags = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((encoding & 2) > 0) {
          flags += DirectGraphics.FLIP_VERTICAL;
        }
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        if ((encoding & 0x4000) > 0) {
          // draw image
          direct.drawImage(cachedImage, left, y, Graphics.TOP | Graphics.LEFT, flags);
        } else {
          direct.drawPixels(pixels, true, 0, width, left, y, width, height, flags,
              4444);
        }
      } catch (Exception e) {
      }
      break;
    default:
      break;
    }
  }

  /**
   * Reads vector sprite data from the stream.
   * @param length
   *            The number of data bytes to read
   * @param scaleRed
   *            The red multiplier
   * @param scaleGreen
   *            The green multiplier
   * @param scaleBlue
   *            The blue multiplier
   * @param flags
   *            Special flags
   */
  private void readHeader(int length, int scaleRed, int scaleGreen, int scaleBlue,
      int flags) {
    try {
      // Vector sizes are one byte each.
      initialWidth = (short) readByte();
      initialHeight = (short) readByte();
      width = initialWidth;
      height = initialHeight;
      if (format == 0) {
        // The first shape byte lands in data[5] and serves as the shape count. Slots 0..4 take the
        // settings below.
        data = new byte[length + 5];
        for (int i = 5; i < length + 5; i++) {
          data[i] = toSigned(readByte());
        }
      } else {
        byte[] hByte = new byte[length];
        for (int i = 0; i < length; i++) {
          hByte[i] = toSigned(readByte());
        }
        // A split vector sprite gets one shape list per cell. hx[5] = 255 tells drawVectors to use
        // the address table.
        columns = divideRoundingUp(width, cellWidth);
        rows = divideRoundingUp(height, cellHeight);
        frameCount = columns * rows;
        data = new byte[length + 6 + frameCount];
        byte[] hx = new byte[(length + 2) * frameCount + 7];
        hx[5] = toSigned(255);
        // Shape lists start after the 2-byte address of each cell.
        int pos = 6 + (frameCount << 1);
        int idx2 = 0;
        for (int k = 0; k < rows; k++) {
          for (int j = 0; j < columns; j++) {
            if (idx2 < frameCount) {
              int l = pos;
              // start address of this cell's shapes, 7 bits per byte
              hx[6 + (idx2 << 1)] = (byte) (pos & 127);
              // This is pos >> 7. For example, pos 300 is stored as 44 and 2.
              hx[7 + (idx2 << 1)] = (byte) ((l - (pos & 127)) >> 7);
              idx2++;
              int w1 = fromSigned(hByte[0]);
              int w2 = 1;
              // Loop through shapes
              do {
                boolean shape = false;
                int start = w2;
                int numPoints = 2;
                // Rectangles and lines have 2 points.
                if (hByte[w2] < 32) {
                  numPoints = hByte[w2] + 3;
                }
                w2 += 4;
                // Does a point of the shape lie inside the cell?
                for (int p = 0; p < numPoints; p++) {
                  // A shape is copied into every cell that holds one of its points, moved by the
                  // cell origin.
                  if (fromSigned(hByte[w2]) >= j * cellWidth && fromSigned(hByte[w2]) < (j + 1) * cellWidth
                      && fromSigned(hByte[w2 + 1]) >= k * cellHeight
                      && fromSigned(hByte[w2 + 1]) < (k + 1) * cellHeight) {
                    shape = true;
                  }
                  w2 += 2;
                }
                if (shape) {
                  w2 = start;
                  int count = 4 + numPoints + numPoints;
                  for (int i = 0; i < count; i++) {
                    hx[pos] = hByte[w2++];
                    if (i >= 4) {
                      if (((i - 4) & 1) == 0) {
                        hx[pos] = toSigned(fromSigned(hx[pos]) - j * cellWidth);
                      } else {
                        hx[pos] = toSigned(fromSigned(hx[pos]) - k * cellHeight);
                      }
                    }
                    pos++;
                  }
                }
              } while (--w1 > 0);
              // Termination byte
              hx[pos++] = toSigned(255);
            }
          }
        }
        data = new byte[pos];
        for (int i = 0; i < pos; i++) {
          data[i] = hx[i];
        }
      }
      // Written last, so the settings overwrite data slots 0..4.
      data[0] = (byte) (scaleRed >> 4);
      data[1] = (byte) (scaleGreen >> 4);
      data[2] = (byte) (scaleBlue >> 4);
      data[3] = toSigned(flags & 255);
      data[4] = toSigned((flags >> 8) & 255);
    } catch (Exception exception) {
    }
  }

  /**
   * Reads the stored width and height of a sprite.
   * @param index
   *            The id of the sprite
   * @return width and height, -1/-1 on a read error
   */
  private static short[] size(int index) {
    short[] r = new short[2];
    openPack();
    int entryCount = readByte();
    int numPalettes = readByte();

    for (int i = 0; i < entryCount; i++) {
      header[i] = toSigned(readByte());
    }
    try {
      skipBytes(index * 4);
      int l = readByte();
      l += readByte() << 8;
      l += readByte() << 16;
      int palette = readByte();
      // A missing entry reports 0 by 0.
      if (palette == 254) {
        return r;
      } // does not exist
      boolean head = false;
      if (palette == 255) {
        head = true;
        palette = 0;
      }
      int pos = 6 + index * 4 + entryCount;
      // Same layout as in decodeFrame: every entry but 95 is followed by the next entry's 3-byte
      // address.
      if (index != 95) {
        readByte();
        readByte();
        readByte();
        pos += 3;
      }
      int k = 2 + entryCount * 5 - pos;
      if (k > 0) {
        skipBytes(k);
      }
      pos += k;
      int[] map = new int[numPalettes];
      for (int i = 0; i < numPalettes; i++) {
        map[i] = readByte();
        pos++;
      }
      if (palette > 0) {
        // skip palettes before
        for (int i = 0; i < palette; i++) {
          for (int j = 1; j <= map[i]; j++) {
            skipBytes(3);
            pos += 3;
          }
        }
      }
      for (int i = 1; i <= map[palette]; i++) {
        skipBytes(3);
        pos += 3;
      }
      if ((k = l - pos) > 0) {
        skipBytes(k);
      }
      r[0] = (short) readByte();
      r[1] = (short) readByte();
      // Bitmap sprites add a byte with the upper 4 bits of each size, while vector sprites do not.
      if (!head) {
        short s = (short) readByte();
        r[0] += (s & 0xf) << 8;
        r[1] += (s & 0xf0) << 4;
      }
      byte type = (byte) readByte();
      // With a frame table, the size is the product of its bytes: byte 5 times byte 3, and byte 6
      // times byte 4.
      if (type == -1) {
        readByte();
        byte[] re = new byte[28];
        for (int i = 0; i < 27; i++) {
          re[i + 1] = toSigned(readByte());
        }
        r[0] = (short) (fromSigned(re[5]) * fromSigned(re[3]));
        r[1] = (short) (fromSigned(re[6]) * fromSigned(re[4]));
      }
    } catch (Exception e) {
      r[0] = -1;
      r[1] = -1;
    }
    return r;
  }

  /**
   * Reads the sprite image data from the stream.
   * @param resourceIndex
   *            The id of the sprite
   * @param ka
   *            Not used
   * @param scaleRed
   *            The red multiplier
   * @param scaleGreen
   *            The green multiplier
   * @param scaleBlue
   *            The blue multiplier
   * @param anchorH
   *            Target width, -1 keeps the stored width
   * @param anchorV
   *            Target height, -1 keeps the stored height
   * @param flags
   *            Flip, rotation and shading flags
   */
  private void decodeFrame(int resourceIndex, byte[] ka, int scaleRed,
      int scaleGreen, int scaleBlue, int anchorH, int anchorV, int flags) {
    // Pending cell settings are used up here, so a split applies to one load only.
    if (pendingFlag == 1) {
      applyPending();
    }
    // Each decode reads the pack again from its start, because the reader only moves forward.
    openPack();
    int entryCount = readByte();
    int[] paletteSizes = new int[readByte()];

    // header holds 96 bytes, so entryCount must not exceed 96.
    for (int i = 0; i < entryCount; i++) {
      header[i] = toSigned(readByte());
    }
    int palette;
    byte[] r0, g, b;
    short w, h;
    byte enc;
    try {
      // each entry header is 4 bytes: start address (24 bit), palette (8 bit)
      skipBytes(resourceIndex * 4);
      // 24-bit little-endian address: bytes 0x10, 0x20, 0x01 give 0x012010.
      int l = readByte();
      l += readByte() << 8;
      l += readByte() << 16;
      palette = readByte();
      isVector = false;
      // 254 marks a missing entry. The sprite is hidden, so its draw calls return at once.
      if (palette == 254) {
        hidden = true;
        return;
      } // does not exist
      if (palette == 255) {
        isVector = true;
        palette = 0;
      }
      // k2 tracks the absolute stream position: 2 count bytes, the header bytes and 4 bytes per
      // entry up to and including this one.
      int k2 = 6 + resourceIndex * 4 + entryCount;
      int end;
      // Entry 95 takes a fixed end offset instead of reading the start of the next entry.
      if (resourceIndex == 95) {
        end = 232200;
      } else {
        end = readByte();
        end += readByte() << 8;
        end += readByte() << 16;
        k2 += 3;
      }
      // 2 + entryCount*5 is the end of the entry table, where the palette sizes start. With 96
      // entries that is byte 482.
      int k = 2 + entryCount * 5 - k2;
      if (k > 0) {
        skipBytes(k);
      }
      k2 += k;
      for (int i = 0; i < paletteSizes.length; i++) {
        paletteSizes[i] = readByte();
        k2 += 1;
      }
      // Slot 0 is left unused because colour index 0 means transparent. Palette colours fill slots
      // 1..size.
      r0 = new byte[paletteSizes[palette] + 1];
      g = new byte[paletteSizes[palette] + 1];
      b = new byte[paletteSizes[palette] + 1];

      if (palette > 0) {
        // skip palettes before
        for (int j = 0; j < palette; j++) {
          for (int i = 1; i <= paletteSizes[j]; i++) {
            skipBytes(3);
            k2 += 3;
          }
        }
      }

      for (int i = 1; i <= paletteSizes[palette]; i++) {
        // Channels are cut to 4 bits (0..15) to suit the 4444 pixel format.
        r0[i] = (byte) (readByte() >> 4);
        g[i] = (byte) (readByte() >> 4);
        b[i] = (byte) (readByte() >> 4);
        k2 += 3;
      }

      k = l - k2;
      k2 += k;
      if (k > 0) {
        skipBytes(k);
      }

      if (isVector) {
        readHeader(end - k2, scaleRed, scaleGreen, scaleBlue, flags);
        stream = null;
        return;
      }
      int k0 = readByte();
      int k1 = readByte();
      int q = readByte();
      // Sizes are 12 bits: a low byte plus a nibble of q. For example, 0x40, 0x20 and q 0x21 give
      // w 320 and h 544.
      w = (short) (k0 + ((q & 15) << 8));
      h = (short) (k1 + ((q & 240) << 4));
      enc = (byte) readByte();

      // An encoding byte of -1 means a frame table comes first. frameTable[0] holds its count q
      // and slots 1..q+7 hold the following bytes, so drawFrame can read slot frame+8 for any
      // frame below q.
      if (enc == -1) {
        hasFrameTable = true;
        q = readByte();
        frameTable = new byte[q + 8];
        for (int g1 = 0; g1 < q + 7; g1++) {
          frameTable[g1 + 1] = toSigned(readByte());
        }
        frameTable[0] = toSigned(q);
        enc = (byte) readByte();
      }
      if (anchorH == -1) {
        // Flag 4 turns the picture a quarter, so the stored width and height swap.
        if ((flags & 4) > 0) {
          width = h;
        } else {
          width = w;
        }
      } else {
        width = (short) anchorH;
      }
      if (anchorV == -1) {
        if ((flags & 4) > 0) {
          height = w;
        } else {
          height = h;
        }
      } else {
        height = (short) anchorV;
      }
      // Encodings 32..63 carry two extra bytes, which are skipped. After that they decode as
      // enc-32.
      if (enc < 64 && enc > 31) {
        enc -= 32;
        readByte();
        readByte();
      }
    } catch (Exception exception) {
      return;
    }
    byte[] pix = new byte[w * h + 256];
    // This runs after pix has been sized from w*h, so the clamp only affects the target size.
    if (width < 1) {
      width = 1;
    }
    if (height < 1) {
      height = 1;
    }
    int[] pal = null;
    int[] rpal = null;
    boolean indexed = false;
    boolean mapped = false;
    byte[] bitmap = null;
    switch (enc) {
    case 3: // 4 bit indexed
      indexed = true;
      break;
    case 4: // 8 bit
      break;
    default:
      return;
    }
    int start;
    try {
      int l = readByte();
      l += readByte() << 8;
      l += readByte() << 16;
      // unpack the run length coded data into the end of pix
      start = pix.length - l - 1;
      int pos = start;
      boolean done = false;
      do {
        int count = readByte();
        // Run-length codes: 127 ends the data. Above 127, count-127 literal bytes follow, so 130
        // copies the next 3 bytes. Otherwise the next byte repeats count+2 times, so 5 writes it 7
        // times.
        if (count == 127) {
          done = true;
        } else if (count > 127) {
          count -= 127;
          do {
            pix[pos++] = toSigned(readByte());
          } while (--count > 0);
        } else {
          count += 2;
          byte value = toSigned(readByte());
          do {
            pix[pos++] = value;
          } while (--count > 0);
        }
      } while (!done);
    } catch (Exception u) {
      return;
    }
    int q = start;
    short n = 0;
    if (indexed) {
      try {
        n = fromSigned(pix[q++]);
        // An entry count of 127 in 4-bit data announces a bit mask that selects the second colour
        // slot per pixel.
        if (n == 127 && enc == 3) {
          // a bit mask follows, selecting the remapped palette per pixel
          mapped = true;
          bitmap = new byte[(w * h + 8) >> 3];
          n = fromSigned(pix[q++]);
          rpal = new int[n];
          byte u = 0;
          int l2 = 0;
          int m;
          // The bit mask comes as alternating runs, first of clear bits and then of set bits,
          // filled from the lowest bit of each byte upwards. A run byte of 0 only switches between
          // clear and set, and 255 ends the mask.
          do {
            m = fromSigned(pix[q++]);
            if (m < 255 && m > 0) {
              do {
                int m2 = l2 & 7;
                int m4 = (l2 - m2) >> 3;
                byte m3;
                if (m2 < 7) {
                  m3 = (byte) (1 << m2);
                } else {
                  // -128 is bit 7 of a signed byte.
                  m3 = -128;
                }
                if (m2 == 0) {
                  bitmap[m4] = 0;
                }
                if (u > 0) {
                  bitmap[m4] += m3;
                }
                l2++;
              } while ((--m > 0) && (l2 < (bitmap.length << 3)));
            }
            u = (byte) ((u + 1) & 1);
          } while (m < 255 && l2 < (bitmap.length << 3));
          // If the loop stopped because the mask was full, the byte that follows is still passed
          // over.
          if (m < 255) {
            q++;
          }
        }
        pal = new int[n];
        for (int i = 0; i < n; i++) {
          pal[i] = fromSigned(pix[q++]);
        }
      } catch (Exception t) {
      }
    }
    if (mapped) {
      // give every palette entry a second colour slot not used by the palette
      int next = n + 4;
      for (int i = 0; i < n; i++) {
        rpal[i] = i + 1;
        boolean unique;
        do {
          unique = true;
          for (int j = 0; j < n; j++) {
            if (rpal[i] == pal[j]) {
              unique = false;
              rpal[i] = next++;
            }
          }
        } while (!unique);
      }
      for (int i = 0; i < n; i++) {
        if (pal[i] == 0) {
          rpal[i] = 0;
        }
      }
    }

    if (mapped) {
      for (int i = 0; i < n; i++) {
        if (pal[i] != 0) {
          if ((Sprite.flags & 0x2000) != 0) {
            r0[rpal[i]] = (byte) scaleRed;
            g[rpal[i]] = (byte) scaleGreen;
            b[rpal[i]] = (byte) scaleBlue;
          } else if ((flags & 0x10) == 16) {
            // colour matrix: each multiplier holds three 8 bit weights
            int m = fromSigned(r0[pal[i]]) * (scaleRed >> 16 & 255)
                + fromSigned(g[pal[i]]) * (scaleGreen >> 16 & 255)
                + fromSigned(b[pal[i]]) * (scaleBlue >> 16 & 255);
            // 8160 is 255*32, so m >> 5 never exceeds 255.
            if (m > 8160) {
              m = 8160;
            }
            r0[rpal[i]] = toSigned(m >> 5);
            m = fromSigned(r0[pal[i]]) * (scaleRed >> 8 & 255)
                + fromSigned(g[pal[i]]) * (scaleGreen >> 8 & 255)
                + fromSigned(b[pal[i]]) * (scaleBlue >> 8 & 255);
            if (m > 8160) {
              m = 8160;
            }
            g[rpal[i]] = toSigned(m >> 5);
            m = fromSigned(r0[pal[i]]) * (scaleRed & 255)
                + fromSigned(g[pal[i]]) * (scaleGreen & 255)
                + fromSigned(b[pal[i]]) * (scaleBlue & 255);
            if (m > 8160) {
              m = 8160;
            }
            b[rpal[i]] = toSigned(m >> 5);
          } else {
            // 65280 is 255*256, so m >> 8 never exceeds 255. A multiplier of 256 keeps the value:
            // 15*256 >> 8 = 15.
            int m = fromSigned(r0[pal[i]]) * scaleRed;
            if (m > 65280) {
              m = 65280;
            }
            r0[rpal[i]] = toSigned(m >> 8);
            m = fromSigned(g[pal[i]]) * scaleGreen;
            if (m > 65280) {
              m = 65280;
            }
            g[rpal[i]] = toSigned(m >> 8);
            m = fromSigned(b[pal[i]]) * scaleBlue;
            if (m > 65280) {
              m = 65280;
            }
            b[rpal[i]] = toSigned(m >> 8);
          }
        }
      }
    } else {
      for (int i = 1; i <= paletteSizes[palette]; i++) {
        if ((Sprite.flags & 0x2000) != 0) {
          r0[i] = (byte) scaleRed;
          g[i] = (byte) scaleGreen;
          b[i] = (byte) scaleBlue;
        } else if ((flags & 0x10) == 0) {
          int m = fromSigned(r0[i]) * scaleRed;
          if (m > 65280) {
            m = 65280;
          }
          r0[i] = toSigned(m >> 8);
          m = fromSigned(g[i]) * scaleGreen;
          if (m > 65280) {
            m = 65280;
          }
          g[i] = toSigned(m >> 8);
          m = fromSigned(b[i]) * scaleBlue;
          if (m > 65280) {
            m = 65280;
          }
          b[i] = toSigned(m >> 8);
        } else {
          short r = fromSigned(r0[i]);
          short gc = fromSigned(g[i]);
          short b2 = fromSigned(b[i]);
          int m = r * (scaleRed >> 16 & 255) + gc * (scaleGreen >> 16 & 255) + b2
              * (scaleBlue >> 16 & 255);
          if (m > 8160) {
            m = 8160;
          }
          r0[i] = toSigned(m >> 5);
          m = r * (scaleRed >> 8 & 255) + gc * (scaleGreen >> 8 & 255) + b2
              * (scaleBlue >> 8 & 255);
          if (m > 8160) {
            m = 8160;
          }
          g[i] = toSigned(m >> 5);
          m = r * (scaleRed & 255) + gc * (scaleGreen & 255) + b2 * (scaleBlue & 255);
          if (m > 8160) {
            m = 8160;
          }
          b[i] = toSigned(m >> 5);
        }
      }
    }
    int idx = 0;
    int colorIndex = 0;
    switch (format) {
    case 0:
      pixels = new short[width * height];
      break;
    case 1:
      // Partial cells count. For example, width 50 with cells 16 wide gives 4 columns, and the
      // last column is partly empty.
      columns = divideRoundingUp(width, cellWidth);
      rows = divideRoundingUp(height, cellHeight);
      frameCount = columns * rows;
      frames = new short[frameCount][];
      for (int i2 = 0; i2 < frameCount; i2++) {
        frames[i2] = new short[cellWidth * cellHeight];
      }
      break;
    default:
      break;
    }

    for (int my = 0; my < height; my++) {
      for (int mx = 0; mx < width; mx++) {
        int k0 = mx;
        int k1 = my;
        if ((flags & 1) == 1) {
          k0 = (width - 1) - mx;
        } // x FLIP
        if ((flags & 2) == 2) {
          k1 = (height - 1) - my;
        } // y FLIP
        // Scales a target column back to a source column. For example, with w 32 and width 64,
        // column 63 maps to 63*31/63 = 31.
        if (anchorH > 0) {
          int k3 = w - 1;
          if ((flags & 4) > 0) {
            k3 = h - 1;
          }
          k0 = k0 * k3 / (width - 1);
          if (k0 < 0) {
            k0 = 0;
          }
          if (k0 > k3) {
            k0 = k3;
          }
        }
        if (anchorV > 0) {
          int k3 = h - 1;
          if ((flags & 4) > 0) {
            k3 = w - 1;
          }
          k1 = k1 * k3 / (height - 1);
          if (k1 < 0) {
            k1 = 0;
          }
          if (k1 > k3) {
            k1 = k3;
          }
        }
        // quarter turns
        if ((flags & 0xc) > 0) {
          int k2 = 0;
          if ((flags & 0xc) == 8) {
            k2 = 1;
          }
          for (int i2 = 0; i2 < (flags & 0xc); i2 += 4) {
            int l = k1;
            if (k2 == 1) {
              k1 = w - 1 - k0;
            } else {
              k1 = h - 1 - k0;
            }
            k0 = l;
            k2++;
            k2 &= 1;
          }
        }
        switch (enc) {
        case 3: {
          boolean useRemapped = false;
          // Two 4-bit pixels share a byte, even pixels in the low nibble and odd pixels in the
          // high nibble. For example, pixel 5 reads the high nibble of byte 2.
          int direid = k0 + k1 * w;
          // Source columns beyond w give colour 0, which is transparent.
          if (k0 < w) {
            int shift;
            if ((direid & 1) == 1) {
              shift = 4;
              direid--;
            } else {
              shift = 0;
            }
            int value = pix[(direid >> 1) + q];
            if (value < 0) {
              value += 256;
            }
            int entry = (value & (15 << shift)) >> shift;
            if (mapped) {
              int inp = k0 + k1 * w;
              int bm = inp & 7;
              inp = (inp - bm) >> 3;
              byte bm2;
              if (bm < 7) {
                bm2 = (byte) (1 << bm);
              } else {
                bm2 = -128;
              }
              if ((bitmap[inp] & bm2) != 0) {
                useRemapped = true;
              }
            }
            // Nibbles beyond the palette fall back to pal[0].
            if (entry >= pal.length) {
              colorIndex = pal[0];
              break;
            }
            if (useRemapped) {
              colorIndex = rpal[entry];
              break;
            }
            colorIndex = pal[entry];
            break;
          }
          colorIndex = 0;
          break;
        }
        case 4:
          colorIndex = pix[q + k0 + k1 * w];
          break;
        default:
          break;
        }
        // 8-bit data is read as signed bytes, so it is moved back to 0..255.
        if (colorIndex < 0) {
          colorIndex += 256;
        }
        // Colour indices above 143 are drawn as transparent.
        if (colorIndex > 143) {
          colorIndex = 0;
        }
        // Flag 0x1000 of the static flags clears every other pixel in a checkerboard.
        if ((Sprite.flags & 0x1000) != 0 && ((mx + my) & 1) == 1) {
          colorIndex = 0;
        }
        if (overlayDirty) {
          for (int i = 0; i < (overlayPoints.length >> 1); i++) {
            if (overlayPoints[i << 1] == mx
                && overlayPoints[(i << 1) + 1] == my) {
              if (colorIndex == 0) {
                // A transparent pixel reports 4095. Otherwise each 4-bit channel goes into the
                // upper nibble of its byte on top of colorBase.
                overlayColors[i] = 4095;
              } else {
                overlayColors[i] = (b[colorIndex] << 4) + (g[colorIndex] << 12)
                    + (r0[colorIndex] << 20) + colorBase;
              }
            }
          }
        }
        switch (format) {
        case 0:
          if (colorIndex > 0) {
            // Channels are clamped to 15 in place so a value cannot spill into the next nibble of
            // the 4444 pixel.
            if (b[colorIndex] > 15) {
              b[colorIndex] = 15;
            }
            if (g[colorIndex] > 15) {
              g[colorIndex] = 15;
            }
            if (r0[colorIndex] > 15) {
              r0[colorIndex] = 15;
            }
            // 4444 layout: the high nibble of alpha, then red, green and blue. Alpha 255 gives
            // 0xF000, and 4095 (0x0FFF) has alpha 0, so it draws as transparent.
            pixels[idx++] = (short) (b[colorIndex] + (g[colorIndex] << 4)
                + (r0[colorIndex] << 8) + ((alpha & 0xf0) << 8));
            break;
          }
          pixels[idx++] = 4095;
          break;
        case 1: {
          // Sprite has grid format
          int cy = my % cellHeight;
          int cx = mx % cellWidth;
          int ci = (cy * cellWidth) + cx;
          int cell = (my - cy) / cellHeight * columns + (mx - cx) / cellWidth;
          if (colorIndex > 0) {
            if (b[colorIndex] > 15) {
              b[colorIndex] = 15;
            }
            if (g[colorIndex] > 15) {
              g[colorIndex] = 15;
            }
            if (r0[colorIndex] > 15) {
              r0[colorIndex] = 15;
            }
            frames[cell][ci] = (short) (b[colorIndex] + (g[colorIndex] << 4)
                + (r0[colorIndex] << 8) + ((alpha & 0xf0) << 8));
            break;
          }
          frames[cell][ci] = 4095;
          break;
        }
        case 2:
          // Sprite has frame information
          for (int i2 = 0; i2 < frameCount; i2++) {
            if (frames[frameCount][i2 * 4] >= 0) {
              int x = mx - frames[frameCount][i2 * 4];
              int y = my - frames[frameCount][i2 * 4 + 1];
              cellWidth = frames[frameCount][i2 * 4 + 2];
              cellHeight = frames[frameCount][i2 * 4 + 3];
              if (x >= 0 && y >= 0 && x < cellWidth && y < cellHeight) {
                int i3 = (y * cellWidth) + x;
                if (b[colorIndex] > 15) {
                  b[colorIndex] = 15;
                }
                if (g[colorIndex] > 15) {
                  g[colorIndex] = 15;
                }
                if (r0[colorIndex] > 15) {
                  r0[colorIndex] = 15;
                }
                if (colorIndex > 0) {
                  frames[i2][i3] = (short) (b[colorIndex] + (g[colorIndex] << 4)
                      + (r0[colorIndex] << 8) + ((alpha & 0xf0) << 8));
                } else {
                  frames[i2][i3] = 4095;
                }
              }
            }
          }
          break;
        default:
          break;
        }
      }
    }
    // Overlay colours are picked by one decode only.
    overlayDirty = false;
  }

  /**
   * Sets the resource prefix
   * @param ex
   *            The resource prefix
   */
  static void setResourceBase(String ex) {
    resourceBase = ex;
  }

  /**
   * Maps -128..-1 to 128..255. For example, -56 becomes 200.
   */
  private static short fromSigned(byte value) {
    short result = (short) value;
    if (result < 0) {
      result += 256;
    }
    return result;
  }

  /**
   * For example, 200 becomes -56. Values outside 0..255 are cut down by the cast.
   */
  static final byte toSigned(int value) {
    int result = value;
    if (value > 127) {
      result -= 256;
    }
    return (byte) result;
  }

  /**
   * Opens the first resource chunk.
   */
  private static void openPack() {
    // Resets the chunk state and closes any earlier stream before the pack is read again from
    // chunk A.
    chunkIndex = 0;
    chunkPos = 0;
    chunkLetter = 'A';
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e) {
    }
    // A leading "/" in the prefix makes the path resolve from the root of the resources.
    stream = resourceBase.getClass().getResourceAsStream(resourceBase + chunkLetter);
  }

  /**
   * Gets the next byte from the resource file, moving on to the next chunk
   * file every 32768 bytes.
   * @return The byte or EOF signal.
   */
  private static int readByte() {
    // Returns -1 at the end of the data, but chunkPos still advances.
    int i = 0;
    try {
      i = stream.read();
      chunkPos++;
      // Every 32768 bytes the reader moves to the next file, named by the prefix plus the next
      // letter, so "/iA" is followed by "/iB".
      if (chunkPos >= 32768) {
        chunkPos -= 32768;
        chunkIndex++;
        chunkLetter++;
        stream.close();
        stream = resourceBase.getClass().getResourceAsStream(resourceBase + chunkLetter);
      }
    } catch (Exception e) {
    }
    return i;
  }

  /**
   * Fast forwards a certain number of bytes in the resource file. This method
   * will also affect the state of the reader.
   * @param n
   *            The number of bytes to skip.
   */
  private static void skipBytes(int n) {
    try {
      boolean needReopen = false;
      // The position moves first. If that crosses into later chunks, only the part that lies in
      // the last one is skipped there. For example, chunkPos 32000 plus 1000 opens the next file
      // and skips 232 bytes in it.
      chunkPos += n;
      do {
        if (chunkPos >= 32768) {
          needReopen = true;
          chunkPos -= 32768;
          chunkIndex++;
          chunkLetter++;
          stream.close();
          stream = resourceBase.getClass().getResourceAsStream(resourceBase + chunkLetter);
        }
      } while (chunkPos >= 32768);
      if (needReopen) {
        n = chunkPos;
      }
      // skip() may pass over fewer bytes than asked: go on until all are passed
      while (n > 0) {
        long skipped = stream.skip(n);
        // When skip passes nothing, one read tells a stalled skip apart from the end of the data.
        // The byte read counts as one byte skipped.
        if (skipped <= 0 && stream.read() < 0) {
          break;
        }
        n -= skipped > 0 ? skipped : 1;
      }
    } catch (Exception e) {
    }
  }
}
