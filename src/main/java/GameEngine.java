import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameEngine extends CanvasBase
{
	static int					pendingState		= -1;
	static int					previousState;
	static int					stateTimer;
	static byte[]				levelData;
	static byte[]				mapData;
	static Hashtable			imageCache			= new Hashtable<>();
	static Hashtable			soundCache			= new Hashtable<>();
	static short[][]			entities;
	static int					mapWidth;
	static int					mapHeight;
	static int					tileCount;
	static int[][]				tileLayers;
	static int[]				tileFlags;
	static int[][]				collisionGrid;
	static int					fadeStep			= 0;
	static int					fadeTarget			= -1;
	static int					columnCount;
	static int					currentLevel;
	static int					currentStage;
	static int					lastStage;
	static int					timeLimit			= 20;
	static int					savedLevel			= -1;
	static byte[]				progressFlags		= new byte[28];
	static byte[]				settings			= new byte[5];
	public static int[]			levelScores			= new int[30];
	public static short[]		cardValues			= new short[210];
	static int					scrollX;
	static int					scrollY;
	static int					targetX;
	static int					targetY;
	static int					scrollSpeed;
	static int					viewWidth;
	static int					viewHeight;
	static boolean				scrolling;
	public static byte[]		saveData;
	public static byte[]		recordData;
	public static SpriteSheet	backgroundSprite;
	public static SpriteSheet	cursorSprite;
	public static SpriteSheet	cursor;
	public static SpriteSheet	effectSprite;
	public static int[][]		particleData;
	public static int[]			particleStates;
	static int					playerX;
	static int					playerY;
	static int					playerDirection;
	static int					playerFrame;
	static int					playerState;
	static int					playerTimer;
	static long					lastTickTime;
	static boolean				paused				= false;
	static boolean				gameOver			= false;
	static boolean				needsRefresh		= false;
	static boolean				inMenuMode;
	static boolean				levelComplete		= false;
	static int					cursorX;
	static int					cursorY;
	static int					popupWidth			= 80;
	static int					popupHeight			= 50;
	static Image				backgroundImage		= null;
	static Image				overlayImage		= null;
	static int					stackTop			= 0;
	static int[]				stateStack;
	static int[]				menuCursor;
	static int					shakeX				= 0;
	static int					shakeY				= 0;
	static int					shakeTime			= 0;
	static int					leftTabActive		= 0;
	static int					flashCount			= 0;
	static int					flashColor			= 0;
	static final short[]		commonItemRow		= { 35, 13, 13, 0, 2, 11, 12 };
	static final short[][]		itemTable;
	static int[]				levelSteps;
	static int					anchorIndex;
	static int					stepValue;
	static int					aheadStepValue;
	static int					hitCount;
	static boolean				hasBonus;
	static boolean				drawing;
	static int					animTick;
	static int					countdown;
	static int					repeatCount;
	static boolean				bonusActive;
	public static int			oscillation;
	static boolean				hideHud;
	static boolean				menuOpen;
	static boolean				exited;
	static int					lastRowIndex;
	static int					missCount;
	int							gameStateFlag		= 0;
	static boolean				redrawAll;
	static boolean				firstFrame;
	long						lastFrameTime;
	static int[]				highlightCells;
	public static int			backgroundFrame;
	static int					backgroundOffset;
	public static boolean		showHints;
	static int[][]				waveTable;
	public static String[]		languageCodes;
	public static boolean		languageChosen;
	static long					startTime;
	static int					languageIndex;
	static int					menuIndex;
	static boolean				menuChanged;
	public static int			selectedItem;
	public static boolean		itemSelected;
	public static boolean		itemLocked;
	public static int			itemCount;
	static final int[]			menuRowY;
	static boolean				menuAnimating;
	public static int			score;
	public static int[]			bestScores;
	public static int			moves;
	public static int			bonusPoints;
	public static int			totalScore;
	public static String		playerName;
	public static boolean		hasNotice;
	static boolean				hasExtraItem;
	static boolean				goBack;
	static int					loadStep;
	static long					loadStartTime;
	static int[]				loadOrder;
	static int					loadCount;
	static byte[]				resourceData;
	static SpriteSheet[]		layers;
	static Actor[]				actors;
	static String				message;
	static boolean				messageVisible;
	static SpriteSheet			font;
	static int[]				fontColors;
	static SpriteSheet			mainLayer;
	static SpriteSheet			iconSprite;
	public static int[][]		textLayout;
	public static String[]		itemLabels;
	public static int			textPage;
	static int					textScroll;
	static int					textLineCount;
	static boolean				textDone;
	public static char[]		inputChars;
	public static int			inputLength;
	public static int[]			keyTimes;
	public static int[]			keyIndices;
	public static int[]			keyCodes;
	public static boolean[]		keyStates;
	public static int			lastKeyCode;
	public static int			textAlpha;
	public static boolean		inputActive;
	public static boolean		uppercase;
	public static int			maxInputLength;
	public static int			cursorBlink;
	public static int			keyRepeat;
	public static int[]			bitIndexTable;
	public static final int[]	keyCodeRange;
	public static final int[]	digitRange;
	public static int			selectedRow;
	public static int			scrollOffset;
	public static int			scrollTarget;
	public static int			scrollStep;
	public static int			pageIndex;
	public static int			pageCount;
	public static int			rowIndex;
	public static int			rowCount;
	static int					worldWidth;
	public static boolean		cinematicOn;
	public static final int[]	viewAngles;
	public static final int[]	rotatedAngles;
	public static final int		tiltAngle;
	public static int			cameraDistance;
	static int					cameraX;
	static int					cameraY;
	static int					cameraZ;
	static int					cameraPitch;
	static int					cameraYaw;
	static int					cameraRoll;
	static int					cameraSpeed;
	static boolean				cameraMoving;
	static int					cameraTarget;
	public static int[]			pathPoints;
	public static int			pathLength;
	public static String		levelName;
	static int[]				trailX;
	static int[]				trailY;
	static int					trailHead;
	static boolean				trailVisible;
	static int[]				starX;
	static int[]				starY;
	static int[]				starSpeeds;
	public static byte[][][]	mapLayers;
	public static short[]		enemyX;
	public static short[]		enemyY;
	public static short[]		enemyTypes;
	public static byte[]		enemyStates;
	public static boolean		bossActive;
	public static long			speedFactor;
	static int[]				hudValues;
	static int[]				hudTargets;
	static int					hudTimer;
	static Image				hudImage;
	static int					playerSpeed;
	static int					cursorSlot;
	static int[]				bounds;
	static final int[]			boundsFull;
	static final int[]			boundsLimited;
	static final int[]			buttonRect;
	static int					dragStartX;
	static int					dragStartY;
	static int					dragX;
	static int					dragY;
	static int					dragDeltaX;
	static int					dragDeltaY;
	static int					touchedButton;
	static int					touchX;
	static int					touchY;
	static int					pressedButton;
	static int					fadeAlpha;
	static int					fadeSpeed;
	static int					nextScreen;
	static int					transitionTimer;
	public static int			bonusTime;
	public static int			bonusMultiplier;
	public static boolean		timerRunning;
	public static int			timeRemaining;
	public static int			elapsedTime;
	public static long			timerStart;
	static Image				splashImage;

	static
	{
		short[] altItemRow = { 35, 13, 13, 0, 2, 17, 18, 19, 20 };
		// Row 16 is the commonItemRow array itself, not a copy, so a write through either name
		// changes both. Rows differ in length, so any reader must check each row's length.
		itemTable = new short[][]
		{
			{ 7, 27, -1, 0, -1, 39, 35, 2, 6, 3, 4, 5, 43, 44, 45, 7 },
			{ 12, 41, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 18, 31, 31, 0, 2, 16, 46, 9, 10 },
			{ 21, 30 },
			{ 22, 32, 32, 4, 2 },
			{ 23, 34, 34, -1, 2 },
			{ 20, 29 },
			{ 24, 36, 25, 0, 2, 11, 12 },
			{ 5, 13, 12, 0, -1, 11, 12 },
			{ 2, 9 },
			{ 25, 76, 236, 0, 2, 11, 12 },
			{ 30, 7 },
			{ 31, 6 },
			{ 32, 77, 77, 0, 2, 36, 37, 41, 14, 46, 4, 15, 7 },
			{ 33, 31, 31, 0, 2, 16 },
			{ 34, 27, 25, 0, 2, 11, 12 },
			commonItemRow,
			{ 36, 19 },
			{ 37, 15 },
			{ 38, 16 },
			{ 39, 17 },
			{ 14, 41 },
			{ 15, 24 },
			{ 13, 42 },
			{ 13, 43 },
			{ 13, 44 },
			{ 13, 63 },
			{ 13, 45 },
			{ 11, 69, 69, 0, 2, 29, 30, 31, 32, 33, 34 },
			{ 12, 70, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 12, 71, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 12, 72, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 12, 73, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 12, 74, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 12, 75, 41, 0, 2, 23, 24, 25, 26, 27 },
			{ 8, 28, 236, 0, 2, 11, 12 },
			{ 26, 80 },
			{ 28, 81, 25, 0, 2, 11, 12 },
			{ 17, 24 },
			{ 9, 79, -1, -1, -1, 40, -1 },
			{ 10, 79, -1, -1, -1, -1, -1 },
			{ 27, 82, 25, 0, 2, 11, 12 },
			{ 16, 232 },
			{ 50, 245 },
			{ 51, 246 },
			{ 52, 247 },
			{ 53, 248 }
		};
		levelSteps = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		anchorIndex = 0;
		stepValue = levelSteps[anchorIndex];
		// Reads four entries ahead of the anchor (index 4, value 5 at start). anchorIndex must
		// stay at or below 5 to remain inside the ten-entry table.
		aheadStepValue = levelSteps[anchorIndex + 4];
		hasBonus = false;
		drawing = false;
		countdown = 0;
		repeatCount = 0;
		oscillation = 0;
		exited = false;
		missCount = 0;
		firstFrame = true;
		highlightCells = null;
		backgroundFrame = 2;
		backgroundOffset = 0;
		showHints = false;
		int[][] sequencePairs = { { 1, 7, 15, 13, 9, 7 }, { 1, 9, 13, 15, 7, 32 } };
		languageCodes = new String[] { "en", "de", "fr", "it", "es", "pt", "tr" };
		languageChosen = false;
		selectedItem = 0;
		itemSelected = false;
		menuRowY = new int[] { 30, 73, 83, 138, 148, 218 };
		menuAnimating = false;
		bestScores = new int[] { 0, 0, 0 };
		hasNotice = false;
		hasExtraItem = false;
		goBack = true;
		loadStep = 0;
		layers = new SpriteSheet[128];
		message = null;
		messageVisible = false;
		textPage = 0;
		inputChars = null;
		keyTimes = null;
		keyIndices = null;
		keyCodes = null;
		keyStates = null;
		textAlpha = 255;
		uppercase = true;
		maxInputLength = 5;
		keyRepeat = 0;
		bitIndexTable = new int[] { 5, 1, 16, 0, 1, 35, 38, 0, 46, 11 };
		keyCodeRange = new int[] { 90, 91, 92, 93, 94, 95, 96 };
		digitRange = new int[] { 97, 98, 99, 100, 101, 102, 103, 104, 105, 106 };
		char[][] keypadChars = { { '0' }, { '_', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
				{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
				{ 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
		selectedRow = -1;
		scrollOffset = 0;
		scrollTarget = 0;
		scrollStep = 0;
		pageIndex = 0;
		pageCount = 0;
		rowIndex = 0;
		rowCount = 0;
		worldWidth = 432;
		cinematicOn = false;
		viewAngles = new int[] { CanvasBase.toFixed( -30 ), CanvasBase.toFixed( -40 ), CanvasBase.toFixed( 30 ),
				CanvasBase.toFixed( 10 ) };
		// Reorders viewAngles as 0, 3, 2, and the negated 1, so the last entry has the opposite
		// sign to viewAngles[1].
		rotatedAngles = new int[] { viewAngles[0], viewAngles[3], viewAngles[2], -viewAngles[1] };
		tiltAngle = CanvasBase.toFixed( 20 );
		cameraDistance = 150;
		cameraX = 0;
		cameraTarget = -1;
		pathPoints = new int[400];
		trailX = new int[100];
		trailY = new int[100];
		trailHead = -1;
		trailVisible = false;
		starX = new int[8];
		starY = new int[8];
		starSpeeds = new int[16];
		speedFactor = 2L;
		short[][] waveOffsets = { { 24, 25, -1, 27, 28, 29, -1, 31, -1, 31, 30, 29, -1, 27, 26, -1 },
				{ 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 },
				{ 90, 89, 88, 87, 86, 85, 84, 83, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91 },
				{ 50, 54, 58, 62, 66, 70, 66, 62, 62, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 22, 26, 30, 34, 38,
						42, 46 } };
		byte[][] buttonLayout = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
		playerSpeed = 5;
		cursorSlot = 0;
		boundsFull = new int[] { 0, 0, 320, 320 };
		boundsLimited = new int[] { 352, 0, 608, 320 };
		// Ten x,y pairs. The first five lie within the 0–320 span of boundsFull, and the last five
		// lie within the 352–608 span of boundsLimited.
		buttonRect = new int[]
		{
			80, 192,
			48, 144,
			272, 144,
			240, 192,
			160, 120,
			480, 208,
			480, 120,
			400, 144,
			560, 144,
			480, 168
		};
		touchedButton = -1;
		pressedButton = -1;
		fadeAlpha = 255;
		fadeSpeed = 8;
		nextScreen = -1;
		timeRemaining = 90000;
		timerStart = 0L;
	}

	protected final void onEnter()
	{
		super.onEnter();
		setSoundChannel( 1 );
		SoundManager.update();
		// States 14 and 10 switch to state 32 instead of touching the music.
		if ( CanvasBase.currentState != 14 && CanvasBase.currentState != 10 )
		{
			startMusic2();
		}
		else
		{
			enterState( 32 );
		}
		SoundManager.update();
	}

	protected final void onExit()
	{
		super.onExit();
		// Exiting into state 32 leaves sound as it is. States 7 and 6 stop it, and every other
		// state tries to resume it.
		if ( CanvasBase.currentState != 32 )
		{
			if ( CanvasBase.currentState != 7 && CanvasBase.currentState != 6 )
				resumeAfterPause();
			else
			{
				// A failure to stop is ignored, so exited is still set below.
				try
				{
					stopSound();
				}
				catch ( Exception e )
				{
				}
			}
		}
		exited = true;
	}

	private static void startMusic2()
	{
		boolean bActive = false;
		try
		{
			bActive = SoundManager.isPlaying( 0 );
		}
		catch ( Exception e )
		{
		}

		// Music is already on channel 0, so stay on it and mark needsRefresh. This lets
		// resumeAfterPause replay the alert later instead of restarting it now.
		if ( bActive )
		{
			SoundManager.setChannel( 0 );
			needsRefresh = true;
			return;
		}
		try
		{
			stopSound();
		}
		catch ( Exception e )
		{
		}
	}

	private static void resumeAfterPause()
	{
		// The refresh flag is consumed only while the HUD is shown; while it is hidden, the
		// pending refresh is kept for later.
		if ( !hideHud )
		{
			if ( needsRefresh )
			{
				playAlertSound();
			}
			needsRefresh = false;
		}
	}

	private static void playSequence() throws Exception
	{
		if ( !inMenuMode )
			return;

		// processState(11) runs before any sound. If it throws, no sound is played.
		processState( 11 );

		if ( hideHud )
		{
			playSound( 1, 3 );
			// In state 18, the hidden-HUD sound plays once and the flag is cleared, so the next
			// call takes the normal path.
			if ( hideHud && CanvasBase.currentState == 18 )
			{
				hideHud = false;
				return;
			}
		}
		else
			playSound( 0, 9 );
	}

	private static void stopSound() throws Exception
	{
		if ( inMenuMode )
		{
			SoundManager.stopAll();
			needsRefresh = false;
		}
	}

	private static void setSoundChannel( int channel )
	{
		SoundManager.setChannel( channel );
	}

	private static void playAlertSound()
	{
		int Tmp;
		setSoundChannel( 0 );
		if ( CanvasBase.currentState == 10 )
			return;
		if ( CanvasBase.currentState == 14 )
		{
			int channel = 0;
			// For a non-negative columnCount this is 10 or 11, and the min below caps it at 10;
			// for example, columnCount 3 gives 11, which becomes 10.
			int nSound = 10 + ( columnCount ) % 2;
			Tmp = Math.min( nSound, 10 );
			// Levels 16 to 19 take 9 plus the level modulo 4, but the checks below force 11 for
			// every level from 16 upwards, so only levels below 16 reach 10 or 11 through this
			// path.
			if ( currentLevel / 4 == 4 )
			{
				Tmp = 10 + ( currentLevel ) % 4 - 1;
				if ( currentLevel % 4 >= 5 || currentLevel % 4 <= 0 )
					Tmp = 11;
			}
			else if ( currentLevel % 4 == 3 )
				Tmp = 11;
			if ( currentLevel == 16 )
				Tmp = 11;

			if ( currentLevel > 16 ) Tmp = 11;

			try
			{
				// Errors here are ignored so that the sound below still plays.
				processState( 11 );
			}
			catch ( Exception e )
			{
			}

			// The level sound always goes to channel 0.
			playSound( channel, Tmp );
			return;
		}
		else if ( CanvasBase.currentState != 13 && !hideHud )
		{
			try
			{
				playSequence();
			}
			catch ( Exception e )
			{
			}
		}
	}

	public static void playSound( int channel, int sound )
	{
		// When muted, nothing is queued, and the sound is not deferred for later.
		if ( CanvasBase.muted )
			return;

		if ( inMenuMode )
		{
			boolean isPlaying;
			try
			{
				isPlaying = SoundManager.isPlaying( 0 );
			}
			catch ( Exception e )
			{
				new StringBuffer().append( "Snd_update.error on channel (" ).append( channel ).append( ")." ).append( e );
				// A failed query counts as not playing, so the sound is still started.
				isPlaying = false;
			}

			// Sounds numbered 7 and above always start; lower ones are skipped while channel 0 is
			// busy. Only channel 0 is queried, whatever channel is passed.
			if ( !isPlaying || sound >= 7 )
				SoundManager.play( channel, sound, 1, 100, 0 );
		}
	}

	private void drawFrame()
	{
		drawSprite( mainLayer );
		font.setPalette( 0 );
		drawPopups();
		// A value of -2 in either soft-key slot blanks the whole screen to white after the labels
		// are drawn.
		if ( cursorX == -2 ) CanvasBase.fillScreen( 0xFFFFFF );
		if ( cursorY == -2 ) CanvasBase.fillScreen( 0xFFFFFF );
	}

	private static void setPopup( int type, int value )
	{
		// Only types 8, 4 and 6 show a left label; any other type hides it with -1. The right slot
		// takes the value unchanged, and a negative value hides it.
		if ( type == 8 || type == 4 || type == 6 )
			cursorX = type;
		else
			cursorX = -1;

		cursorY = value;
	}

	private void drawPopups()
	{
		int x;

		// left soft-key label
		if ( cursorX > -1 )
		{
			// Type 8 uses frame 14 and the others use frame 10. The pressed look is the next
			// frame, 15 or 11.
			int offx = ( ( cursorX == 8 ) ? 14 : 10 );

			// draw the frame, highlighted while pressed
			cursor.drawFrame( CanvasBase.graphics, offx, 0, 320, 0 );

			// The touch area is the 60x23 strip at the bottom-left corner, starting at y 297.
			if ( isPressInRect( 0, 297, 60, 23 ) )
				cursor.drawFrame( CanvasBase.graphics, offx + 1, 0, 320, 0 );

			if ( cursorX == 8 )
			{
				// The loop length comes from layers[12], so that entry must be loaded before a
				// type 8 label is drawn.
				cursorSprite.drawAnimation( CanvasBase.graphics, 22, CanvasBase.frameCounter
						% layers[12].getAnimationLength( 22 ), 5, 298, 0 );
			}
			else
			{
				x = cursor.getFrameWidth( 10 );
				font.setText( CanvasBase.getString( cursorX ) );

				// Centres the text inside the frame; for example, a 60-wide frame with 40-wide
				// text starts at 10.
				x = ( x - ( ( SpriteSheet.getTextWidth() ) ) ) >> 1;
				drawTextLine( 0, CanvasBase.getString( cursorX ), x, 314, 36 );
			}

			// delayed soft-key press once the countdown runs out
			if ( leftTabActive > 0 )
			{
				leftTabActive--;
				if ( leftTabActive == 0 )
				{
					keyPressed( -6 );
					keyReleased( -6 );
				}
			}
		}
		// right soft-key label
		if ( cursorY > -1 )
		{
			// draw the frame, highlighted while pressed
			cursor.drawFrame( CanvasBase.graphics, 12, 240, 320, 0 );

			if ( isPressInRect( 180, 297, 60, 23 ) )
				cursor.drawFrame( CanvasBase.graphics, 13, 240, 320, 0 );

			x = cursor.getFrameWidth( 12 );
			font.setText( CanvasBase.getString( cursorY ) );

			// Right-aligned against x 240 with 5 pixels of padding. For example, a 60-wide frame
			// with 35-wide text gives 240 - 10 - 2 = 228.
			x = 240 - ( ( x - ( SpriteSheet.getTextWidth() + 5 ) ) >> 1 );
			x = x - 2;
			drawTextLine( 0, CanvasBase.getString( cursorY ), x, 314, 40 );

			// delayed soft-key press once the countdown runs out
			if ( flashCount > 0 )
			{
				flashCount--;
				if ( flashCount == 0 )
				{
					keyPressed( -7 );
					keyReleased( -7 );
				}
			}
		}
	}

	private static void loadSprites()
	{
		// The menu cursor and the state stack are reset on every call, even when all sprites are
		// already loaded.
		menuCursor = new int[10];

		stateStack = new int[10];

		stackTop = 0;
		// Each sheet loads only once, while its field is still null. Every load opens and closes
		// its own pack, so a pack is never left open between loads.
		if ( backgroundSprite == null )
		{
			CanvasBase.openPack( "/30" );
			backgroundSprite = new SpriteSheet();
			backgroundSprite.load( CanvasBase.readPackEntry( 0 ), 0 );
			// The background builds every module, while the other sheets build only module 0.
			for ( int a = 0; a < backgroundSprite.moduleCount; a++ )
				backgroundSprite.buildModule( a, 0, -1, -1 );
			CanvasBase.closePack();
		}

		if ( cursorSprite == null )
		{
			CanvasBase.openPack( "/31" );
			cursorSprite = new SpriteSheet();
			cursorSprite.load( CanvasBase.readPackEntry( 12 ), 0 );
			cursorSprite.buildModule( 0, 0, -1, -1 );
			CanvasBase.closePack();
		}
		if ( cursor == null )
		{
			CanvasBase.openPack( "/31" );
			cursor = new SpriteSheet();
			cursor.load( CanvasBase.readPackEntry( 56 ), 0 );
			cursor.buildModule( 0, 0, -1, -1 );
			CanvasBase.closePack();
		}
		if ( effectSprite == null )
		{
			CanvasBase.openPack( "/31" );
			effectSprite = new SpriteSheet();
			effectSprite.load( CanvasBase.readPackEntry( 48 ), 0 );
			effectSprite.buildModule( 0, 0, -1, -1 );
			CanvasBase.closePack();
		}
	}

	// Advances the oscillation by step until it reaches limit, then resets it.
	private static int stepOscillation( int step, int limit )
	{
		// The returned value can overshoot the limit by up to step - 1 before the next call resets
		// it. With step 3 and limit 10, the values are 3, 6, 9, 12, then 0. Because abs is used, a
		// negative step works the same way, and a limit of 0 or less always gives 0.
		if ( Math.abs( oscillation ) < limit )
		{
			oscillation += step;
		}
		else
		{
			oscillation = 0;
		}
		return oscillation;
	}
}
