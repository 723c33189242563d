import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The actors of a level (the player and the objects it meets) and the level's rules.
 *
 * Record kinds (short[] records of level pack entry 9 and /23 entry 4, values in pixels;
 * [0] kind, [1] id 1..8191, [2],[3] x,y of the bottom centre, [6],[7] w,h, 0 meaning 16):
 *   kind 1   player  length 14, [2],[3] its feet, [13] 0     sheetMask: sheets 1, 12
 *   kind 4   points  length 8                                  -
 *   kind 5   card    length 8, at most 3 per level             -
 *   kind 6   danger  length 8                                  -
 *   kind 7   exit    length 8                                  -
 *   kind 8   checkpoint length 8: the restart point after a death
 *   kind 9   trigger length 9, [8] the id it activates (a script or a record), once per life
 *   kind 79  world-map entity (drawn by GameEngine)            sheetMask: sheets 1, 12, 45
 * Any other kind has no rules; scripts may still move it as an actor.
 * The ground is the level's shapes (kind 2, /28): every segment is solid.
 */
public class Actor
{
	static int[]				counters		= new int[5];	// [1] lives, [2] points row of the results
	static Actor				player;
	static Actor				focusActor;
	static Actor				scriptActor;
	static Actor				companion;
	static Actor				levelInfo;
	static int					defaultValue;
	static int					activeMode;
	static int					viewX;							// camera: world position of the view's top-left, 8.8
	static int					viewY;
	static int					offsetX			= -120 << 8;	// camera position relative to the player
	static int					offsetY			= -200 << 8;
	static int					energy;
	static boolean				resetPending;
	static int[]				delta			= new int[4];	// [0],[1] nearest hit of cast(); [2],[3] the map's step
	static int[]				hitBox			= new int[4];	// {left, top, right, bottom}; also getBounds' result
	static Vector				activeList;						// the live actors
	static boolean				levelDone;

	// Cleared by GameEngine.resetGame on every level load; these rules give them no use.
	static Object				pendingList, removedList, spawnQueue, triggers, doors, dialog, dialogText;
	static Actor				lastHit, target, carried;
	static int					fireDelay, killCount, extraLifeTimer, hitTimer, controlLock, bossId;
	static boolean				bossShown, bossDead, gameOver, dialogShown;

	private static final int	WALK			= 3 << 8;		// per step, 8.8
	private static final int	JUMP			= 9 << 8;
	private static final int	GRAVITY			= 1 << 8;
	private static final int	FALL			= 8 << 8;
	private static final int	KNEE			= 8 << 8;		// steps up to this height are climbed
	private static final int	HEIGHT			= 32 << 8;
	private static final int	HALF			= 8 << 8;		// half the body width
	private static final int[]	BODY			= { -HALF, -HEIGHT, HALF, 0 };
	private static int			limitX			= Integer.MAX_VALUE;

	int							posX;							// anchor (bottom centre), 8.8
	int							posY;
	int[]						offset			= { 0, -HEIGHT / 2 };	// body centre relative to the anchor
	int							recordId;							// record id
	int							value;							// the player's points (HUD), -128..127
	int							action;							// 0 idle, 14 appear, 49 dying
	int							moveMode;
	int							timer;							// time in the current action, timeStep units
	int							flags;							// 16384 removed, 32768 script-driven, 0x20 hidden
	int							frame;
	int[]						params			= new int[21];	// [4] animation, [7] template id, [13] z
	short[]						attrs;							// the actor's record
	int							kind;
	int							stateId;
	int[]						stats			= new int[4];
	private int					vx;
	private int					vy;
	private boolean				onGround;
	private int					flip;

	private Actor( short[] rec )
	{
		attrs = rec;
		kind = rec[0];
		recordId = rec[1];
		posX = rec[2] << 8;
		posY = rec[3] << 8;
		if ( rec.length > 7 )
			params[7] = rec[7];
		params[4] = kind == 5 || kind == 8 ? 2 : kind == 7 ? 1 : 0;
	}

	static int getKind( short[] rec )
	{
		return rec[0];
	}

	static long sheetMask( int kind )
	{
		if ( kind == 1 )
			return 1L << 1 | 1L << 12;
		if ( kind == 79 )
			return 1L << 1 | 1L << 12 | 1L << 45;
		return 0L;
	}

	// Actors spawned by scripts have no sheet, so they unlock none.
	static long unlockBit( int id )
	{
		return 0L;
	}

