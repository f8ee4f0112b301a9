/*
 * Adapts an lcdui Graphics context, handed in untyped, to a set of drawing, clipping and color
 * calls that each forward directly to it. Call setGraphics before any other method, because every
 * method dereferences the stored context and fails while it is null. ImageHolder arguments are
 * unwrapped to their image field before drawing. Dots use a fixed 6x6 box and rounded rectangles a
 * fixed 10x10 corner arc.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsPainter {
   Graphics graphics;

   /**
    * The argument must be a Graphics instance, or the cast throws ClassCastException; calling
    * again swaps the target context for later calls.
    */
   public final void setGraphics(Object graphicsObject) {
      this.graphics = (Graphics)graphicsObject;
   }

   // Outlines a fixed 6x6 circle at the given position
   public final void drawDot(int x, int y) {
      this.graphics.drawArc(x, y, 6, 6, 0, 360);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   /**
    * Transform and anchor are passed unchanged, so they must be valid Graphics/Sprite constants.
    */
   public final void drawRegion(ImageHolder source, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      this.graphics.drawRegion(source.image, srcX, srcY, width, height, transform, destX, destY, anchor);
   }

   // Draws ARGB pixel data starting at offset 0, with alpha processing enabled
   public final void drawRGB(Object rgbData, int scanLength, int x, int y, int width, int height) {
      // rgbData must be an int[] of ARGB pixels; scanLength is the row stride within that array.
      this.graphics.drawRGB((int[])rgbData, 0, scanLength, x, y, width, height, true);
   }

   public final void drawRoundRect(int x, int y, int width, int height) {
      this.graphics.drawRoundRect(x, y, width, height, 10, 10);
   }

   // Fills a fixed 6x6 circle at the given position
   public final void fillDot(int x, int y) {
      this.graphics.fillArc(x, y, 6, 6, 0, 360);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void fillRoundRect(int x, int y, int width, int height) {
      this.graphics.fillRoundRect(x, y, width, height, 10, 10);
   }

   public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public final int getClipHeight() {
      return this.graphics.getClipHeight();
   }

   public final int getClipWidth() {
      return this.graphics.getClipWidth();
   }

   public final int getClipX() {
      return this.graphics.getClipX();
   }

   public final int getClipY() {
      return this.graphics.getClipY();
   }

   public final int getColor() {
      return this.graphics.getColor();
   }

   public final void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void drawImage(ImageHolder source, int x, int y, int anchor) {
      this.graphics.drawImage(source.image, x, y, anchor);
   }

   /**
    * Package-private, so only classes in this package can create painters.
    */
   GraphicsPainter() {
   }
}
