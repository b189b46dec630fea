/**
 * A node of SceneCanvas's draw lists (sprites) and text lists (wrapped text blocks).
 */
public final class DrawItem
{
  public DrawItem next;
  public int x;
  public int y;
  // A sprite's sprite set, or a text block's line width.
  public int spriteSetOrWidth;
  // A sprite's frame, or the number of text lines skipped before the first drawn one.
  public int frameOrLineOffset;
  public int lineCount;
  public int paletteId;
  public int flags;
  public String[] text;

  public DrawItem(DrawItem next, int x, int y, int spriteSetOrWidth, int frameOrLineOffset, int lineCount, int paletteId, int flags, String[] text) {
    this.next = next;
    this.x = x;
    this.y = y;
    this.spriteSetOrWidth = spriteSetOrWidth;
    this.frameOrLineOffset = frameOrLineOffset;
    this.lineCount = lineCount;
    this.paletteId = paletteId;
    this.flags = flags;
    this.text = text;
  }
}