	static short[] findRecord( int id )
	{
		return (short[]) GameEngine.objectsById.get( new Integer( id ) );
	}

	static Actor findActor( int id, boolean create )
	{
		for ( int i = activeList == null ? 0 : activeList.size(); --i >= 0; )
		{
			Actor a = (Actor) activeList.elementAt( i );
			if ( a.recordId == id )
				return a;
		}
		short[] rec;
		if ( !create || ( rec = findRecord( id ) ) == null )
			return null;
		Actor a = new Actor( rec );
		registerActor( a, true );
		return a;
	}

	static Actor createPlayer()
	{
		for ( int i = 0; i < GameEngine.entityCount; i++ )
			if ( GameEngine.entities[i][0] == 1 )
				return findActor( GameEngine.entities[i][1], true );
		return null;
	}

	static void registerActor( Actor a, boolean on )
	{
		if ( a == null )
			return;
		if ( activeList == null )
			activeList = new Vector();
		if ( !on )
			activeList.removeElement( a );
		else if ( !activeList.contains( a ) )
			activeList.addElement( a );
	}

	static Actor spawn( short[] raw, int a, int b, int c, int d, int e )
	{
		raw[1] = (short) GameEngine.nextObjectId++;
		Actor actor = new Actor( raw );
		registerActor( actor, true );
		return actor;
	}

	static void clearAll()
	{
		activeList = null;
		player = null;
		focusActor = null;
		scriptActor = null;
	}

	static void resetAll()
	{
		clearAll();
		activeList = new Vector();
		limitX = Integer.MAX_VALUE;
	}

	// Runs after restoreCheckpoint, so it keeps the player a checkpoint has already placed.
	static void init()
	{
		if ( player == null )
			player = createPlayer();
		for ( int i = 0; i < GameEngine.entityCount; i++ )
		{
			short[] rec = GameEngine.entities[i];
			if ( rec[0] >= 4 && rec[0] <= 9 && !( rec[0] == 5 && cardTaken( rec[1] ) ) )
				findActor( rec[1], true );
		}
		scriptActor = player;
		refresh();
	}

	static void reset()
	{
		energy = 100;
		resetPending = false;
		levelDone = false;
		player.vx = 0;
		player.vy = 0;
		player.setAction( 65536, 0, 0 );
	}

	// cardValues[level*7] is the number of cards left; the ids of those taken follow it.
	private static boolean cardTaken( int id )
	{
		for ( int k = 1; k < 7; k++ )
			if ( GameEngine.cardValues[GameEngine.currentLevel * 7 + k] == id )
				return true;
		return false;
	}

	static void updateAll()
	{
		Actor p = player;
		if ( p == null || levelDone )
			return;
		p.timer += GameEngine.timeStep;
		if ( p.hasFlag( 32768 ) )
			return;
		if ( p.action == 49 )
		{
			// the energy drains for one second, then the slide-in screen restarts the level or ends the game
			energy = Math.max( 0, 100 - p.timer * 100 / GameCanvas.toFixed( 1 ) );
			if ( p.timer >= GameCanvas.toFixed( 1 ) )
			{
				levelDone = true;
				counters[1]--;
				GameCanvas.gameState = 15;
			}
			return;
		}
		p.move();
		if ( p.posY > ( GameEngine.mapHeightTiles + 4 ) << 12 )
			die();
		else
			touchObjects();
		refresh();
	}

	private void move()
	{
		boolean free = GameEngine.dialogState == 0 && !GameEngine.isPaused;
		vx = 0;
		if ( free && ( GameCanvas.isKeyDown( 3 ) || GameCanvas.isKeyDown( 7 ) || GameCanvas.isKeyDown( 13 ) ) )
			vx -= WALK;
		if ( free && ( GameCanvas.isKeyDown( 4 ) || GameCanvas.isKeyDown( 9 ) || GameCanvas.isKeyDown( 15 ) ) )
			vx += WALK;
		if ( free && onGround && ( GameCanvas.isKeyPressed( 1 ) || GameCanvas.isKeyPressed( 7 )
				|| GameCanvas.isKeyPressed( 9 ) || GameCanvas.isKeyPressed( 5 ) ) )
			vy = -JUMP;
		params[4] = vx != 0 ? 1 : 0;
		if ( vx != 0 )
		{
			flip = vx < 0 ? 1 : 0;
			int edge = vx > 0 ? HALF + 256 : -HALF - 256;
			posX = cast( posX, posY - KNEE, posX + vx + edge, posY - KNEE ) ? delta[0] - edge : posX + vx;
			posX = Math.max( HALF, Math.min( posX, ( GameEngine.mapWidthTiles << 12 ) - HALF ) );
		}
		vy = Math.min( vy + GRAVITY, FALL );
		if ( vy < 0 )
		{
			onGround = false;
			if ( cast( posX, posY - HEIGHT, posX, posY - HEIGHT + vy ) )
				vy = 0;
			else
				posY += vy;
		}
		else if ( onGround = cast( posX, posY - KNEE, posX, posY + vy + 256 ) )
		{
			posY = delta[1];
			vy = 0;
		}
		else
			posY += vy;
	}

