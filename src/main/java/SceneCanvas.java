/*
 * Composes a 128-pixel-wide display from three RGB pixel buffers: a 150-row background and two
 * strips of 9 and 22 rows. Each buffer is drawn from a byte array of palette indices, one byte per
 * pixel, and then overlaid with y-sorted sprite lists and, on the first two layers, word-wrapped
 * text blocks. Each add or remove re-renders only the affected rectangle, and paint copies the
 * buffers to the screen. Palettes and glyph frames must be loaded before any layer or text is
 * drawn, since rendering and measuring read them directly. The class also keeps per-key press
 * history and a single MIDI player.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SceneCanvas extends Canvas
{
  /**
   * When true, hiding the canvas calls app.setPaused(true) and showing it calls
   * app.setPaused(false); when false, visibility changes only trigger a repaint.
   */
  public boolean autoMusicControl = false;

  /**
   * Each entry is a two-bit history: keyPressed sets bit 1, advanceKeyStates shifts it into bit 0,
   * and isKeyDown reads bit 0.
   */
  private byte[] keyStates;
  /**
   * Row counts of the three 128-wide buffers: background, the 9-row strip (layer 1) and the 22-row
   * strip (layer 2).
   */
  public static final int[] layerHeights = new int[] { 150, 9, 22 };
  /**
   * Screen row where layer 2 is drawn in wide layout: 150 - 22 - 9 - 1 = 118, so it ends at row
   * 139, just above layer 1.
   */
  public static final int layer2Y = layerHeights[0] - layerHeights[2] - layerHeights[1] - 1;
  /**
   * Screen row of the 9-row strip: 150 - 9 - 1 = 140, covering rows 140..148 and leaving row 149
   * to the fill colour.
   */
  public static final int layer1Y = layerHeights[0] - layerHeights[1] - 1;
  /**
   * RGB pixels, row-major with a stride of 128, indexed x + y * 128.
   */
  private int[][] pixelBuffers;
  private byte[][] tileIndices;
  /**
   * Indexed by set and frame: set 0 holds glyphs, set 1 level sprites and set 2 background
   * sprites. Each frame is bpp, width and height, then anchor x, anchor y and packed pixels from
   * byte 5.
   */
  private byte[][][] spriteFrames;
  /**
   * Entry 0 comes from the level file and entries 1..26 from the shared page; layer 0 tiles use
   * entry 1 and the other layers entry 2.
   */
  private int[][] palettes;
  private byte[][] strings;
  /**
   * One sprite list per layer, linked through next and kept in ascending sort-key order so lower
   * items are drawn over higher ones.
   */
  private DrawItem[] drawLists;
  /**
   * Text blocks for layers 0 and 1; the secondary lists replace the primary ones whenever
   * app.gameState is 17.
   */
  private DrawItem[] textListPrimary;
  private DrawItem[] textListSecondary;

  /**
   * In wide layout, paint shows layer 2 at rows 118..139 in place of that part of the background;
   * swapLayers selects layer 1 or the background's own rows for rows 140..148.
   */
  public boolean wideLayout;
  public boolean swapLayers;

  public final boolean isKeyDown(int k)
  {
    return (this.keyStates[k] & 0x1) != 0;
  }
  /**
   * A press sets bit 1, so it reads as down for exactly one advance cycle; the next advance clears
   * it unless the key was pressed again.
   */
  public final void advanceKeyStates() { for (int i = 0; i < this.keyStates.length; i++) this.keyStates[i] = ((byte)(this.keyStates[i] >> 1)); }


  private SimsApp app;

  public SceneCanvas(SimsApp app) {
    setFullScreenMode(true);

    this.app = app;
    // Game actions 0..12 map to their own index, and the two soft keys use 13 and 14.
    this.keyStates = new byte[15];
    this.pixelBuffers = new int[3][];
    for (int layer = 0; layer < 3; layer++)
      this.pixelBuffers[layer] = new int[128 * layerHeights[layer]];
    this.tileIndices = new byte[3][];
    this.spriteFrames = new byte[3][][];
    this.palettes = new int[27][];

    this.drawLists = new DrawItem[3];
    this.textListPrimary = new DrawItem[2];
    this.textListSecondary = new DrawItem[2];

    this.wideLayout = false;
    this.swapLayers = false;
  }
  public final void showNotify() {
    if (this.autoMusicControl) this.app.setPaused(false);
    repaint(); } 
  public final void hideNotify() { if (this.autoMusicControl) this.app.setPaused(true); }

  private Player midiPlayer;
  private boolean midiLoop;

  public final synchronized void playMidi(int id, int loops, boolean forceLoop)
  {
    // While a track started with forceLoop is still playing, every new request is ignored, even
    // for the same id.
    if ((this.midiPlayer != null) && (this.midiLoop) && (this.midiPlayer.getState() == Player.STARTED))
      return;
    releaseMidi();
    // A loop count of -1 makes the player repeat indefinitely.
    if (loops == 0) loops = -1;
    try {
      // The resource name is the id in lowercase hex plus ".mid", resolved relative to this
      // class's package.
      this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(Integer.toHexString(id) + ".mid"), "audio/midi");
      this.midiPlayer.realize();
      // The loop count is set after realize and before start, because a started player rejects
      // setLoopCount.
      this.midiPlayer.setLoopCount(loops);
      this.midiPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Set even if player creation failed, in which case midiPlayer stays null and the guard above
    // does not block later requests.
    this.midiLoop = forceLoop;
  }
  /**
   * The id is not checked; whatever track is playing is closed.
   */
  public final synchronized void stopMidi(int id) {
    releaseMidi();
  }
  public final synchronized void releaseMidi() {
    if (this.midiPlayer != null) {
      this.midiPlayer.close();
      this.midiPlayer = null;
    }
  }

  private void loadSpriteFrames(int dstIndex, int frameCount, DataInputStream in) throws IOException {
    this.spriteFrames[dstIndex] = null;
    this.spriteFrames[dstIndex] = new byte[frameCount][];
    for (int i = 0; i < frameCount; i++) {
      int bpp = in.readUnsignedByte();
      int w = in.readUnsignedByte();
      int h = in.readUnsignedByte();
      // The raw size covers two anchor bytes plus the packed pixels, rounded up. Example: bpp 1
      // (two pixels per byte), 5x3 gives (15 + 5) >> 1 = 10 bytes, which is 2 anchor bytes plus 8
      // pixel bytes.
      int rawSize = (w * h + (3 << bpp) - 1) >> bpp;
      this.spriteFrames[dstIndex][i] = new byte[rawSize + 3];
      // Data is written after the three header bytes, so the anchors land at indices 3 and 4 and
      // pixels start at 5.
      in.readFully(this.spriteFrames[dstIndex][i], 3, rawSize);
      this.spriteFrames[dstIndex][i][0] = ((byte)bpp);
      this.spriteFrames[dstIndex][i][1] = ((byte)w);
      this.spriteFrames[dstIndex][i][2] = ((byte)h);
    }
  }

  private void loadSpriteFramesFromResource(int dstIndex, int frameCount, String resource) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
      loadSpriteFrames(dstIndex, frameCount, in);
      in.close();
    }
    catch (IOException e)
    {
    }
  }

  private int[] convertPalette(short[] raw) {
    int[] pal = new int[raw.length];
    for (int i = 0; i < pal.length; i++)
    {
      // Expands 12-bit 0x0RGB into 24-bit RGB with each nibble in the high half of its channel.
      // Example: 0x0F84 becomes 0xF08040.
      pal[i] = ((raw[i] & 0xF) << 4 | (raw[i] & 0xF0) << 8 | (raw[i] & 0xF00) << 12);
    }
    return pal;
  }

  public final void loadPalettes(int dstIndex, int dstEnd, String resource, int offset) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
      in.skip(offset);
      for (int i = dstIndex; i < dstEnd; i++) {
        // A one-byte code b before each palette gives 1 << (8 >> b) colours: 256, 16 or 4 for b =
        // 0, 1 or 2, matching the sprite bpp codes.
        short[] raw = SimsApp.readShorts(in, 1 << (8 >> in.readUnsignedByte()));
        this.palettes[i] = convertPalette(raw);
      }
      in.close();
    }
    catch (IOException e)
    {
    }
  }

  public final void loadGlyphFrames() {
    // The first 282 frames are two fonts of 141 glyphs, small at 0..140 and large at 141..281; the
    // remaining frames are other sprites.
    loadSpriteFramesFromResource(0, 317, "/g");
  }

  public final void loadPalettePage() {
    loadPalettes(1, 27, "/p", 0);
  }

  public final void loadLevelAssets(int levelId) {
    loadSpriteFramesFromResource(1, 21, levelId < 12 ? "/m" : "/w");
    // Each level's palette begins 33 bytes further into the file, and exactly one palette is read
    // into entry 0.
    loadPalettes(0, 1, "/q", 33 * levelId);
  }

  public final void loadBackground(int bgIndex) {
    this.tileIndices[0] = null;
    this.tileIndices[0] = new byte[16384];
    // Index 7 reads no resource: every pixel uses colour 74, and the existing pixel buffer is
    // reused.
    if (bgIndex == 7) {
      byte[] tiles = this.tileIndices[0];
      for (int i = 0; i < 16384; i++) tiles[i] = 74;
    }
    else {
      this.pixelBuffers[0] = null;
      try {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + bgIndex));
        in.readFully(this.tileIndices[0]);
        // The background's sprite-frame count is the 4-bit field at position bgIndex in the packed
        // constant.
        loadSpriteFrames(2, (int)(21111608L >> (bgIndex << 2) & 15L), in);
        in.close();
      }
      catch (IOException e) {
      }
      // A fresh, zero-filled buffer is allocated only after loading, so the render below starts
      // from a clean background.
      this.pixelBuffers[0] = new int[128 * layerHeights[0]];
    }
    renderLayer(0, 0, 0, 128, layerHeights[0], true, true);
    // renderLayer clips to 128 rows, so rows 128..149 (indices 16384..19199) are filled with the
    // colour of the top-left pixel.
    int i = 16384; for (int n = 128 * layerHeights[0]; i < n; i++) this.pixelBuffers[0][i] = this.pixelBuffers[0][0];
  }

  public final void loadLayers() {
    this.tileIndices[2] = new byte[128 * layerHeights[2]];
    this.tileIndices[1] = new byte[128 * layerHeights[1]];
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/u"));
      // The resource stores layer 2's tiles first (2816 bytes), then layer 1's (1152 bytes).
      in.readFully(this.tileIndices[2]);
      in.readFully(this.tileIndices[1]);
      in.close();
    }
    catch (IOException e) {
    }
    renderLayer(2, 0, 0, 128, layerHeights[2], true, true);
    renderLayer(1, 0, 0, 128, layerHeights[1], true, true);
  }

  public final void loadStrings() {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s"));
      this.strings = new byte[in.readShort()][];
      for (int i = 0; i < this.strings.length; i++)
        this.strings[i] = in.readUTF().getBytes();
      in.close();
    }
    catch (IOException e)
    {
    }
  }

  public final String getString(int index) {
    return new String(this.strings[index]);
  }

  public final void renderLayer(int layer, int x, int y, int w, int h, boolean renderTiles, boolean renderFxLists) { try {
      // Clips the request to a 128x128 window and returns when nothing is left. Example: x = -10,
      // w = 30 becomes x = 0, w = 20.
      if (x < 0) { w += x; x = 0; }
      if (x + w > 128) w = 128 - x;
      if (w <= 0) return;
      if (y < 0) { h += y; y = 0; }
      if (y + h > 128) h = 128 - y;
      if (h <= 0) return;
      if (renderTiles) {
        byte[] srcTiles = this.tileIndices[layer];
        int[] dst = this.pixelBuffers[layer];
        int[] pal = layer == 0 ? this.palettes[1] : this.palettes[2];
        for (int i = 0; i < h; i++) {
          int j = 0;
          // The pos bound stops rows beyond a shorter layer's tile array, so layers 1 and 2 render
          // only their own rows.
          for (int pos = x + (y + i) * 128; (j < w) && (pos < srcTiles.length); pos++, j++)
            dst[pos] = pal[(srcTiles[pos] & 0xFF)];
        }
      }
      DrawItem item;
      if (renderFxLists) {
        for (item = this.drawLists[layer]; item != null; item = item.next)
          drawPackedSprite(layer, x, y, w, h, item.x, item.y, item.spriteSetOrWidth, item.frameOrLineOffset, item.paletteId, item.flags);
      }
      if (layer < 2) {
        item = this.textListPrimary[layer];
        // Only one of the two text lists is drawn, chosen by the current game state.
        if (this.app.gameState == 17) item = this.textListSecondary[layer];
        for (; item != null; item = item.next)
        {
          // Any of the four border bits (0x78) first darkens the block's box, starting one row
          // below its y and spanning every line.
          if ((item.flags & 0x78) != 0)
            fillClippedRect(layer, x, y, w, h, item.x, item.y + 1, item.spriteSetOrWidth, item.lineCount * getLineHeight(item.flags & 0x4), item.flags);
          wrapText(layer, x, y, w, h, item.x, item.y, item.text, item.paletteId, item.spriteSetOrWidth, item.frameOrLineOffset, item.lineCount, item.flags, true);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Converts the sprite's anchor into its bounding box and re-renders that box. With erase, tiles
   * are repainted first, which removes pixels; without it, all listed items are only drawn again
   * over the current pixels.
   */
  private void drawSprite(int layer, int x, int y, int spriteSet, int frame, int flags, boolean erase)
  {
    byte[] sprite = this.spriteFrames[spriteSet][frame];
    switch (flags) {
    case 0:
      x -= sprite[3];
      break;
    case 1:
      x -= sprite[1] - sprite[3];
      break;
    default:
      break;
    }
    renderLayer(layer, x, y - sprite[4], sprite[1], sprite[2], erase, true);
  }

  private void drawWrappedLabel(int layer, int x, int y, String[] text, int width, int height, int fontMode, boolean erase) {
    // The 2-pixel side margins and the rows from y-1 to y+h+2 match exactly the area
    // fillClippedRect can touch, borders included, for a block of h pixel rows.
    renderLayer(layer, x - 2, y - 1, width + 4, height * getLineHeight(fontMode) + 4, true, true);
  }

  private void fillClippedRect(int layer, int x, int y, int w, int h, int fillX, int fillY, int fillW, int fillH, int flags) {
    int ox = 0; int ow = 0; int oy = 0; int oh = 0;
    // Each border bit widens the box by 2 pixels on its side. The outermost of those two columns
    // or rows becomes a black line, and the inner one is darkened with the rest.
    if ((flags & 0x8) != 0) { fillX -= 2; fillW += 2; ox = 1; }
    if ((flags & 0x10) != 0) { fillW += 2; ow = 1; }
    if ((flags & 0x20) != 0) { fillY -= 2; fillH += 2; oy = 1; }
    if ((flags & 0x40) != 0) { fillH += 2; oh = 1; }
    // Clipping a side also drops its border flag, so a cut edge gets no black line.
    if (fillX < x) { fillW -= x - fillX; fillX = x; ox = 0; }
    if (fillX + fillW > x + w) { fillW = x + w - fillX; ow = 0; }
    if (fillW <= 0) return;
    if (fillY < y) { fillH -= y - fillY; fillY = y; oy = 0; }
    if (fillY + fillH > y + h) { fillH = y + h - fillY; oh = 0; }
    if (fillH <= 0) return;

    int[] dst = this.pixelBuffers[layer];
    if (ox != 0) {
      int i = fillX + fillY * 128; for (int j = 0; j < fillH; i += 128) { dst[i] = 0; j++; } fillX++; fillW--;
    }
    if (ow != 0) {
      int i = fillX + fillW - 1 + fillY * 128; for (int j = 0; j < fillH; i += 128) { dst[i] = 0; j++; } fillW--;
    }
    if (oy != 0) {
      int i = fillX + fillY * 128; for (int j = 0; j < fillW; j++) dst[(i++)] = 0; fillY++; fillH--;
    }
    if (oh != 0) {
      int i = fillX + (fillY + fillH - 1) * 128; for (int j = 0; j < fillW; j++) dst[(i++)] = 0; fillH--;
    }
    for (int i = 0; i < fillH; i++) {
      // Halves each channel by shifting the whole pixel right and masking away the bit each
      // channel receives from the one above it. Example: 0xF08040 becomes 0x784020, and 0x01FF01
      // becomes 0x007F00.
      int j = fillX + (fillY + i) * 128; for (int k = 0; k < fillW; j++) { dst[j] = dst[j] >> 1 & 0x7F7F7F; k++; }
    }
  }

  private void drawPackedSprite(int layer, int x, int y, int w, int h, int dstX, int dstY, int spriteSet, int frame, int paletteId, int flip)
  {
    int step = 0; int base = 0;
    byte[] spr = this.spriteFrames[spriteSet][frame];
    // stride is the unclipped width, so moving down one row always advances by the full source
    // width even when the drawn width sw is clipped.
    int bpp = spr[0]; int sw = spr[1]; int sh = spr[2];
    int stride = sw;
    switch (flip) {
    case 0:
      dstX -= spr[3]; step = 1; base = 0;
      break;
    case 1:
      // A flip value of 1 mirrors the sprite. The anchor is measured from the right edge, and
      // reading starts at the last column and moves left.
      dstX -= spr[1] - spr[3]; step = -1; base = spr[1] - 1;
    }
    dstY -= spr[4];
    // Clipping the left edge skips that many source columns in the current reading direction;
    // clipping the top skips whole rows of stride.
    if (dstX < x) { base += (x - dstX) * step; sw -= x - dstX; dstX = x; }
    if (dstX + sw > x + w) sw = x + w - dstX;
    if (sw <= 0) return;
    if (dstY < y) { base += (y - dstY) * stride; sh -= y - dstY; dstY = y; }
    if (dstY + sh > y + h) sh = y + h - dstY;
    if (sh <= 0) return;

    int[] dst = this.pixelBuffers[layer];
    int[] palette = this.palettes[paletteId];
    int c;
    // pixel data follows a 5-byte header; bpp 0, 1 and 2 pack 8, 4 and 2 bits per pixel
    switch (bpp) {
    case 0: {
      int j = base + 5;
      for (int k = 0; k < sh; k++) {
        int p = dstX + (dstY + k) * 128;
        for (int i = 0; i < sw; i++) {
          if ((c = spr[j]) != 0) dst[p] = palette[(c & 0xFF)];
          p++;
          j += step;
        }
        // Returns j to the starting column of the next row. Example: stride 10 and sw 6 with step
        // 1 adds 4; mirrored, j fell by 6, so 16 is added, for a net move of 10.
        j += stride - sw * step;
      }
      break;
    }
    case 1: {
      // In this case j counts 4-bit units, so byte 5 is unit 10. An even j selects the low nibble
      // and an odd j the high nibble, and colour 0 stays transparent.
      int j = base + 10;
      for (int k = 0; k < sh; k++) {
        int p = dstX + (dstY + k) * 128;
        for (int i = 0; i < sw; i++) {
          if ((c = spr[(j >> 1)] >> (j << 2 & 0x7) & 0xF) != 0) dst[p] = palette[c];
          p++;
          j += step;
        }
        j += stride - sw * step;
      }
      break;
    }
    case 2: {
      // In this case j counts 2-bit units, so byte 5 is unit 20. The shift (j % 4) * 2 takes pairs
      // from the low bits upward.
      int j = base + 20;
      for (int k = 0; k < sh; k++) {
        int p = dstX + (dstY + k) * 128;
        for (int i = 0; i < sw; i++) {
          if ((c = spr[(j >> 2)] >> (j << 1 & 0x7) & 0x3) != 0) dst[p] = palette[c];
          p++;
          j += step;
        }
        j += stride - sw * step;
      }
      break;
    }
    default:
      break;
    }
  }

  private int charToGlyphIndex(char c) {
    // Printable ASCII maps to glyphs 0..93. The 47 extra characters follow at 94..140, and any
    // other character returns -1, which draws nothing and takes no width.
    if ((c >= '!') && (c <= '~')) return c - '!';
    int i = "©¡¿ÇÊÂÛÔÎÉÁÚÓÍÈÀÙÒÌËÄÜÖÏñçêâûôîéáúóíèàùòìëäüöïß".indexOf(c);
    return i < 0 ? -1 : 94 + i;
  }

  private void drawText(int layer, int x, int y, int w, int h, int posX, int posY, String text, int paletteId, int size) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ') {
        posX += (size == 0 ? 6 : 4);
      } else {
        int glyph;
        if ((glyph = charToGlyphIndex(c)) >= 0) {
          drawPackedSprite(layer, x, y, w, h, posX, posY, 0, (size == 0 ? 141 : 0) + glyph, paletteId, 0);
          // The digit 1 is drawn with its own glyph but advances by the width of 0, so numbers
          // line up; measureText applies the same rule.
          if (c == '1') glyph = charToGlyphIndex('0');
          if (size == 0) posX += this.spriteFrames[0][141 + glyph][1] + 1;
          else posX += this.spriteFrames[0][glyph][1] + 1;
        }
      }
    }
  }

  private int wrapText(int layer, int x, int y, int w, int h, int textX, int textY, String[] text, int paletteId, int lineWidth, int lineOffset, int lines, int flags, boolean render)
  {
    // Lines before lineOffset are laid out but not drawn, which lets a block scroll. maxLines ends
    // the layout after lines visible lines.
    int n = -lineOffset;
    int maxLines = lines + lineOffset;
    int align = flags & 0x3;
    int size = flags & 0x4;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text[0].length();) {
      char c;
      // A tilde followed by a digit d is replaced by text[1 + d]. Example: "~0 pts" with text[1] =
      // "12" becomes "12 pts".
      if ((c = text[0].charAt(i++)) == '~') sb.append(text[1 + text[0].charAt(i++) - '0']); else {
        sb.append(c);
      }
    }
    String s = sb.toString();

    String t = "";
    int i = 0;
    while (i < s.length()) {
      int j;
      if ((j = s.indexOf(' ', i)) < 0) j = s.length();
      String word = s.substring(i, j);
      // Consecutive spaces give an empty word, which is kept as a single space.
      if (j == i) word = " ";
      // The line breaks when the next word would make it wider than lineWidth, or when the word
      // starts with a newline. A single word wider than the line is still placed, on a line of its
      // own.
      if (((t.length() > 0) && (measureText(t + word, size) > lineWidth)) || (word.charAt(0) == '\n'))
      {
        if ((render) && (n >= 0)) {
          // The trailing space is left out of the measurement. The slack times align, halved,
          // gives the offset. Example: lineWidth 60 and text width 40 give 0, 10 or 20 for align
          // 0, 1 or 2.
          drawText(layer, x, y, w, h, textX + ((lineWidth - measureText(t.substring(0, t.length() - 1), size)) * align >> 1), textY + n * getLineHeight(size), t, paletteId, size);
        }
        n++;
        // The word that caused this break is dropped once the line limit is reached.
        if (--maxLines == 0) return n;
        if ((!word.equals("")) && (word.charAt(0) == '\n')) word = word.substring(1);
        if (word.equals(" ")) t = word; else
          t = word + " ";
      }
      else {
        if (word.equals(" ")) t = t + word; else
          t = t + word + " ";
      }
      i = j + 1;
    }
    if (t.length() > 0) {
      if ((render) && (n >= 0)) {
        drawText(layer, x, y, w, h, textX + ((lineWidth - measureText(t.substring(0, t.length() - 1), size)) * align >> 1), textY + n * getLineHeight(size), t, paletteId, size);
      }
      n++;
    }
    return n;
  }

  public final int measureText(String s, int size) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      char c;
      // The digit 1 is counted as 0 to match the advance used in drawText.
      if ((c = s.charAt(i)) == '1') c = '0';
      if (c == ' ') {
        w += (size == 0 ? 6 : 4);
      } else {
        int glyph;
        if ((glyph = charToGlyphIndex(c)) >= 0) {
          if (size == 0) w += this.spriteFrames[0][141 + glyph][1] + 1;
          else w += this.spriteFrames[0][glyph][1] + 1;
        }
      }
    }
    return w;
  }

  public final int getLineHeight(int size) {
    if (size == 0) return 12;
    return 8;
  }

  public final int wrapLineCount(String[] text, int lineWidth, int flags) {
    // Runs the layout without drawing, with no offset and an effectively unlimited line count, and
    // returns the total number of lines.
    return wrapText(0, 0, 0, 0, 0, 0, 0, text, 0, lineWidth, 0, 32767, flags, false);
  }

  private int sortKey(int y, int spriteSet, int frame) {
    // Frames 285..304 of set 0 always sort last.
    if ((spriteSet == 0) && (frame >= 285) && (frame <= 304)) return Integer.MAX_VALUE;
    return y;
  }

  public final synchronized DrawItem addDrawItem(int layer, int x, int y, int spriteSet, int frame, int paletteId, int flags)
  {
    int key = sortKey(y, spriteSet, frame);
    DrawItem prev = null;
    DrawItem item = this.drawLists[layer];
    // The list is kept ascending by y. Frames 285..304 of set 0 sort as the maximum, so they are
    // drawn last, on top. A new item goes before existing items with an equal key.
    while ((item != null) && (sortKey(item.y, item.spriteSetOrWidth, item.frameOrLineOffset) < key))
    {
      prev = item;
      item = item.next;
    }
    DrawItem newItem = new DrawItem(item, x, y, spriteSet, frame, 0, paletteId, flags, null);
    if (prev == null) this.drawLists[layer] = newItem; else
      prev.next = newItem;
    // Only the new sprite's box is drawn again, without retiling, so items already in that box are
    // redrawn in list order and keep their stacking.
    drawSprite(layer, x, y, spriteSet, frame, flags, false);
    return newItem;
  }
  public final synchronized void removeDrawItem(DrawItem item, int layer) {
    if (item == null) return;
    // The item is unlinked only while its box is repainted from tiles, then relinked at the same
    // position. Its pixels are erased, but it stays in the list.
    if (this.drawLists[layer] == item) {
      this.drawLists[layer] = item.next;
      drawSprite(layer, item.x, item.y, item.spriteSetOrWidth, item.frameOrLineOffset, item.flags, true);
      this.drawLists[layer] = item;
      return;
    }
    for (DrawItem prev = this.drawLists[layer]; prev != null; prev = prev.next) {
      if (prev.next == item) {
        DrawItem tmp = prev.next;
        prev.next = prev.next.next;
        drawSprite(layer, item.x, item.y, item.spriteSetOrWidth, item.frameOrLineOffset, item.flags, true);
        prev.next = tmp;
        return;
      }
    }
  }
  public final synchronized void removeDrawItemAny(DrawItem item) {
    if (item == null) return;
    // Layers are searched in order 0, 1, 2. The first match is unlinked for good and its box
    // repainted.
    for (int i = 0; i < 3; i++) {
      if (this.drawLists[i] == item) {
        this.drawLists[i] = item.next;
        drawSprite(i, item.x, item.y, item.spriteSetOrWidth, item.frameOrLineOffset, item.flags, true);
        return;
      }
      for (DrawItem prev = this.drawLists[i]; prev != null; prev = prev.next) {
        if (prev.next == item) {
          prev.next = prev.next.next;
          drawSprite(i, item.x, item.y, item.spriteSetOrWidth, item.frameOrLineOffset, item.flags, true);
          return;
        }
      }
    }
  }
  public final synchronized void clearDrawLists() {
    this.drawLists = new DrawItem[3];
    // Passing 150 rows is clipped to 128, and for layers 1 and 2 the tile loop stops at their own
    // row count.
    for (int layer = 0; layer < 3; layer++) renderLayer(layer, 0, 0, 128, layerHeights[0], true, true);
  }

  public final synchronized DrawItem addTextBlock(int layer, int x, int y, String[] text, int paletteId, int lineWidth, int lineOffset, int lines, int flags)
  {
    int newWidth = lineWidth;
    int newX = x;
    if (lineWidth == 0) {
      // With no width given, the block is as wide as the unexpanded first string, capped at 124
      // pixels. Flag 0x1 centres it on the canvas and 0x2 right-aligns it.
      newWidth = Math.min(124, measureText(text[0], flags & 0x4));
      if ((flags & 0x1) != 0) newX = (getWidth() - newWidth) / 2;
      else if ((flags & 0x2) != 0) newX += getWidth() - x - newWidth;
    }
    int numLines = lines;
    // 32767 means the line count is computed by wrapping the text at the chosen width.
    if (lines == 32767) numLines = wrapLineCount(text, newWidth, flags);
    // New blocks are pushed at the head of the list, so in renderLayer they are drawn first,
    // beneath older blocks.
    if (this.app.gameState != 17) this.textListPrimary[layer] = new DrawItem(this.textListPrimary[layer], newX, y, newWidth, lineOffset, numLines, paletteId, flags, text); else
      this.textListSecondary[layer] = new DrawItem(this.textListSecondary[layer], newX, y, newWidth, lineOffset, numLines, paletteId, flags, text);
    drawWrappedLabel(layer, newX, y, text, newWidth, numLines, flags & 0x4, false);
    if (this.app.gameState != 17) return this.textListPrimary[layer];
    return this.textListSecondary[layer];
  }

  public final synchronized DrawItem addTextBlockAt(int layer, int x, int y, String[] text, int paletteId, int lineWidth, int flags) {
    return addTextBlock(layer, x, y, text, paletteId, lineWidth, 0, 32767, flags);
  }

  public final synchronized DrawItem addTextLine(int layer, int x, int y, String text, int paletteId, int lineWidth, int flags) {
    return addTextBlockAt(layer, x, y, new String[] { text }, paletteId, lineWidth, flags);
  }

  public final synchronized void removeTextBlock(DrawItem item) {
    if (item == null) return;
    // Only the list for the current game state is searched, over layers 0 and 1, and the block's
    // box is repainted after unlinking.
    for (int layer = 0; layer < 2; layer++) {
      DrawItem prev = this.textListPrimary[layer];
      if (this.app.gameState == 17) prev = this.textListSecondary[layer];
      if (prev == item) {
        if (this.app.gameState != 17) this.textListPrimary[layer] = prev.next; else
          this.textListSecondary[layer] = prev.next;
        drawWrappedLabel(layer, item.x, item.y, item.text, item.spriteSetOrWidth, item.lineCount, item.flags & 0x4, true);
        return;
      }
      while (prev != null) {
        if (prev.next == item) {
          prev.next = prev.next.next;
          drawWrappedLabel(layer, item.x, item.y, item.text, item.spriteSetOrWidth, item.lineCount, item.flags & 0x4, true);
          return;
        }
        prev = prev.next;
      }
    }
  }

  public final synchronized void clearTextLists() {
    this.textListPrimary = new DrawItem[2];
    this.textListSecondary = new DrawItem[2];
    for (int layer = 0; layer < 2; layer++) renderLayer(layer, 0, 0, 128, layerHeights[0], true, true);
  }

  public final synchronized void paint(Graphics g) {
    try {
      if (this.wideLayout) {
        // Background pixel 0 fills the whole 128x150 area, so rows the buffers do not cover, such
        // as row 149, show that colour.
        g.setColor(this.pixelBuffers[0][0]);
        g.setClip(0, 0, 128, 150);
        g.fillRect(0, 0, 128, 150);
        g.drawRGB(this.pixelBuffers[0], 0, 128, 0, 0, 128, layer2Y, false);
        g.drawRGB(this.pixelBuffers[2], 0, 128, 0, layer2Y, 128, layerHeights[2], false);
      } else {
        g.setColor(this.pixelBuffers[0][0]);
        g.setClip(0, 0, 128, 150);
        g.fillRect(0, 0, 128, 150);
        g.drawRGB(this.pixelBuffers[0], 0, 128, 0, 0, 128, layer1Y, false);
      }
      // Rows 140..148 come either from layer 1 or from the background buffer itself, read from
      // offset 140 * 128.
      if (this.swapLayers) g.drawRGB(this.pixelBuffers[1], 0, 128, 0, layer1Y, 128, layerHeights[1], false); else {
        g.drawRGB(this.pixelBuffers[0], layer1Y * 128, 128, 0, layer1Y, 128, layerHeights[1], false);
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void keyPressed(int k) { switch (k) {
    // The codes -22 and -21 are sent to slots 14 and 13, and -10 is ignored.
    case -22:
      this.keyStates[14] |= 2;
      break;
    case -21:
      this.keyStates[13] |= 2;
      break;
    case -10:
      break;
    default:
      // Other keys are stored by game action; negative actions and actions of 13 or more are
      // dropped.
      if ((k = getGameAction(k)) < 0) break;
      if (k >= 13) break;
      this.keyStates[k] |= 2;
    }
  }

  public final void keyReleased(int k)
  {
  }
}
