/*
 * Callbacks for lifecycle, timed ticks, drawing and key input.
 */
package unnamed;

public interface Listener
{

	
	void onInit();
	void onPause();
	void onResume(); 
	void onTick(long t);
	void onDraw(GraphicsPainter graphics);
	void onDestroy();
	void onKey(int keys);




}