	// Nearest crossing of the segment (x1,y1)-(x2,y2), 8.8, with a shape segment, into delta[0..1].
	private static boolean cast( int x1, int y1, int x2, int y2 )
	{
		int best = Integer.MAX_VALUE;
		for ( int i = 0; i < GameEngine.entityCount; i++ )
		{
			short[] s = GameEngine.entities[i];
			if ( s[0] != 2 )
				continue;
			int ox = s[2] << 8;
			int oy = s[3] << 8;
			int l = ox + ( s[8] << 8 );
			int t = oy + ( s[9] << 8 );
			if ( Math.max( x1, x2 ) < l || Math.min( x1, x2 ) > l + ( s[10] << 8 )
					|| Math.max( y1, y2 ) < t || Math.min( y1, y2 ) > t + ( s[11] << 8 ) )
				continue;
			int[] p = GameEngine.shapePoints[s[7]];
			for ( int k = 2; k < p.length; k += 2 )
				if ( GameEngine.segmentsIntersect( x1, y1, x2, y2, ox + p[k - 2], oy + p[k - 1], ox + p[k], oy + p[k + 1] ) == 1 )
				{
					int d = Math.abs( GameCanvas.hitX - x1 ) + Math.abs( GameCanvas.hitY - y1 );
					if ( d < best )
					{
						best = d;
						delta[0] = GameCanvas.hitX;
						delta[1] = GameCanvas.hitY;
					}
				}
		}
		return best != Integer.MAX_VALUE;
	}

	private static void touchObjects()
	{
		int[] b = player.getBounds( BODY );
		int l = b[0], t = b[1], r = b[2], bottom = b[3];
		for ( int i = activeList.size(); --i >= 0; )
		{
			Actor a = (Actor) activeList.elementAt( i );
			int w = a.size( 6 ) << 7;
			if ( a.kind < 4 || a.kind > 9 || a.hasFlag( 16384 | 0x20 ) || a.posX - w >= r || a.posX + w <= l
					|| a.posY - ( a.size( 7 ) << 8 ) >= bottom || a.posY <= t )
				continue;
			if ( a.kind == 4 )
			{
				player.addValue( 1, 1 );
				a.remove( true );
			}
			else if ( a.kind == 5 )
			{
				int c = GameEngine.currentLevel * 7;
				if ( GameEngine.cardValues[c] > 0 )
				{
					// the 1st, 2nd and 3rd card taken go to slots c+1, c+2, c+3
					GameEngine.cardValues[c + 4 - GameEngine.cardValues[c]] = (short) a.recordId;
					GameEngine.cardValues[c]--;
				}
				GameEngine.resetTimer( 2 );
				a.remove( true );
			}
			else if ( a.kind == 6 )
			{
				die();
				return;
			}
			else if ( a.kind == 8 )
				GameEngine.saveCheckpoint( a.recordId, 0, 0 );
			else if ( a.kind == 9 )
			{
				a.remove( false );
				GameEngine.activateObject( a.attrs[8] );
			}
			else
			{
				levelDone = true;
				GameEngine.playSound( 1, 8 );
				GameCanvas.gameState = 17;
				return;
			}
		}
	}

	private static void die()
	{
		player.vx = 0;
		player.vy = 0;
		player.setAction( 65536, 49, 0 );
		GameEngine.playSound( 1, 7 );
	}

	private int size( int i )
	{
		return attrs.length > i && attrs[i] > 0 ? attrs[i] : 16;
	}

	static void refresh()
	{
		if ( player != null )
			setCamera( player.posX + offsetX, player.posY + offsetY );
	}

	static void setCamera( int x, int y )
	{
		viewX = Math.max( 0, Math.min( x, Math.min( ( GameEngine.mapWidthTiles * 16 - 240 ) << 8, limitX ) ) );
		viewY = Math.max( 0, Math.min( y, ( GameEngine.mapHeightTiles * 16 - 320 ) << 8 ) );
	}

