/*
 * Forwards every call unchanged to a Renderer sized by the constructor's width and height,
 * covering text writing, reset, drawing through a GraphicsPainter, value and byte-entry loading,
 * and state queries.
 */
package unnamed;

public class SurfaceWrapper {
   /**
    * Assigned only in the constructor, so every call reaches the same renderer.
    */
   private Renderer engine;

   public SurfaceWrapper(int width, int height) {
      this.engine = new Renderer(width, height);
   }

   public final void write(String text) {
      this.engine.write(text);
   }

   public final void reset() {
      this.engine.reset();
   }

   public final boolean isBusy() {
      return this.engine.isBusy();
   }

   public final void draw(GraphicsPainter painter) {
      this.engine.draw(painter);
   }

   public final void setValues(Object[] values) {
      this.engine.setValues(values);
   }

   public final byte readByte(int index) {
      return this.engine.readByte(index);
   }

   public final void loadEntries(byte[] data) {
      this.engine.loadEntries(data);
   }

   public final boolean isOpen() {
      return this.engine.isOpen();
   }
}
