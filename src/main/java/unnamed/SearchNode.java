package unnamed;

public final class SearchNode implements unnamed.GameConstants
{

	byte shotWeapon;
	int enemyHarm = 0; 
	int friendlyHarm = 0; 
	
	int minDamage;
	int maxDamage; 
	int launchPower;
	int height;
	
	int launchX = 0; /* launch position */
	int launchY = 0;
	int goalX = 0; /* goal position */
	int goalY = 0;
	int impactX = 0; /* impact point of the shot */
	int impactY = 0;

	int blastRadius = 0;
	int launchAngle = 0;
	int shotType;
	int score = 0;
	int shotVelX = 0;
	int shotVelY = 0;
	int direction; /* firing side, -1 or 1 */
	int routeIndex; /* route index of the launch point */


	SearchNode() { shotWeapon = -1; shotType = -1; }


	/**
	 * Nodes without friendlyHarm rank first, then nodes with enemyHarm; nodes of the same shotType compare by evaluate,
	 * others by harmRatio; never returns 0.
	 */
	final int compareTo(SearchNode p)
	{
		if (p==null) return 1;
		
		// An unset node, with shotWeapon -1, always sorts lowest.
		if (shotWeapon==-1) return -1; 
		if (friendlyHarm<=0 && p.friendlyHarm>0) return 1;
		if (friendlyHarm>0 && p.friendlyHarm<=0) return -1;
		if (enemyHarm>0 && p.enemyHarm<=0) return 1;
		if (enemyHarm<=0 && p.enemyHarm>0) return -1;
		
		if (shotType==p.shotType) { if (evaluate()<p.evaluate()) return -1; return 1; }
		// The other node's harmRatio is scaled by 5/6, so this node must be clearly lower to rank below it.
		if (harmRatio()<p.harmRatio()*5/6) return -1;

		return 1;
	}
	
	/**
	 * The +25 guards against division by zero; enemyHarm 75 and friendlyHarm 25 give (100<<16)/50 = 131072.
	 */
	private int harmRatio() { return ((((enemyHarm)+25) << 16) / (((friendlyHarm)+25))); }
	
	
	private int evaluate()
	{
		int score = 0;
		
		switch (shotType)
		{
			case 0: 
				// Distances are divided by 16*44, clamped, then weighted as a penalty.
				score = (0-(Client.clamp((Math.abs((impactX)-goalX) + Math.abs((impactY)-goalY))/(16*44),65536)*1000))-(Client.clamp((Math.abs((launchX)-impactX) + Math.abs((launchY)-impactY))/(16*44),65536)*500)+(((enemyHarm)-(friendlyHarm))/100)*(115*2); 
				break;
		
			case 1: 
				score = 0-(Client.clamp((Math.abs((impactX)-goalX) + Math.abs((impactY)-goalY))/(16*44),65536)*20)-(Client.clamp((Math.abs((launchX)-impactX) + Math.abs((launchY)-impactY))/(16*44),65536)*20)+(((enemyHarm)-(friendlyHarm))/20)*(100/20);
				break;
		
			case 3: 
				score = ((enemyHarm)-(friendlyHarm)); 
				break;
		}
		
		return score; 
	}
	
	


}