	// A script stops the camera's left edge at x (8.8).
	static void setCameraLimit( int x )
	{
		limitX = x;
	}

	// Nothing is ever pending under these rules.
	static void flushPending()
	{
	}

	// stateId has no meaning under these rules.
	static void updateActor( Actor a )
	{
	}

	static void drawWorld()
	{
		Graphics g = GameCanvas.graphics;
		for ( int k = 0; k < 5; k++ )
			if ( k != 1 && GameEngine.getLevelValue( k ) != -1 )
			{
				Camera.setPosition( k, viewX >> 8, viewY >> 8 );
				Camera.drawBackdrop( g, 0, 0, k );
			}
		// the ground lines, in the colour of the first object of pack /2
		Actor2 look = GameEngine.actorList == null ? null : GameEngine.actorList[0];
		if ( look == null || look.state != 1 )
			return;
		g.setColor( look.colors[1] );
		for ( int i = 0; i < GameEngine.entityCount; i++ )
		{
			short[] s = GameEngine.entities[i];
			if ( s[0] != 2 )
				continue;
			int[] p = GameEngine.shapePoints[s[7]];
			int ox = ( ( s[2] << 8 ) - viewX ) >> 8;
			int oy = ( ( s[3] << 8 ) - viewY ) >> 8;
			for ( int k = 2; k < p.length; k += 2 )
				g.drawLine( ox + ( p[k - 2] >> 8 ), oy + ( p[k - 1] >> 8 ), ox + ( p[k] >> 8 ), oy + ( p[k + 1] >> 8 ) );
		}
	}

	static void drawObjects( int z )
	{
		if ( activeList == null )
			return;
		for ( int i = 0; i < activeList.size(); i++ )
			if ( activeList.elementAt( i ) != player )
				( (Actor) activeList.elementAt( i ) ).draw( z );
		if ( player != null )
			player.draw( z );
	}

	// Sheets: 1 player (anim 0 idle, 1 walk), 6 points (anim 0) and cards (2), 10 danger (0), exit (1)
	// and checkpoint (2). Triggers are not drawn.
	private void draw( int z )
	{
		int sheet = kind == 1 ? 1 : kind == 4 || kind == 5 ? 6 : kind >= 6 && kind <= 8 ? 10 : -1;
		if ( sheet < 0 || GameEngine.layers[sheet] == null || hasFlag( 16384 | 0x20 ) || z != -1 && params[13] != z )
			return;
		int frames = Math.max( 1, GameEngine.layers[sheet].getFrameCount( params[4] ) );
		GameEngine.drawSprite( sheet, params[4], ( GameCanvas.frameCounter >> 2 ) % frames, posX, posY, flip );
	}

	// The HUD shows the energy bar (1) and the speed icon (0 false).
	static boolean checkState( int k )
	{
		return k == 1;
	}

	static int speedLevel()
	{
		return player == null ? 1 : 1 + Math.min( 4, Math.abs( player.vx ) * 4 / WALK );
	}

	static boolean containsPoint( int x, int y, int[] box )
	{
		return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	boolean hasFlag( int mask )
	{
		return ( flags & mask ) != 0;
	}

	void setFlag( int mask )
	{
		flags |= mask;
	}

	void clearFlag( int mask )
	{
		flags &= ~mask;
	}

	int[] getBounds( int[] box )
	{
		for ( int i = 0; i < 4; i++ )
			hitBox[i] = box[i] + ( ( i & 1 ) == 0 ? posX : posY );
		return hitBox;
	}

	void setAction( int mode, int action, int arg )
	{
		moveMode = mode;
		this.action = action;
		timer = 0;
	}

	void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	void setActive( boolean on )
	{
		registerActor( this, on );
	}

	// drop also forgets the record, so the actor cannot be created again.
	void remove( boolean drop )
	{
		flags |= 16384;
		registerActor( this, false );
		if ( drop )
			GameEngine.objectsById.remove( new Integer( recordId ) );
	}

	// 1002 (graphic changed): draw() reads params[4] every frame.
	void sendEvent( int a, int event, int b )
	{
	}

	void setProp( short[] p, int i, int v )
	{
		( p == null ? attrs : p )[i] = (short) v;
	}

	// k names the value; points (1) are the only one.
	void addValue( int amount, int k )
	{
		value = Math.min( 99, value + amount );
		if ( this == player )
			counters[2] += amount;
	}
}
