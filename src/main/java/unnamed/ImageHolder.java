/*
 * Holds an Image set through setImage, which must be called before createPainter; each painter
 * draws onto that image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{

	
	Image image;

	public final void setImage(Object image_obj) { image = (Image)image_obj; }

	public final GraphicsPainter createPainter() { GraphicsPainter painter = new GraphicsPainter(); painter.setGraphics(image.getGraphics()); return painter; }



}
