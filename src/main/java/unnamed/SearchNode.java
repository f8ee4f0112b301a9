package unnamed;

public final class SearchNode implements unnamed.GameConstants
{

	byte status;
	int weight = 0; 
	int depth = 0; 
	
	int targetX;
	int targetY; 
	int width;
	int height;
	
	int startX = 0; /* start position of path */
	int startY = 0;
	int goalX = 0; /* goal position */
	int goalY = 0;
	int curX = 0; /* current position */
	int curY = 0;

	int visits = 0;
	int hits = 0;
	int rank;
	int score = 0;
	int penalty = 0;
	int bonus = 0;
	int direction; /* firing side, -1 or 1 */
	int target; /* route index of the launch point */


	SearchNode() { status = -1; rank = -1; }


	/**
	 * Nodes that have depth and weight rank first; equal ranks fall back to evaluate and never
	 * return 0.
	 */
	final int compareTo(SearchNode p)
	{
		if (p==null) return 1;
		
		// An unset node, with status -1, always sorts lowest.
		if (status==-1) return -1; 
		if (depth<=0 && p.depth>0) return 1;
		if (depth>0 && p.depth<=0) return -1;
		if (weight>0 && p.weight<=0) return 1;
		if (weight<=0 && p.weight>0) return -1;
		
		if (rank==p.rank) { if (evaluate()<p.evaluate()) return -1; return 1; }
		// The other ratio is scaled by 5/6, so this node must be clearly lower to rank below it.
		if (ratio()<p.ratio()*5/6) return -1;

		return 1;
	}
	
	/**
	 * The +25 guards against division by zero; weight 75 and depth 25 give (100<<16)/50 = 131072.
	 */
	private int ratio() { Math.abs(startX-curX); Math.abs(startY-curY); return ((((weight)+25) << 16) / (((depth)+25))); }
	
	
	private int evaluate()
	{
		int score = 0;
		
		switch (rank)
		{
			case 0: 
				// Distances are divided by 16*44, clamped, then weighted as a penalty.
				score = (0-(Client.clamp((Math.abs((curX)-goalX) + Math.abs((curY)-goalY))/(16*44),65536)*1000))-(Client.clamp((Math.abs((startX)-curX) + Math.abs((startY)-curY))/(16*44),65536)*500)+(((weight)-(depth))/100)*(115*2); 
				break;
		
			case 1: 
				score = 0-(Client.clamp((Math.abs((curX)-goalX) + Math.abs((curY)-goalY))/(16*44),65536)*20)-(Client.clamp((Math.abs((startX)-curX) + Math.abs((startY)-curY))/(16*44),65536)*20)+(((weight)-(depth))/20)*(100/20);
				break;
		
			case 3: 
				score = ((weight)-(depth)); 
				break;
		}
		
		return score; 
	}
	
	


}
