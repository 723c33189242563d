import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import com.mbizglobal.MoMIDlet;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;

public final class GameEngine extends GameCanvas
{
	static int					pendingState		= -1;
	static int					mapWidthTiles;
	static int					mapHeightTiles;
	static byte[]				layerTiles;
	static byte[]				layerFlags;
	static Hashtable			cacheA			= new Hashtable<>();
	static Hashtable			objectsById			= new Hashtable<>();
	static short[][]			entities;
	static int					entityCount;
	static int					nextObjectId;
	static int					shapeCount;
	static int[][]				shapePoints;
	static int[]				intArray;
	static int[][]				shapeAngles;
	static int					progressStage			= 0;
	static int					selectedLevel			= -1;
	static int					chapter;
	static int					currentLevel;
	static int					finishFlag;
	static int					hitCount2;
	static int					finalLevel			= 20;
	static int					activeSlot			= -1;
	static byte[]				levelUnlocked		= new byte[28];
	static byte[]				savedPlayerStats			= new byte[5];
	public static int[]			bestLevelScores			= new int[30];
	public static short[]		cardValues			= new short[210];
	static int					mode;
	static int					transitionKind;
	static int					transitionProgress;
	static int					fadeAlpha;
	static int					fadeColor;
	static int					fallbackX;
	static int					fallbackY;
	static boolean				isPaused;
	public static byte[]		dataBlob;
	public static byte[]		levelData;
	public static Sprite	backgroundSprite;
	public static Sprite	cursorSprite;
	public static Sprite	softKeySprite;
	public static Sprite	effectSprite;
	public static int[][]		mapGrid;
	public static int[]			mapRow;
	static int					frameOffset;
	static int					timeStep;
	static int					frameStep;
	static int					prevFrameDelay;
	static int					elapsedTicks;
	static int					lastInput;
	static long					lastTimestamp;
	static boolean				promoAvailable				= false;
	static boolean				hasExtraItem			= false;
	static boolean				needsRefresh		= false;
	static boolean				soundOn;
	static boolean				vibrationAllowed		= false;
	static int					leftSoftKey;
	static int					rightSoftKey;
	static int					titleLift			= 80;
	static int					titleGap			= 50;
	static Image				logoImage		= null;
	static Image				copyrightImage		= null;
	static int					stackTop			= 0;
	static int[]				stateStack;
	static int[]				menuCursor;
	static int					blinkTimer				= 0;
	static int					upArrowBlink				= 0;
	static int					downArrowBlink			= 0;
	static int					leftSoftKeyPending		= 0;
	static int					rightSoftKeyPending			= 0;
	static int					scrollRequest			= 0;
	static final short[]		commonItemRow		= { 35, 13, 13, 0, 2, 11, 12 };
	static final short[][]		itemTable;
	static int[]				visibleItemIds;
	static int					anchorIndex;
	static int					windowTopItem;
	static int					windowBottomItem;
	static int					scrollOffset;
	static boolean				scrollingDown;
	static boolean				scrollingUp;
	static int					listScrollY;
	static int					musicToggle;
	static int					vibrationToggle;
	static boolean				skipRender;
	public static int			oscillation;
	static boolean				pauseMenuOpen;
	static boolean				pausedOnMap;
	static boolean				needsRedraw;
	static int					stageLoadStep;
	static int					languageIndex;
	int							menuSelection		= 0;
	static boolean				firstRun;
	static boolean				goBack;
	long						lastTimeMs;
	static int[]				promoKeyCodes;
	public static int			backgroundFrame;
	static int					savedMenuCursor;
	public static boolean		showHints;
	static int[][]				levelLayout;
	public static String[]		languageCodes;
	public static boolean		languageFixed;
	static long					preloadMask;
	static int					barHeight;
	static int					barClipHeight;
	static boolean				barsOpening;
	public static int			resultChoice;
	public static boolean		statsSaved;
	public static boolean		newBestScore;
	public static int			resultsPhase;
	static final int[]			cellOffsets;
	static boolean				confirmDialogOpen;
	public static int			helpPage;
	public static int[]			iconPositions;
	public static int			textX;
	public static int			aboutScrollY;
	public static int			aboutFirstLine;
	public static String		aboutText;
	public static boolean		restoreMenuCursor;
	static boolean				isOnline;
	static boolean				needsInit;
	static int					introState;
	static long					introStartTime;
	static int[]				charOffsets;
	static int					slideRowWidth;
	static byte[]				languageIds;
	static Sprite[]		layers;
	static Actor2[]				actorList;
	static String				languagePath;
	static boolean				useSystemFont;
	static Sprite			font;
	static int[]				systemFontColors;
	static Sprite			mainFont;
	static Sprite			bodyFont;
	public static int[][]		itemFlags;
	public static String[]		itemLabels;
	public static int			wavePhase;
	static int					slideDistance;
	static int					slideCharX;
	static boolean				slideDone;
	public static char[]		charBuffer;
	public static int			slideLineCount;
	public static int[]			lineStarts;
	public static int[]			lineEnds;
	public static int[]			lineWidths;
	public static boolean[]		lineDone;
	public static int			riseOffset;
	public static int			alphaLevel;
	public static boolean		riseHidden;
	public static boolean		resetFadePalette;
	public static int			riseSpeed;
	public static int			slideOffset;
	public static int			slideInY;
	public static int[]			bitIndexTable;
	public static final int[]	keyCodeRange;
	public static final int[]	digitRange;
	public static int			polledKey;
	public static int			tapX;
	public static int			tapY;
	public static int			touchStartX;
	public static int			touchX;
	public static int			touchY;
	public static int			pressX;
	public static int			pressY;
	static int					touchScreenHeight;
	public static boolean		isDragging;
	public static final int[]	touchBox;
	public static final int[]	touchBoxAlt;
	public static final int		tiltAngle;
	public static int			vibrationTime;
	static int					dialogState;
	static int					dialogFrame;
	static int					dialogFirstLine;
	static int					speakerX;
	static int					speakerY;
	static int					messageId;
	static int					dialogScriptIndex;
	static boolean				centeredDialog;
	static int					dialogReveal;
	public static int[]			lineBreaks;
	public static int			lineCount;
	public static String		currentText;
	static int[]				breakIndex;
	static int[]				wordBreaks;
	static int					revealLimit;
	static boolean				markupEnabled;
	static int[]				timers;
	static int[]				starY;
	static int[]				digitBuffer;
	public static byte[][][]	scriptPrograms;
	public static short[]		scriptIds;
	public static short[]		scriptTicks;
	public static short[]		offsetTable;
	public static byte[]		objectFlags;
	public static boolean		inCinematic;
	public static long			layerMask;
	static int[]				checkpointData;
	static int[]				tilePixels;
	static int					tileColor;
	static Image				tileImage;
	static int					mapState;
	static int					mapStateTicks;
	static int[]				bounds;
	static final int[]			boundsFull;
	static final int[]			boundsLimited;
	static final int[]			nodePositions;
	static int					cameraX;
	static int					cameraY;
	static int					walkerX;
	static int					walkerY;
	static int					playerAnim;
	static int					walkerFlip;
	static int					walkerSlot;
	static int					mapCursorX;
	static int					mapCursorY;
	static int					selectedSlot;
	static int					glowLevel;
	static int					glowStep;
	static int					lastShownCell;
	static int					loadStep;
	public static int			slotX;
	public static int			animOffset;
	public static boolean		fxDone;
	public static int			demoTime;
	public static int			timeRemaining;
	public static long			lastTickTime;
	static Image				lockImage;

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
		visibleItemIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		anchorIndex = 0;
		windowTopItem = visibleItemIds[anchorIndex];
		// Reads four entries ahead of the anchor (index 4, value 5 at start). anchorIndex must
		// stay at or below 5 to remain inside the ten-entry table.
		windowBottomItem = visibleItemIds[anchorIndex + 4];
		scrollingDown = false;
		scrollingUp = false;
		musicToggle = 0;
		vibrationToggle = 0;
		oscillation = 0;
		needsRedraw = false;
		languageIndex = 0;
		goBack = true;
		promoKeyCodes = null;
		backgroundFrame = 2;
		savedMenuCursor = 0;
		showHints = false;
		int[][] sequencePairs = { { 1, 7, 15, 13, 9, 7 }, { 1, 9, 13, 15, 7, 32 } };
		languageCodes = new String[] { "en", "de", "fr", "it", "es", "pt", "tr" };
		languageFixed = false;
		resultChoice = 0;
		statsSaved = false;
		cellOffsets = new int[] { 30, 73, 83, 138, 148, 218 };
		confirmDialogOpen = false;
		iconPositions = new int[] { 0, 0, 0 };
		restoreMenuCursor = false;
		isOnline = false;
		needsInit = true;
		introState = 0;
		layers = new Sprite[128];
		languagePath = null;
		useSystemFont = false;
		wavePhase = 0;
		charBuffer = null;
		lineStarts = null;
		lineEnds = null;
		lineWidths = null;
		lineDone = null;
		alphaLevel = 255;
		resetFadePalette = true;
		riseSpeed = 5;
		slideInY = 0;
		bitIndexTable = new int[] { 5, 1, 16, 0, 1, 35, 38, 0, 46, 11 };
		keyCodeRange = new int[] { 90, 91, 92, 93, 94, 95, 96 };
		digitRange = new int[] { 97, 98, 99, 100, 101, 102, 103, 104, 105, 106 };
		char[][] keypadChars = { { '0' }, { '_', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
				{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
				{ 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
		polledKey = -1;
		tapX = 0;
		tapY = 0;
		touchStartX = 0;
		touchX = 0;
		touchY = 0;
		pressX = 0;
		pressY = 0;
		touchScreenHeight = 432;
		isDragging = false;
		touchBox = new int[] { GameCanvas.toFixed( -30 ), GameCanvas.toFixed( -40 ), GameCanvas.toFixed( 30 ),
				GameCanvas.toFixed( 10 ) };
		// Reorders touchBox as 0, 3, 2, and the negated 1, so the last entry has the opposite
		// sign to touchBox[1].
		touchBoxAlt = new int[] { touchBox[0], touchBox[3], touchBox[2], -touchBox[1] };
		tiltAngle = GameCanvas.toFixed( 20 );
		vibrationTime = 150;
		dialogState = 0;
		dialogReveal = -1;
		lineBreaks = new int[400];
		breakIndex = new int[100];
		wordBreaks = new int[100];
		revealLimit = -1;
		markupEnabled = false;
		timers = new int[8];
		starY = new int[8];
		digitBuffer = new int[16];
		layerMask = 2L;
		short[][] waveOffsets = { { 24, 25, -1, 27, 28, 29, -1, 31, -1, 31, 30, 29, -1, 27, 26, -1 },
				{ 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 },
				{ 90, 89, 88, 87, 86, 85, 84, 83, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91 },
				{ 50, 54, 58, 62, 66, 70, 66, 62, 62, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 22, 26, 30, 34, 38,
						42, 46 } };
		byte[][] buttonLayout = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
		mapState = 5;
		mapStateTicks = 0;
		boundsFull = new int[] { 0, 0, 320, 320 };
		boundsLimited = new int[] { 352, 0, 608, 320 };
		// Ten x,y pairs. The first five lie within the 0–320 span of boundsFull, and the last five
		// lie within the 352–608 span of boundsLimited.
		nodePositions = new int[]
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
		walkerSlot = -1;
		selectedSlot = -1;
		glowLevel = 255;
		glowStep = 8;
		lastShownCell = -1;
		demoTime = 90000;
		lastTickTime = 0L;
	}

	protected final void onPause()
	{
		super.onPause();
		stopMusicChannel( 1 );
		SoundManager.update();
		// States 14 and 10 switch to state 32 instead of touching the music.
		if ( GameCanvas.gameState != 14 && GameCanvas.gameState != 10 )
		{
			pauseMusic();
		}
		else
		{
			openPauseMenu( 32 );
		}
		SoundManager.update();
	}

	protected final void onResume()
	{
		super.onResume();
		// Exiting into state 32 leaves sound as it is. States 7 and 6 stop it, and every other
		// state tries to resume it.
		if ( GameCanvas.gameState != 32 )
		{
			if ( GameCanvas.gameState != 7 && GameCanvas.gameState != 6 )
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
		needsRedraw = true;
	}

	private static void pauseMusic()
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
			SoundManager.stopChannel( 0 );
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
		if ( !pauseMenuOpen )
		{
			if ( needsRefresh )
			{
				playStateMusic();
			}
			needsRefresh = false;
		}
	}

	private static void playSequence() throws Exception
	{
		if ( !soundOn )
			return;

		// runLoadStep(11) runs before any sound. If it throws, no sound is played.
		runLoadStep( 11 );

		if ( pauseMenuOpen )
		{
			playSound( 1, 3 );
			// In state 18, the hidden-HUD sound plays once and the flag is cleared, so the next
			// call takes the normal path.
			if ( pauseMenuOpen && GameCanvas.gameState == 18 )
			{
				pauseMenuOpen = false;
				return;
			}
		}
		else
			playSound( 0, 9 );
	}

	private static void stopSound() throws Exception
	{
		if ( soundOn )
		{
			SoundManager.stopAll();
			needsRefresh = false;
		}
	}

	private static void stopMusicChannel( int channel )
	{
		SoundManager.stopChannel( channel );
	}

	private static void playStateMusic()
	{
		int musicId;
		stopMusicChannel( 0 );
		if ( GameCanvas.gameState == 10 )
			return;
		if ( GameCanvas.gameState == 14 )
		{
			int channel = 0;
			// For a non-negative chapter this is 10 or 11, and the min below caps it at 10;
			// for example, chapter 3 gives 11, which becomes 10.
			int nSound = 10 + ( chapter ) % 2;
			musicId = Math.min( nSound, 10 );
			// Levels 16 to 19 take 9 plus the level modulo 4, but the checks below force 11 for
			// every level from 16 upwards, so only levels below 16 reach 10 or 11 through this
			// path.
			if ( currentLevel / 4 == 4 )
			{
				musicId = 10 + ( currentLevel ) % 4 - 1;
				if ( currentLevel % 4 >= 5 || currentLevel % 4 <= 0 )
					musicId = 11;
			}
			else if ( currentLevel % 4 == 3 )
				musicId = 11;
			if ( currentLevel == 16 )
				musicId = 11;

			if ( currentLevel > 16 ) musicId = 11;

			try
			{
				// Errors here are ignored so that the sound below still plays.
				runLoadStep( 11 );
			}
			catch ( Exception e )
			{
			}

			// The level sound always goes to channel 0.
			playSound( channel, musicId );
			return;
		}
		else if ( GameCanvas.gameState != 13 && !pauseMenuOpen )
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
		if ( GameCanvas.muted )
			return;

		if ( soundOn )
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

	private void drawSoftKeys()
	{
		useFont( mainFont );
		font.setPalette( 0 );
		drawSoftKeyButtons();
		// A value of -2 in either soft-key slot blanks the whole screen to white after the labels
		// are drawn.
		if ( leftSoftKey == -2 ) GameCanvas.fillScreen( 0xFFFFFF );
		if ( rightSoftKey == -2 ) GameCanvas.fillScreen( 0xFFFFFF );
	}

	private static void setSoftKeys( int type, int value )
	{
		// Only types 8, 4 and 6 show a left label; any other type hides it with -1. The right slot
		// takes the value unchanged, and a negative value hides it.
		if ( type == 8 || type == 4 || type == 6 )
			leftSoftKey = type;
		else
			leftSoftKey = -1;

		rightSoftKey = value;
	}

	private void drawSoftKeyButtons()
	{
		int x;

		// left soft-key label
		if ( leftSoftKey > -1 )
		{
			// Type 8 uses frame 14 and the others use frame 10. The pressed look is the next
			// frame, 15 or 11.
			int offx = ( ( leftSoftKey == 8 ) ? 14 : 10 );

			// draw the frame, highlighted while pressed
			softKeySprite.drawFrame( GameCanvas.graphics, offx, 0, 320, 0 );

			// The touch area is the 60x23 strip at the bottom-left corner, starting at y 297.
			if ( isPressInRect( 0, 297, 60, 23 ) )
				softKeySprite.drawFrame( GameCanvas.graphics, offx + 1, 0, 320, 0 );

			if ( leftSoftKey == 8 )
			{
				// The loop length comes from layers[12], so that entry must be loaded before a
				// type 8 label is drawn.
				cursorSprite.paintAnimFrame( GameCanvas.graphics, 22, GameCanvas.frameCounter
						% layers[12].getFrameCount( 22 ), 5, 298, 0 );
			}
			else
			{
				x = softKeySprite.getFrameWidth( 10 );
				font.measureText( GameCanvas.getString( leftSoftKey ) );

				// Centres the text inside the frame; for example, a 60-wide frame with 40-wide
				// text starts at 10.
				x = ( x - ( ( Sprite.getTextWidth() ) ) ) >> 1;
				drawTextLine( 0, GameCanvas.getString( leftSoftKey ), x, 314, 36 );
			}

			// delayed soft-key press once the countdown runs out
			if ( leftSoftKeyPending > 0 )
			{
				leftSoftKeyPending--;
				if ( leftSoftKeyPending == 0 )
				{
					keyPressed( -6 );
					keyReleased( -6 );
				}
			}
		}
		// right soft-key label
		if ( rightSoftKey > -1 )
		{
			// draw the frame, highlighted while pressed
			softKeySprite.drawFrame( GameCanvas.graphics, 12, 240, 320, 0 );

			if ( isPressInRect( 180, 297, 60, 23 ) )
				softKeySprite.drawFrame( GameCanvas.graphics, 13, 240, 320, 0 );

			x = softKeySprite.getFrameWidth( 12 );
			font.measureText( GameCanvas.getString( rightSoftKey ) );

			// Right-aligned against x 240 with 5 pixels of padding. For example, a 60-wide frame
			// with 35-wide text gives 240 - 10 - 2 = 228.
			x = 240 - ( ( x - ( Sprite.getTextWidth() + 5 ) ) >> 1 );
			x = x - 2;
			drawTextLine( 0, GameCanvas.getString( rightSoftKey ), x, 314, 40 );

			// delayed soft-key press once the countdown runs out
			if ( rightSoftKeyPending > 0 )
			{
				rightSoftKeyPending--;
				if ( rightSoftKeyPending == 0 )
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
			GameCanvas.openPack( "/30" );
			backgroundSprite = new Sprite();
			backgroundSprite.load( GameCanvas.readPackEntry( 0 ), 0 );
			// The background builds every module, while the other sheets build only module 0.
			for ( int a = 0; a < backgroundSprite.paletteCount; a++ )
				backgroundSprite.buildCache( a, 0, -1, -1 );
			GameCanvas.closePack();
		}

		if ( cursorSprite == null )
		{
			GameCanvas.openPack( "/31" );
			cursorSprite = new Sprite();
			cursorSprite.load( GameCanvas.readPackEntry( 12 ), 0 );
			cursorSprite.buildCache( 0, 0, -1, -1 );
			GameCanvas.closePack();
		}
		if ( softKeySprite == null )
		{
			GameCanvas.openPack( "/31" );
			softKeySprite = new Sprite();
			softKeySprite.load( GameCanvas.readPackEntry( 56 ), 0 );
			softKeySprite.buildCache( 0, 0, -1, -1 );
			GameCanvas.closePack();
		}
		if ( effectSprite == null )
		{
			GameCanvas.openPack( "/31" );
			effectSprite = new Sprite();
			effectSprite.load( GameCanvas.readPackEntry( 48 ), 0 );
			effectSprite.buildCache( 0, 0, -1, -1 );
			GameCanvas.closePack();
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

    /**
     * Runs one frame of the menu at the top of the navigation stack and returns the game state
     * once input is handled. A menu row keeps its state id in [0], its title text id in [2], its
     * two soft keys in [3] and [4], and its child row indices from [5] on. So the cursor ranges
     * over 0 .. length - 6. Entries are hidden by one rule on the child's [0] value, and that rule
     * is written out four times in this method. All four copies must stay identical, or the cursor
     * can rest on an entry that is not drawn.
     */
    private int runMenuScript() throws Exception
    {
        // skip entries that are hidden in the current mode
        while(itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 9 && progressStage == 0 ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && pausedOnMap ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && pausedOnMap ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && (currentLevel == 18 || currentLevel == 19) ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && (currentLevel == 18 || currentLevel == 19) ||
              !hasExtraItem && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 21 ||
              !vibrationAllowed && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 53 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 50 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 51 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 52 ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 2 && languageFixed ||
              !promoAvailable && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 20)
        {
            // Moves forward past hidden entries and wraps to the first one. The loop ends only if
            // the menu has at least one visible entry.
            menuCursor[stackTop]++;
            if(menuCursor[stackTop] > itemTable[stateStack[stackTop]].length - 5 - 1)
            {
                menuCursor[stackTop] = 0;
            }
            needsRedraw = true;
        }
        needsRedraw = true;
        int itemOffset = 0;
        int spriteHeight = 0;
        int selectedAction = 0;
        int drawingGroup = 0;
        int soundItemSelected = 0;
        int vibrationItemSelected = 0;
        skipRender = false;
        if(itemTable[stateStack[stackTop]][0] == 7)
        {
            for(int groupIndex = 0; groupIndex < visibleItemIds.length; groupIndex++)
            {
                if(menuCursor[stackTop] == visibleItemIds[groupIndex])
                {
                    drawingGroup = groupIndex;
                    break;
                }
            }
            spriteHeight = visibleItemIds[drawingGroup];
        }
        if(needsRedraw || GameCanvas.forceRedraw)
        {
            if(pauseMenuOpen)
            {
                if(pausedOnMap)
                {
                    drawWorldMap();
                } else
                {
                    drawGame();
                }
            }
            int listHeight = 0;
            int listTop = 0;
            int firstItemY = 0;
            if(pauseMenuOpen)
            {
                int[] popupBounds = new int[4];
                effectSprite.getFrameBounds(popupBounds, 0, 0, 0, 0, 0);
                int popupWidth = popupBounds[2] - popupBounds[0];
                int popupHeight = popupBounds[3] - popupBounds[1];
                // Centres the popup on (120, 160), the middle of the 240x320 screen. The list area
                // leaves a 20 px margin above and below. For example, a popup 200 px high gives
                // popupY 60, listTop 80 and listHeight 160.
                int popupX = 120 - (popupWidth >> 1);
                int popupY = 160 - (popupHeight >> 1);
                listHeight = popupHeight - 40;
                listTop = popupY + 20;
                fillTiledBackground(popupX, popupY + 20 - 13, 240, popupHeight - 13, -924857949);
                // Subtracting the frame's own left/top bounds makes its top-left corner land on
                // (popupX, popupY).
                effectSprite.paintAnimFrame(GameCanvas.graphics, 0, 0, popupX - popupBounds[0], popupY - popupBounds[1], 0);
            }
            else
            {
                backgroundSprite.paintAnimFrame(GameCanvas.graphics, backgroundFrame, 0, 120, 160, 0);
                // Loaded once and kept, but drawn only in states 5, 6 and 7.
                if(copyrightImage == null)
                {
                    copyrightImage = Image.createImage("/copyright.png");
                }
                if(GameCanvas.gameState == 7 || GameCanvas.gameState == 6 || GameCanvas.gameState == 5)
                {
                    GameCanvas.graphics.drawImage(copyrightImage, 120, GameCanvas.getScreenHeight() - 11, 3);
                }
            }
            // title text of the current menu
            short titleId = itemTable[stateStack[stackTop]][2];
            int titleSpace = 0;
            if((titleId > 0) && !pauseMenuOpen)
            {
                drawWrappedText(GameCanvas.graphics, GameCanvas.getString(titleId), 120, pauseMenuOpen ? 80 : 135 - titleLift, 1, 2, 240, 0, 10, 5);
                // The title y and the list start both depend on values set per state in
                // updateGame. With the defaults (titleLift 0, titleGap 30) the title is at y
                // 135 and the list at 185. In state 18 (80, -20) they are at 55 and 135.
                titleSpace = 0 + titleGap;
            } else
            {
                if(pauseMenuOpen)
                {
                    if(titleId == 25)
                    {
                        drawTextLine(0, GameCanvas.getString(titleId), 120, pauseMenuOpen ? 80 : 135, 17);
                    }
                    int visibleItems = itemTable[stateStack[stackTop]].length - 5;
                    for(int countIndex = 0; countIndex < itemTable[stateStack[stackTop]].length - 5; countIndex++)
                    {
                        short[] countedItem = itemTable[itemTable[stateStack[stackTop]][5 + countIndex]];
                        if((((countedItem[0] == 9) && (progressStage == 0)) || ((countedItem[0] == 28) && pausedOnMap)
                                || ((countedItem[0] == 27) && pausedOnMap) || ((countedItem[0] == 28)
                                && ((currentLevel == 18) || (currentLevel == 19))) || ((countedItem[0] == 27)
                                && ((currentLevel == 18) || (currentLevel == 19))) || (!hasExtraItem
                                && (countedItem[0] == 21)) || (!vibrationAllowed && (countedItem[0] == 53)) || (!isGameMode()
                                && (countedItem[0] == 50)) || (!isGameMode()
                                && (countedItem[0] == 51)) || (!isGameMode()
                                && (countedItem[0] == 52)) || ((countedItem[0] == 2) && languageFixed) || (!promoAvailable
                                && (countedItem[0] == 20))))
                        {
                            visibleItems--;
                        }
                    }
                    // Centres the visible rows (31 px pitch) in the list area. For example, with 3
                    // rows, lineHeight 15 and listHeight 160, the first row sits 41 px below
                    // listTop.
                    firstItemY = listTop + ((listHeight - (31 * visibleItems
                                                  - Sprite.lineHeight())) / 2);
                }
            }

            int tranLimitTop = pauseMenuOpen ? listTop : 155 + titleSpace - 5;
            int tranLimitBottom = pauseMenuOpen ? listTop + listHeight : tranLimitTop + 125;
            scrollRequest = 0;
            // scroll the visible window of a long list
            if(itemTable[stateStack[stackTop]][0] == 7)
            {
                // The cursor is below the window, so the window is re-anchored to put it in the
                // bottom row. For example, with the cursor in slot 6 the anchor becomes 2 and
                // listScrollY becomes -50, which lifts the rows two pitches. A scrollOffset of 25 then
                // eases toward 0.
                if(spriteHeight > windowBottomItem)
                {
                    anchorIndex = drawingGroup - 4;
                    windowTopItem = visibleItemIds[anchorIndex];
                    windowBottomItem = visibleItemIds[anchorIndex + 4];
                    listScrollY = (drawingGroup - 4) * -25;
                    scrollOffset = 25;
                    scrollingDown = true;
                    blinkTimer = 0;
                }
                if(spriteHeight < windowTopItem)
                {
                    // The cursor is above the window, so the window moves up one row: listScrollY gains
                    // 25 and scrollOffset starts at -25.
                    anchorIndex = drawingGroup;
                    windowTopItem = visibleItemIds[anchorIndex];
                    windowBottomItem = visibleItemIds[anchorIndex + 4];
                    listScrollY -= -25;
                    scrollOffset = -25;
                    scrollingUp = true;
                    blinkTimer = 0;
                }
            }
            int visibleCount = 0;
            for(int itemIndex = 0; itemIndex < itemTable[stateStack[stackTop]].length - 5; itemIndex++)
            {
                short[] item = itemTable[itemTable[stateStack[stackTop]][5 + itemIndex]];
                if((((item[0] == 9) && (progressStage == 0)) || ((item[0] == 28) && pausedOnMap)
                        || ((item[0] == 27) && pausedOnMap) || ((item[0] == 28)
                        && ((currentLevel == 18) || (currentLevel == 19))) || ((item[0] == 27)
                        && ((currentLevel == 18) || (currentLevel == 19))) || (!hasExtraItem
                        && (item[0] == 21)) || (!vibrationAllowed && (item[0] == 53)) || (!isGameMode()
                        && (item[0] == 50)) || (!isGameMode()
                        && (item[0] == 51)) || (!isGameMode()
                        && (item[0] == 52)) || ((item[0] == 2) && languageFixed) || (!promoAvailable
                        && (item[0] == 20))))
                {
                    itemFlags[itemIndex][0] = -1;
                    itemLabels[itemIndex] = "";
                } else if(!skipRender)
                {
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        // visibleItemIds ends up mapping each visible slot to its item index. The
                        // window of a type-7 list is slots anchorIndex .. anchorIndex + 4, so five
                        // rows of 25 px fill the 125 px clip. windowTopItem is the item index at
                        // the top of the window and windowBottomItem the one at the bottom.
                        visibleItemIds[visibleCount++] = itemIndex;
                        windowTopItem = visibleItemIds[anchorIndex];
                        windowBottomItem = visibleItemIds[anchorIndex + 4];
                    }
                    int textId = item[1];
                    if(GameCanvas.gameState == 12)
                    {
                        // In state 12 the labels are consecutive text ids starting at the group's
                        // base id, offset by item index, so row [1] is not used.
                        textId = messageIdFor(chapter * 4) + itemIndex;
                    }
                    int yOfScroller;
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        GameCanvas.graphics.setClip(0, 155 + titleSpace - 8, 240, 125);
                        yOfScroller = 155 + titleSpace + itemOffset + listScrollY;
                    } else
                    {
                        yOfScroller = 155 + titleSpace + itemOffset;
                    }
                    if(pauseMenuOpen)
                    {
                        yOfScroller = firstItemY + itemOffset;
                    }
                    int[] bounds = null;
                    String text = GameCanvas.getString(textId);
                    itemLabels[itemIndex] = text;
                    font.measureText(text);
                    int xOfTextWidth = Sprite.getTextWidth() + 5;
                    String firstOption = GameCanvas.getString(18);
                    String secondOption = GameCanvas.getString(19);
                    String[] stringArray = new String[]{
                                              new StringBuffer().append(" ").append(firstOption).toString(),
                                              new StringBuffer().append(" ").append(secondOption).toString()
                                          };
                    if(itemTable[stateStack[stackTop]][0] != 7)
                    {
                        if(text.equals(GameCanvas.getString(13)) || text.equals(GameCanvas.getString(31)))
                        {
                            text = new StringBuffer().append(GameCanvas.getString(13)).append(stringArray[musicToggle]).toString();
                            if(menuCursor[stackTop] == itemIndex)
                            {
                                soundItemSelected = 1;
                            }
                        }
                        if(((itemTable[stateStack[stackTop]][0] == 18) || (itemTable[stateStack[stackTop]][0] == 32)) && text.equals(GameCanvas.getString(248)))
                        {
                            text = new StringBuffer().append(GameCanvas.getString(248)).append(stringArray[vibrationToggle]).toString();
                            if(menuCursor[stackTop] == itemIndex)
                            {
                                vibrationItemSelected = 1;
                            }
                        }
                    }
                    // On the first frame in a state, other than 7, 32 and 18, the cursor resets to
                    // 0 (to 1 in state 5). The type-7 window also resets unless the state is 24 or
                    // 40. This runs for every visible item while forceRedraw is set, so it has to
                    // stay idempotent.
                    if(GameCanvas.forceRedraw && (GameCanvas.gameState != 7) && (GameCanvas.gameState != 32) && (GameCanvas.gameState != 18))
                    {
                        if(GameCanvas.gameState == 5)
                        {
                            menuCursor[stackTop] = 1;
                        } else
                        {
                            menuCursor[stackTop] = 0;
                        }
                        if((GameCanvas.gameState != 24) && (GameCanvas.gameState != 40))
                        {
                            listScrollY = 0;
                            anchorIndex = 0;
                            windowTopItem = visibleItemIds[anchorIndex];
                            windowBottomItem = visibleItemIds[anchorIndex + 4];
                        }
                    }
                    if(menuCursor[stackTop] == itemIndex)
                    {
                        selectedAction = item[1];
                        if(GameCanvas.gameState == 12)
                        {
                            selectedAction = messageIdFor(chapter * 4) + itemIndex;
                        }
                        // Labels wider than 200 px are clipped to the band x 27..212 and scroll
                        // sideways. The cursor arrows then use the band edges instead of the text
                        // bounds.
                        if(xOfTextWidth > 200)
                        {
                            GameCanvas.graphics.setClip(27, yOfScroller + scrollOffset - 2, 185, 19);
                            drawWaveText(menuCursor[stackTop] == itemIndex ? 1 : 0, text, 35 + stepOscillation(-1, xOfTextWidth - 185 + 10), yOfScroller + scrollOffset, 4, true);
                            bounds = new int[2];
                            bounds[0] = 27;
                            bounds[1] = 212;
                        } else
                        {
                            if(itemTable[stateStack[stackTop]][0] == 7)
                                GameCanvas.graphics.setClip(0, 155 + titleSpace - 8, 240, 125);
                            bounds = drawCenteredWaveText(menuCursor[stackTop] == itemIndex ? 1 : 0, text, 120, yOfScroller + scrollOffset, 4);
                        }
                    } else
                    {
                        int textState = menuCursor[stackTop] == itemIndex ? 1 : 0;
                        if((item[0] == 21) || (item[0] == 20))
                        {
                            textState = 3;
                        }
                        if(itemTable[stateStack[stackTop]][0] == 7)
                            GameCanvas.graphics.setClip(23, 155 + titleSpace - 8, 195, 125);
                        drawTextLine(textState, text, 120, yOfScroller + scrollOffset, 17);
                    }
                    if(isGameMode() && isActionKey(textId))
                    {
                        // Puts the marker just right of the centred label: 120 plus half of the
                        // width plus 8.
                        GameCanvas.graphics.drawImage(lockImage, 120 + ((xOfTextWidth + 8) >> 1), yOfScroller + scrollOffset - 5, 0);
                    }
                    // Restores the full-screen clip, since each row may have narrowed it.
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    if(menuCursor[stackTop] == itemIndex)
                    {
                        int leftCursorX;
                        int rightCursorX;
                        if(pauseMenuOpen)
                        {
                            leftCursorX = bounds[0] - 14;
                            rightCursorX = bounds[1] + 13;
                            // Moves the cursor arrows to the vertical middle of the text line.
                            yOfScroller += Sprite.lineHeight() >> 1;
                        } else
                        {
                            int[] cursorBounds = new int[4];
                            cursorSprite.getFrameBounds(cursorBounds, 25, 0, 0, 0, 0);
                            leftCursorX = bounds[0] - 14;
                            rightCursorX = bounds[1] + 14 - 1;
                            yOfScroller += Sprite.lineHeight() >> 1;
                        }
                        // The cursor is drawn only on even blinkTimer values, so it flashes while
                        // counting down from 6 and stays solid at 0.
                        if((blinkTimer % 2) == 0)
                        {
                            cursorSprite.paintAnimFrame(GameCanvas.graphics, 25, GameCanvas.frameCounter % cursorSprite.getFrameCount(25), leftCursorX, yOfScroller, 0);
                            cursorSprite.paintAnimFrame(GameCanvas.graphics, 25, GameCanvas.frameCounter % cursorSprite.getFrameCount(25), rightCursorX, yOfScroller, 0);
                        }
                        if(blinkTimer > 0)
                        {
                            blinkTimer--;
                            // blinking finished: act as if the select key was pressed
                            if((blinkTimer == 0) && !isActionKey(textId))
                            {
                                // The injected -5 press/release goes through the normal key path,
                                // so the menu sees a select on a later frame.
                                keyPressed(-5);
                                keyReleased(-5);
                                clearNegativeKeys();
                                leftSoftKeyPending = 0;
                                rightSoftKeyPending = 0;
                            }
                        }
                    } else
                    {
                        if(!pauseMenuOpen)
                        {
                            yOfScroller += Sprite.lineHeight() >> 1;
                        }
                    }
                    if(pauseMenuOpen)
                    {
                        yOfScroller += (Sprite.lineHeight() >> 1) - 3;
                    }
                    if(!pauseMenuOpen)
                    {
                        int keyWidth = Sprite.lineHeight() >> 1;
                        if(promoAvailable && (item[0] == 20))
                        {
                            GameCanvas.graphics.setClip(200, 155 + titleSpace - 5, 40, 125);
                            try
                            {
                                // The same image is loaded lazily for both the notice entry and
                                // the extra-item entry.
                                if(logoImage == null)
                                {
                                    logoImage = Image.createImage("/n.png");
                                }
                                GameCanvas.drawImage(logoImage, 236, 155 + titleSpace + itemOffset - keyWidth + 8 + listScrollY, 24);
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                        if(hasExtraItem && (item[0] == 21))
                        {
                            GameCanvas.graphics.setClip(200, 155 + titleSpace - 5, 40, 125);
                            try
                            {
                                if(logoImage == null)
                                {
                                    logoImage = Image.createImage("/n.png");
                                }
                                GameCanvas.drawImage(logoImage, 236, 155 + titleSpace + itemOffset - keyWidth + 8 + listScrollY, 24);
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                    }
                    // touch handling on the item's row
                    if(yOfScroller - 15 > tranLimitTop - 30 && yOfScroller - 15 < tranLimitBottom
                            && isDragInRect(50, yOfScroller - 15, GameCanvas.getScreenWidth() - 100, 30))
                    {
                        // A touch must land in a 30 px high row band that spans the screen minus
                        // 50 px on each side, and near the visible list band. In a type-7 list,
                        // touching a row just past either edge of the window asks for a one-row
                        // scroll. A scroll request blocks selection for that frame. The arrow
                        // timers restart at 6 so the matching arrow flashes.
                        if(itemTable[stateStack[stackTop]][0] == 7)
                        {
                            if((itemIndex - 1) == windowBottomItem || itemIndex > windowBottomItem)
                            {
                                scrollRequest = 2;
                                downArrowBlink = 6;
                                upArrowBlink = 0;
                            }
                            if((itemIndex + 1) == windowTopItem || itemIndex < windowTopItem)
                            {
                                scrollRequest = 1;
                                upArrowBlink = 6;
                                downArrowBlink = 0;
                            }
                        }
                        if(!isActionKey(textId) && scrollRequest == 0)
                        {
                            menuCursor[stackTop] = itemIndex;
                        }
                        if(isPressedIn(50, yOfScroller - 15, GameCanvas.getScreenWidth() - 100, 30) && !isActionKey(textId) && scrollRequest == 0)
                        {
                            // A press does not enter the entry at once. The cursor blinks for 6
                            // frames, and when blinkTimer reaches 0 a select key press is
                            // injected. Action-key entries never take this path.
                            blinkTimer = 6;
                            menuCursor[stackTop] = itemIndex;
                            savedMenuCursor = itemIndex;
                        }
                    }
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        itemOffset += 25;
                    } else
                    {
                        itemOffset += 31;
                    }
                }
            }
            // scroll arrows
            if(itemTable[stateStack[stackTop]][0] == 7)
            {
                // The scroll arrows flash while their timers count down to 0, then stay visible
                // while the window can still scroll.
                if(windowBottomItem > visibleItemIds[3] && windowBottomItem < visibleItemIds.length)
                {
                    if(downArrowBlink > 0)
                    {
                        downArrowBlink--;
                    }
                    if((downArrowBlink % 2) == 0)
                    {
                        cursorSprite.paintAnimFrame(GameCanvas.graphics, 27, 0, 120, tranLimitBottom + 9, 0);
                    }
                }
                if(windowTopItem > visibleItemIds[0] && windowTopItem <= visibleItemIds[4])
                {
                    if(upArrowBlink > 0)
                    {
                        upArrowBlink--;
                    }
                    if((upArrowBlink % 2) == 0)
                    {
                        cursorSprite.paintAnimFrame(GameCanvas.graphics, 26, 0, 120, tranLimitTop - 15, 0);
                    }
                }
            }
            needsRedraw = false;
        }
        polledKey = GameCanvas.pollKey();
        if(polledKey >= 0 || scrollRequest != 0)
        {
            // Select (18 or 5) is handled below only while stackTop < 10. The enter step at the
            // end also refuses to push at depth 10, so stateStack and menuCursor need room for
            // index 10.
            if(polledKey != 18 && polledKey != 5 || stackTop >= 10)
            {
                if(polledKey == 19)
                {
                    // back
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        // Back pops only if this is not the root menu and the menu has a right
                        // soft key ([4] not -1).
                        stackTop--;
                        GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                        if(GameCanvas.gameState == 7)
                        {
                            playSequence();
                        }
                    } else if(pauseMenuOpen && GameCanvas.gameState == 32)
                    {
                        if(pausedOnMap)
                        {
                            GameCanvas.gameState = 10;
                        } else
                        {
                            GameCanvas.gameState = 14;
                        }
                        playSequence();
                        pauseMenuOpen = false;
                        resumeAfterPause();
                    }
                }
            } else
            {
                // Only sets skipRender, which suppresses the soft keys this frame.
                if(pauseMenuOpen && GameCanvas.getString(selectedAction).equals(GameCanvas.getString(32)))
                {
                    skipRender = true;
                }
                // The sound entry toggles musicToggle between 0 and 1. That value also picks which
                // of texts 18 and 19 is shown after its label.
                if(soundItemSelected != 0)
                {
                    if(musicToggle == 0)
                    {
                        stopSound();
                        soundOn = false;
                        saveGameState();
                    } else
                    {
                        soundOn = true;
                        pauseMenuOpen = true;
                        playSequence();
                        saveGameState();
                    }
                    musicToggle = (musicToggle + 1) % 2;
                }
                if(vibrationItemSelected != 0)
                {
                    // vibrationToggle toggles the same way. setVibration gets true exactly when
                    // vibrationToggle is 0, and the device vibrates once on switching to 0.
                    vibrationToggle = (vibrationToggle + 1) % 2;
                    if(vibrationToggle == 0)
                    {
                        vibrateFor(vibrationTime);
                    }
                    saveGameState();
                    GloftCAOF.instance.setVibration(vibrationToggle == 0);
                }
            }
            if(polledKey != 1 && scrollRequest != 1)
            {
                if(polledKey == 2 || scrollRequest == 2)
                {
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        if(windowBottomItem < visibleItemIds.length || spriteHeight != windowBottomItem)
                        {
                            // Moving down needs no skip here: the forward skip at the start of the
                            // next call moves past hidden entries.
                            menuCursor[stackTop]++;
                        }
                    } else
                    {
                        menuCursor[stackTop]++;
                    }
                    if(menuCursor[stackTop] > itemTable[stateStack[stackTop]].length - 5 - 1)
                    {
                        menuCursor[stackTop] = 0;
                    }
                }
            } else
            {
                if(itemTable[stateStack[stackTop]][0] == 7)
                {
                    if(windowTopItem > visibleItemIds[0] || spriteHeight != windowTopItem)
                    {
                        menuCursor[stackTop]--;
                    }
                } else
                {
                    menuCursor[stackTop]--;
                }
                if(menuCursor[stackTop] < 0)
                {
                    menuCursor[stackTop] = itemTable[stateStack[stackTop]].length - 5 - 1;
                }
                while(itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 9 && progressStage == 0 ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && pausedOnMap ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && pausedOnMap ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && (currentLevel == 18 || currentLevel == 19) ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && (currentLevel == 18 || currentLevel == 19) ||
                      !hasExtraItem && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 21 ||
                      !vibrationAllowed && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 53 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 50 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 51 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 52 ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 2 && languageFixed ||
                      !promoAvailable && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 20)
                {
                    // Moving up has to skip hidden entries backwards here. If it didn't, the
                    // forward skip at the start of the next call would push the cursor back onto
                    // the entry it just left.
                    menuCursor[stackTop]--;
                    if(menuCursor[stackTop] < 0)
                    {
                        menuCursor[stackTop] = itemTable[stateStack[stackTop]].length - 5 - 1;
                    }
                }
            }
            needsRedraw = true;
            GameCanvas.clearKeys();
        }
        if(scrollingDown)
        {
            // Eases the scroll offset by 4 px a frame. From 25 it goes 21, 17, 13, 9, 5, 1, then
            // clamps to 0, so the scroll takes 7 frames.
            scrollOffset -= 4;
            if(scrollOffset <= 0)
            {
                scrollingDown = false;
                scrollOffset = 0;
            }
        }
        if(scrollingUp)
        {
            scrollOffset += 4;
            if(scrollOffset >= 0)
            {
                scrollingUp = false;
                scrollOffset = 0;
            }
        }
        if(!skipRender)
        {
            setSoftKeys(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
            drawSoftKeys();
        }
        // enter the selected entry
        if((polledKey == 18 || polledKey == 5) && stackTop < 10 && soundItemSelected == 0 && vibrationItemSelected == 0)
        {
            // Enter: the chosen child's [0] becomes the new state and its row is pushed with its
            // cursor at 0. Toggle entries never push, because their selection was consumed above.
            GameCanvas.gameState = itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0];
            if(SoundManager.isPlaying(0))
            {
                stopSound();
            }
            savedMenuCursor = menuCursor[stackTop];
            short nextMenu = itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]];
            stackTop++;
            stateStack[stackTop] = nextMenu;
            menuCursor[stackTop] = 0;
            if(GameCanvas.gameState == 26)
            {
                playSequence();
            } else
            {
                runLoadStep(11);
                playSound(1, 3);
            }
        }
        return GameCanvas.gameState;
    }

    private static void updateFrameTimer()
    {
        elapsedTicks += frameStep;
        // Converts 40 ms frames into 66 ms ticks. The +16 rounds up when the remainder is at least
        // 50, and the remainder is carried, so it stays in -16..49. From 0: 40 gives 0 ticks
        // (carry 40), 80 gives 1 (carry 14), 54 gives 1 (carry -12).
        frameOffset = (elapsedTicks + 16) / 66;
        elapsedTicks -= frameOffset * 66;
        timeStep = GameCanvas.toFixed(66) / 1000;
        if(lastInput == GameCanvas.currentKey)
        {
            if((GameCanvas.currentTime - lastTimestamp) > 300L)
            {
                lastTimestamp = GameCanvas.currentTime;
                return;
            }
        } else if(GameCanvas.currentKey != -1)
        {
            lastInput = GameCanvas.currentKey;
            lastTimestamp = GameCanvas.currentTime;
        }
    }

    final void updateGame() throws Exception
    {
        // A failing state handler is printed and swallowed, so handleTouch and resetTouch still
        // run every frame. SoundManager.update is skipped for that frame, though.
        try
        {
            // Keeps the previous frameDelay before forcing 40 ms for this frame.
            prevFrameDelay = GameCanvas.frameDelay;
            GameCanvas.frameDelay = 40;
            frameStep = 40;
            // Per-frame layout defaults for runMenuScript. States 18, 23 and 25 override them
            // before calling it.
            titleLift = 0;
            titleGap = 30;
            updateFrameTimer();
            switch(GameCanvas.gameState)
            {
                case -1:
                    GameCanvas.quit();
                    break;
                case 0:
                    initGame();
                    break;
                case 1:
                    chooseLanguage();
                    break;
                case 2:
                    updateLanguageMenu();
                    break;
                case 3:
                    updateSplash();
                    break;
                case 5:
                    updateSoundMenu();
                    break;
                case 6:
                    drawCopyrightScreen();
                    break;
                case 7:
                    updateTitleMenu();
                    break;
                case 8:
                    // The first pass picks the starting level (0 in game mode, otherwise 18) and
                    // goes to state 13. Entries leading to state 9 stay hidden until progressStage is
                    // nonzero; after that, state 8 leads to 25.
                    if(progressStage == 0)
                    {
                        currentLevel = isGameMode() ? 0 : 18;
                        GameCanvas.gameState = 13;
                        progressStage++;
                        if(!isGameMode())
                        {
                            saveGameState();
                        }
                        break;
                    }
                    GameCanvas.gameState = 25;
                    break;
                case 9:
                    enterWorldMap();
                    break;
                case 10:
                    updateWorldMap();
                    drawWorldMap();
                    if(GameCanvas.isKeyDown(18))
                    {
                        openPauseMenu(32);
                    }
                    break;
                case 11:
                    switch(runMenuScript())
                    {
                        case 12:
                            // Row [1] minus 70 gives the group, which selectedLevel turns into a
                            // base of 4 per group. For example, [1] = 72 gives group 2 and base 8.
                            chapter = itemTable[stateStack[stackTop]][1] - 70;
                            selectedLevel = chapter * 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch(runMenuScript())
                    {
                        case 13:
                            // After a selection the pushed row is the chosen entry, and its [1]
                            // minus 42 is added to the base. For example, base 8 and [1] = 45 give
                            // level 11.
                            selectedLevel += itemTable[stateStack[stackTop]][1] - 42;
                            currentLevel = selectedLevel;
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    updateLoading();
                    break;
                case 14:
                    updateGameplay();
                    break;
                case 15:
                    updateDeathScreen();
                    break;
                case 16:
                    updateGameComplete();
                    break;
                case 17:
                    updateLevelResults();
                    break;
                case 18:
                    backgroundFrame = 1;
                    titleGap = -20;
                    titleLift = 80;
                    if(SoundManager.isPlaying(0))
                    {
                        stopSound();
                    }
                    runMenuScript();
                    break;
                case 19:
                    openPromoScreen();
                    break;
                case 22:
                    // markupEnabled is true only while this screen draws.
                    markupEnabled = true;
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        updateHelp();
                    }
                    markupEnabled = false;
                    break;
                case 23:
                    backgroundFrame = 1;
                    titleLift = 80;
                    markupEnabled = true;
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        updateAbout();
                    }
                    markupEnabled = false;
                    break;
                case 24:
                    updateExitConfirm();
                    break;
                case 25:
                    backgroundFrame = 1;
                    titleGap = 0;
                    titleLift = 70;
                    switch(runMenuScript())
                    {
                        case 30:
                            // runMenuScript has just pushed the chosen entry, so popping two
                            // levels returns to the menu that opened this one.
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            break;
                        case 31:
                            resetSaveData();
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            // After a reset, a parent menu of type 7 sends play through state 8
                            // instead of back to that menu.
                            if(itemTable[stateStack[stackTop]][0] == 7)
                            {
                                GameCanvas.gameState = 8;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    if(pausedOnMap)
                    {
                        GameCanvas.gameState = 10;
                    } else
                    {
                        GameCanvas.gameState = 14;
                    }
                    pauseMenuOpen = false;
                    resumeAfterPause();
                    break;
                case 27:
                    updateRetryConfirm();
                    break;
                case 28:
                    switch(runMenuScript())
                    {
                        case 30:
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            break;
                        case 31:
                            checkpointData = null;
                            startNewGame(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    openMenu();
                    break;
                case 32:
                    runMenuScript();
                    break;
                case 33:
                    runMenuScript();
                    break;
                case 34:
                    updateQuitToMenuConfirm();
                    break;
                case 35:
                    updateSoundOptions();
                    break;
                case 40:
                    updatePromoScreen();
                    break;
                case 45:
                    updateNotice();
                    break;
                case 50:
                    GloftCAOF.showScreen(7);
                    enterMenu();
                    break;
                case 51:
                    GloftCAOF.restart();
                    enterMenu();
                    break;
                case 52:
                    GloftCAOF.showScreen(2);
                    enterMenu();
                    break;
                default:
                    break;
            }
            SoundManager.update();
        }
        catch (Exception exception)
        {
            System.out.println("Game_update()");
            exception.printStackTrace();
        }
        handleTouch(false);
        resetTouch();
    }

	/**
	 * Restores the cursor saved in savedMenuCursor into the current stack level, so the menu reopens
	 * on the same item.
	 */
	static void enterMenu()
	{
		loadSprites();
		gameState = 7;
		menuCursor[stackTop] = savedMenuCursor;
	}

	private static void loadLevelLayout()
	{
		// Reads the level layout table once from resource "/900"; the string literal only supplies
		// a class to resolve the resource path.
		levelLayout = (int[][]) readArray("/900".getClass().getResourceAsStream("/900"));
	}

	private void initGame()
	throws Exception
	{
		// The order matters: the package and text pack must be open before any strings or pack
		// entries are read below.
		initPackage("/0");
		loadTextPack("/1", 0, 1);
		setEncoding("UTF-8");
		loadLevelLayout();
		loadCoreAssets();
		// Maps each of the seven language menu rows to a resource index, which resourceName turns
		// into a font path; the menu code relies on exactly seven entries.
		languageIds = new byte[7];
		languageIds[0] = 0;
		languageIds[1] = 1;
		languageIds[2] = 2;
		languageIds[3] = 3;
		languageIds[4] = 4;
		languageIds[5] = 6;
		languageIds[6] = 11;
		Sprite.allocateCaches(2);
		Sprite.setCacheSize(0, 100);
		Sprite.setCacheSize(1, 100);
		loadFonts();
		SoundManager.setup(12);
		loadGameState();
		gameState = 3;
		// goBack is taken from soundOn only if it is not already set, and soundOn is then
		// always cleared.
		if (!goBack)
		{
			goBack = soundOn;
			soundOn = false;
		}
		PointerHandler.init(midlet, this, 240, 320);
		promoKeyCodes = new int[] {0, 21, 32, 23, 24, 25, 0, 0, 21, 0, 23, 25, 24, 0, 32, 32, 32, 32, 25, 26};
		promoAvailable = PointerHandler.isEnabled() && canUseSms();
		// itemTable[0] must have at least five entries; one flag pair and one empty label are kept
		// per entry beyond the first five.
		itemFlags = new int[itemTable[0].length - 5][2];
		itemLabels = new String[itemTable[0].length - 5];
		for(int i = 0; i < (itemTable[0].length - 5); i++)
		{
			itemFlags[i][0] = 0;
			itemFlags[i][1] = 0;
			itemLabels[i] = "";
		}
	}

	private static void loadCoreAssets()
	{
		openPack("/1");
		dataBlob = readPackEntry(2);
		levelData = readPackEntry(3);
		closePack();
	}

	private void updateSplash()
	throws Exception
	{
		if (layers[0] == null)
		{
			openPack("/31");
			ensureSpriteSheet(0, 0, true, false);
			closePack();
			needsRedraw = true;
			// The first call only loads the logo and sets a deadline two seconds out; drawing
			// starts on the next call.
			lastTimeMs = currentTimeMs() + 2000L;
		}
		else
		{
			if (needsRedraw || forceRedraw)
			{
				setColor(0);
				fillRect(0, 0, 240, 320);

				layers[0].drawFrame(graphics, 0,
						120 - layers[0].getFrameWidth(0) / 2,
						160 - layers[0].getFrameHeight(0) / 2,
						0);
				needsRedraw = false;
			}
		}

		// Caps the deadline at two seconds from now, so a clock that jumps backwards cannot keep
		// the splash up longer.
		lastTimeMs = Math.min(lastTimeMs, currentTimeMs() + 2000L);
		if (currentTimeMs() > lastTimeMs) {
			layers[0] = null;
			gameState = 1;
			needsRedraw = true;
		}
	}

	private static void drawCopyrightScreen()
	throws Exception
	{
		boolean isPadActive = SoundManager.isPlaying(0);
		if (!isPadActive)
			resumeAfterPause();

		if (needsRedraw || forceRedraw)
		{
			backgroundSprite.paintAnimFrame(graphics, 0, 0, 120, 160, 0);
			if (copyrightImage == null)
				copyrightImage = Image.createImage("/copyright.png");

			graphics.drawImage(copyrightImage, 77, 309, 0);
			needsRedraw = false;
		}
		String text = getString(241);
		int w_text = measureWidth(text, 0, -1);

		// Clips to the band around the blinking prompt, so only that band is repainted each frame.
		graphics.setClip((240 - w_text) / 2, 240, w_text, 55);
		// The prompt shows on 4 of every 10 frames (remainders 6 to 9); on the others the
		// background is repainted under the clip to erase it.
		if ((frameCounter % 10) > 5) {
			loadLanguage(languagePath, 0);
			drawWrappedText(graphics, getString(241), 120, 290, 33, 3, 240, 0, 10, 15);
		}
		else
		{
			backgroundSprite.paintAnimFrame(graphics, 0, 0, 120, 160, 0);
		}

		if (isKeyPressed(5))
			gameState = 29;
	}

	private void chooseLanguage()
	throws Exception
	{
		stageLoadStep = 0;
		languagePath = new StringBuffer().append("/").append(resourceName(languageIds[languageIndex])).toString();
		int platform = MoMIDlet.getPlatform();
		// On any platform other than 6 and 9 the full version flag is set, and on first run
		// language 0 is forced.
		if (platform != 6 && platform != 9)
			languageFixed = true;

		if(firstRun)
		{
			languageIndex = -1;
			// only the two-letter language code of the locale is compared; a device without one
			// matches no language
			String localCode = System.getProperty("microedition.locale");
			localCode = localCode == null || localCode.length() < 2 ? "" : localCode.substring(0, 2);
			for(int i = 0; i < languageCodes.length; i++)
			{
				if(languageCodes[i].compareTo(localCode) == 0)
				{
					languageIndex = i;
					break;
				}
			}

			platform = MoMIDlet.getPlatform();
			if (platform != 6 && platform != 9)
			{
				languageFixed = true;
				languageIndex = 0;
			}

			// A matching language is saved and applied at once; with no match the language menu
			// (state 2) opens on its first row.
			if(languageIndex > -1)
			{
				saveGameState();
				languagePath = new StringBuffer().append("/").append(resourceName(languageIds[languageIndex])).toString();
				runLoadStep(1);
				if (goBack)
				{
					loadSprites();
					stateStack[stackTop] = 8;
					menuCursor[stackTop] = 1;
					gameState = 5;
				}
				else
				{
					// Pops the state stack and resumes the state stored in column 0 of itemTable
					// for that entry.
					--stackTop;
					gameState = itemTable[stateStack[stackTop]][0];
				}
				firstRun = false;
			}
			else
			{
				languageIndex = 0;
				gameState = 2;
			}
		}
		else if (goBack)
		{
			loadSprites();
			stateStack[stackTop] = 8;
			menuCursor[stackTop] = 1;
			gameState = 5;
		}
		else
			gameState = 6;

		loadLanguage(languagePath, 0);
		menuSelection = languageIndex;
		needsRedraw = true;
	}

	private void updateLanguageMenu()
	throws Exception
	{
		if (needsRedraw || forceRedraw)
		{
			// Sprites are loaded lazily on the first full redraw and kept afterwards; palette
			// caches are built for every palette of the background.
			if (backgroundSprite == null)
			{
				openPack("/30");
				backgroundSprite = new Sprite();
				backgroundSprite.load(readPackEntry(0), 0);
				for (int frm=0; frm<backgroundSprite.paletteCount; frm++)
					backgroundSprite.buildCache(frm, 0, -1, -1);

				closePack();
			}

			if (cursorSprite == null)
			{
				openPack("/31");
				cursorSprite = new Sprite();
				cursorSprite.load(readPackEntry(12), 0);
				cursorSprite.buildCache(0, 0, -1, -1);
				closePack();
			}
			if (softKeySprite == null)
			{
				openPack("/31");
				softKeySprite = new Sprite();
				softKeySprite.load(readPackEntry(56), 0);
				softKeySprite.buildCache(0, 0, -1, -1);
				closePack();
			}

			backgroundSprite.paintAnimFrame(graphics, backgroundFrame, 0, 120, 160, 0);
			languagePath = new StringBuffer().append("/").append(resourceName(languageIds[menuSelection])).toString();
			loadLanguage(languagePath, 0);
			drawTextLine(0, getString(10), 120, 48, 3);
			setSoftKeys(0, (firstRun) ? -1 : 2);
			drawSoftKeys();

			for(int i = 0; i < 7; i++)
			{
				// Each row is drawn in its own language font, so each language name shows in its
				// own script.
				loadLanguage(new StringBuffer().append("/").append(resourceName(languageIds[i])).toString(), 0);

				drawTextLine(0, getString(11), 120, (73 + (i * 25)), 17);
			}
			needsRedraw = false;
		}
		else
		{
			for(int i=0; i<7; ++i)
			{
				if (menuSelection == i)
				{
					loadLanguage(new StringBuffer().append("/").append(resourceName(languageIds[i])).toString(), 0);
					// A partial redraw repaints only the selected row, within a 28-pixel band
					// starting 8 pixels above its text line.
					graphics.setClip(0, (73 + i * 25 - 8), 240, 28);
					backgroundSprite.paintAnimFrame(graphics, backgroundFrame, 0, 120, 160, 0);
					int y = 73 + i * 25;
					int pix[] = drawCenteredWaveText(1, getString(11), 120, y, 4);
					int[] dims = new int[4];
					cursorSprite.getFrameBounds(dims, 25, 0, 0, 0, 0);
					int cX = pix[0] - 14;
					int cX2 = pix[1] + 14;
					y += Sprite.lineHeight() >> 1;
					// The cursor is drawn only on even blinkTimer values, so it blinks while the
					// timer counts down.
					if (blinkTimer % 2 == 0)
					{
						cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getFrameCount(25), cX, y, 0);
						cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getFrameCount(25), cX2, y, 0);
					}

					if (blinkTimer > 0)
					{
						--blinkTimer;
						// When the blink countdown ends, a press and release of key -5 is faked to
						// confirm the choice.
						if (blinkTimer == 0)
						{
							keyPressed(-5);
							keyReleased(-5);
						}
					}
				}
			}
			graphics.setClip(160, 300, 80, 20);
			backgroundSprite.paintAnimFrame(graphics, backgroundFrame, 0, 120, 160, 0);
			drawSoftKeys();
		}

		if ((polledKey = pollKey()) >= 0)
		{
			if (polledKey == 18 || polledKey == 5)
			{
				languageIndex = menuSelection;
				saveGameState();
				languagePath = new StringBuffer().append("/").append(resourceName(languageIds[languageIndex])).toString();
				runLoadStep(1);
				if (goBack)
				{
					loadSprites();
					menuCursor[stackTop] = 1;
					stateStack[stackTop] = 8;
					gameState = 5;
				}
				else
				{
					--stackTop;
					gameState = itemTable[stateStack[stackTop]][0];
				}
				needsRedraw = true;
				firstRun = false;
				runLoadStep(11);
				playSound(1, 3);
			}
			else if (polledKey == 19 && !firstRun)
			{
				languagePath = new StringBuffer().append("/").append(resourceName(languageIds[languageIndex])).toString();
				runLoadStep(1);
				--stackTop;
				gameState = itemTable[stateStack[stackTop]][0];
				menuSelection = languageIndex;
				needsRedraw = true;
			}
			else if (polledKey == 1)
			{
				--menuSelection;
				// Selection wraps over the seven rows: up from 0 goes to 6 and down from 6 goes to
				// 0.
				if (menuSelection < 0)
					menuSelection = 6;
				needsRedraw = true;
			}
			else if (polledKey == 2)
			{
				++menuSelection;
				if (menuSelection >= 7)
					menuSelection = 0;
				needsRedraw = true;
			}
			clearKeys();
		}
	}

	/**
	 * Skips slot 3: inputs 0, 1, 2 and 3 map to 1, 2, 3 and 5.
	 */
	private static int chapterPalette(int value)
	{
		if (value > 2)
			++value;

		return value + 1;
	}

	private static int chapterFrame(int value)
	{
		return 26 + value;
	}

	private static int chapterAnim(int value)
	{
		if (value > 2)
			++value;

		return 1 + value;
	}

	/**
	 * Inputs 0 to 11 map to ids 42 to 53, and 12 and above skip four ids, so 12 maps to 58.
	 */
	private static int messageIdFor(int value)
	{
		if (value >= 12)
			value += 4;

		return 42 + value;
	}

	private static int levelNameTextId(int value)
	{
		return 173 + value;
	}

	/**
	 * Same skip as chapterPalette, offset by 214: 0 maps to 215 and 3 maps to 219.
	 */
	private static int chapterOpenTextId(int value)
	{
		if (value > 2)
			++value;

		return 214 + value + 1;
	}

	private void drawStoryPage(int stageIndex)
	{
		int baseX = 0;
		if (needsRedraw)
		{
			fillRect(0, 0, 240, 320);
			backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
			needsRedraw = false;
		}

		int frameIdx = chapterAnim(stageIndex);
		int id = layers[45].getFrameOfAnim(frameIdx, 0);

		int h = layers[45].getFrameWidth(id);
		int x = baseX - layers[45].getFrameOffsetX(id, 0);

		// The illustration is drawn only when frameIdx is 5 or less, which means stage indexes 0
		// to 3.
		if (progressStage > 1 && frameIdx <= 5)
			layers[45].paintAnimFrame(graphics, frameIdx, 0, x + (240 - h) / 2, 160, 0);

		// Story text exists only for levels below 18.
		if (progressStage > 1 && currentLevel < 18)
			drawWrappedText(graphics, getString(messageIdFor(currentLevel)), 120, 60, 1, 0, 220, 0, 30, 5);

		graphics.setClip(0, 210, 240, 30);
		backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
		drawCardSlots(currentLevel, 77, 80);

		graphics.setClip(0, 260, 240, 60);
		backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
		if (stageLoadStep != 10)
		{
			drawTextLine(0, (getString(20) + "..."), 120, 315, 33);
		}
		else
		{
			if ((frameCounter % 10) > 5)
			{
				drawWrappedText(graphics, getString(241), 120, 315, 33, 0, 240, 0, 10, 5);
			}
		}
	}

	private static void drawLoadingHint(int phase) {
		fillRect(0, 0, 240, 320);

		if (backgroundSprite == null)
		{
			openPack("/30");
			backgroundSprite = new Sprite();
			backgroundSprite.load(readPackEntry(0), 0);
			for (int frm=0; frm<backgroundSprite.paletteCount; frm++)
				backgroundSprite.buildCache(frm, 0, -1, -1);

			closePack();
		}
		backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);

		if (phase != 10)
		{
			drawTextLine(0, (getString(20) + "..."), 120, 310, 3);
		}
		else
		{
			if ((frameCounter % 10) > 5)
			{
				drawWrappedText(graphics, getString(241), 120, 310, 33, 0, 240, 0, 10, 5);
			}
		}
	}

	private void updateLoading()
	throws Exception
	{
		if (stageLoadStep == 0)
		{
			// sprite sets 6 and 45 always stay loaded
			layerMask = 35184372088896L;
			// Uses the even entry of bitIndexTable for each stage; the id must be below 64 to fit
			// the mask.
			layerMask |= 1L << bitIndexTable[chapter << 1];
			// preloadMask keeps a snapshot of the layer mask while loading.
			preloadMask = layerMask;
			runLoadStep(5);
			leftSoftKey = -1;
			rightSoftKey = -1;
		}
		stageLoadStep = runLoadStep(stageLoadStep);
		if (stageLoadStep > 0)
		{
			// Drawing errors are swallowed so that loading keeps advancing.
			try
			{
				drawStoryPage(chapter);
			}
			catch (Exception ex)
			{
			}
		}

		if (stageLoadStep == 10)
		{
			// Actor count 10 means loading is finished; the game waits for a game-mode check or
			// key 5 before it starts.
			if (isGameMode() || pollKey() == 5)
			{
				finishGameLoad(false);

				// drop the sprite sets that were only needed while loading
				for(int i = 0; i < 64; ++i)
				{
					// Releases each layer whose bit is set in the snapshot but no longer in
					// layerMask.
					if ((preloadMask & (1L << i)) != 0L && (layerMask & (1L << i)) == 0L)
					{
						layers[i] = null;
					}
				}
				preloadMask = 0L;

				needsRedraw = true;
			}
			--stageLoadStep;
		}
		else if (stageLoadStep == 0)
		{
			if (pendingState != -1)
			{
				gameState = pendingState;
				// A pending state of 10 is entered as 9.
				if (gameState == 10)
					gameState = 9;
				pendingState = -1;
			}
			else
				gameState = -1;
			resetFrame();
		}
	}

	private void updateDeathScreen()
			throws Exception {
		boolean transitionComplete = false;
		// Bars close from the top and bottom, 3 pixels per frame, until they meet at 160 (half of
		// 320). From 0, barHeight reaches 162 after 54 frames, and the next call clamps it and
		// completes.
		if (barClipHeight >= 160)
		{
			barClipHeight = 160;
			transitionComplete = true;
		}
		if (!transitionComplete)
		{
			barHeight += 3;
			barClipHeight = barHeight;
			// Records the last frame the bars grew; the restart below waits 10 frames after that.
			introStartTime = frameCounter;
		}

		graphics.setColor(0);
		graphics.setClip(0, 0, 240, barClipHeight);
		fillRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - barHeight), 240, barClipHeight);
		fillRect(0, 0, 240, 320);

		if (transitionComplete) {
			if (Actor.counters[1] <= 0) {
				graphics.setClip(0, 0, 240, 320);
				fillRect(0, 0, 240, 320);
				if (Actor.counters[1] <= 0)
					drawTextLine(0, getString(24), 120, 30, 33);

				drawFrame(1, 70, 120, 100, 4);
				updateTryAgainMenu();

				return;
			} else {
				if (isGameMode()) {
					GloftCAOF.restart();
					resetToMenu();
					return;
				} else {
					if (frameCounter - introStartTime >= 10) {
						startNewGame(true);
						barsOpening = true;
						barHeight = 160;
						barClipHeight = 160;
					}
				}
			}
		}
	}

	private static void updateGameComplete()
			throws Exception {
		boolean isComplete = false;
		if (barClipHeight >= 160) {
			barClipHeight = 160;
			isComplete = true;
		}
		if (!isComplete) {
			// The same closing as updateDeathScreen, but at 14 pixels per frame, so it closes in 12
			// frames (168).
			barHeight += 14;
			barClipHeight = barHeight;
			introStartTime = frameCounter;
		}

		graphics.setColor(0);
		graphics.setClip(0, 0, 240, barClipHeight);
		fillRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - barHeight), 240, barClipHeight);
		fillRect(0, 0, 240, 320);

		if (isComplete) {
			graphics.setClip(0, 0, 240, 320);
			fillRect(0, 0, 240, 320);
			drawTextLine(0, getString(232), 120, 160, 3);
			if ((frameCounter % 10) > 5) {
				drawWrappedText(graphics, getString(241), 120, 305, 33, 0, 240, 0, 10, 5);
			}
			polledKey = pollKey();
			if (polledKey >= 0) {
				if (revealLimit >= 0) {
					revealLimit = -1;
				}
				// Confirm is ignored once stackTop reaches 10, so pushing onto stateStack stays in
				// bounds.
				if ((polledKey == 18 || polledKey == 5) && stackTop < 10) {
					if ( promoAvailable ) {
						enterEndState();
					} else {
						gameState = 13;
						stageLoadStep = -10;
						loadSprites();
						pendingState = 23;
						stateStack[++stackTop] = 5;
					}
					barHeight = 0;
					barClipHeight = 0;
				}
				needsRedraw = true;
				clearKeys();
			}
		}
	}

	private void updateTryAgainMenu() {
		int[] yTable = new int[]{200, 230};
		int pix[] = null;
		graphics.setClip(0, 0, 240, 320);
		drawTextLine(2, getString(235), 120, 160, 17);
		// resultChoice is the selected row here and must be 0 or 1; rowTotals is only filled for the
		// selected row.
		for(int i = 0; i < 2; i++)
		{
			if(isPressedIn(50, yTable[i] - 15 + 5, getScreenWidth() - 100, 30))
			{
				// A tap on the selected row confirms it, and a tap on the other row only selects
				// it.
				if(resultChoice == i)
				{
					keyPressed(-5);
					keyReleased(-5);
					clearNegativeKeys();
				}
				else
				{
					resultChoice = i;
				}
			}
			if(resultChoice == i)
			{
				try
				{
					pix = drawCenteredWaveText(resultChoice == i ? 1 : 0, getString(6 + i), 120, yTable[i], 4);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				drawTextLine(2, getString(6 + i), 120, yTable[i], 17);
			}
		}

		int cX = pix[0] - 15;
		int cX2 = pix[1] + 15;
		int y2 = yTable[resultChoice] + 5;
		cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getFrameCount(25), cX, y2, 0);
		cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getFrameCount(25), cX2, y2, 0);

		polledKey = pollKey();
		if (polledKey >= 0)
		{
			if ((polledKey == 18 || polledKey == 5) && stackTop < 10)
			{
				try
				{
					loadGameState();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				if (resultChoice == 1)
				{
					resetToMenu();
				}
				else
				{
					// A retry raises savedPlayerStats[1] to at least 3.
					if (savedPlayerStats[1] < 3)
					{
						savedPlayerStats[1] = 3;
					}
					gameState = 13;
					stageLoadStep = -10;
					pendingState = 10;
					pauseMenuOpen = false;
				}

				barHeight = 0;
				barClipHeight = 0;
				leftSoftKeyPending = 0;
				leftSoftKeyPending = 0;
			}
			if (polledKey == 1)
			{
				// Up and down both toggle between the two rows.
				resultChoice = (++resultChoice) % 2;
			}
			else if (polledKey == 2)
			{
				resultChoice = (++resultChoice) % 2;
			}

			needsRedraw = true;

			clearKeys();
		}
	}

	private static void shrinkTransition()
	{
		// Opens the bars 18 pixels per frame; barsOpening clears once they are fully open.
		barHeight -= 18;
		barClipHeight = barHeight;
		if (barClipHeight <= 0) {
			barHeight = 0;
			barClipHeight = 0;
			barsOpening = false;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, barClipHeight);
		fillRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - barHeight), 240, barClipHeight);
		fillRect(0, 0, 240, 320);
	}

	private void updateLevelResults()
			throws Exception
	{
		if (isGameMode())
		{
			GloftCAOF.restart();
			resetToMenu();
			return;
		}

		clearNegativeKeys();
		fillTiledBackground(0, 0, 240, 320, 1759496611);
		int pix[] = new int[3];
		// resultsPhase is the phase of this screen: 0 shows the title, 1 slides in the stat
		// rows and 2 shows everything at rest.
		switch (resultsPhase)
		{
			case 0:
			{
				mainFont.setPalette(1);
				fxDone = true;
				newBestScore = false;
				wrapAndDrawText(getString(168), mainFont, 120, 20, -1, 240, 120, 4);
				if(slideDone)
				{
					++resultsPhase;
					fxDone = false;
					animOffset = 0;
					needsInit = true;
				}
			}
			break;
			case 1:
			{
				drawSineText(1, getString(168), 120, 20, 4, 4);

				boolean isReady = drawStatRows(20, pix, 1);

				// all rows have slid in, go to the next phase
				if (isReady)
				{
					animOffset = 0;
					fxDone = false;
					++resultsPhase;
				}
			}
			break;
			case 2:
			{
				drawSineText(1, getString(168), 120, 20, 4, 4);

				drawStatRows(20, pix, 1);
				drawScoreRows(20, 150, 240, pix, 1);
			}
			break;
			default:
				break;
		}

		if (confirmDialogOpen && (frameCounter % 10) > 5)
		{
			drawWrappedText(graphics, getString(241), 120, 305, 33, 0, 240, 0, 10, 5);
		}

		// The statsSaved guard makes the save run only once per dialog.
		if (confirmDialogOpen && !statsSaved)
		{
			statsSaved = true;
			// The casts to byte keep only the low 8 bits, giving a range of -128 to 127.
			savedPlayerStats[1] = (byte) Actor.counters[1];
			savedPlayerStats[0] = (byte) Actor.player.value;
			saveGameState();
		}

		if (isKeyPressed(5))
		{
			// Pressing before the dialog opens skips to phase 2, with the rows at rest.
			if (!confirmDialogOpen)
			{
				resultsPhase = 2;
				animOffset = 0;
				fxDone = true;
				clearKeys();
			}
			else
			{
				animOffset = 0;
				fxDone = false;

				newBestScore = false;
				resultsPhase = 0;
				confirmDialogOpen = false;
				advanceStage(true);
				needsInit = true;
				slideDistance = 0;
				statsSaved = false;
			}
		}
		if (!fxDone)
			animOffset += 15;
	}

	private static boolean drawStatRows(int y, int[] rowTotals, int style) throws Exception {
		int color = 0;
		int typeFont = 0;
		int numIcons[] = {
				0,
				3,
				2
		};
		// cardValues holds 7 entries per level across 210 slots, so currentLevel must be below 30.
		int numberValues[] = {
				Actor.counters[2],
				Actor.counters[1],
				(3 - cardValues[currentLevel * 7])
		};

		int pointsEach[] = {
				1,
				100,
				200
		};

		y += 20;
		// Each row starts 50 pixels further right than the one before, so the rows arrive one
		// after another. animOffset grows 15 pixels per frame.
		int pixX[] = {
				240, 290, 340, 390, 440, 490
		};

		// cellOffsets must have at least six entries, the resting x of each of the six cells.
		// each row slides in from the right until its cells reach their resting columns
		for(int i = 0; i < 3; i++)
		{
			// With y = 20 the icons sit at 80, 120 and 160, and the text sits 15 pixels higher.
			int row = y + (40 * (i + 1));

			int iconX;
			if (resultsPhase == 1)
			{
				iconX = pixX[i] - animOffset;
				if (iconX <= cellOffsets[0])
				{
					iconX = cellOffsets[0];
					// Only the third row reaching its resting column ends the slide.
					if (i == 2)
						fxDone = true;
				}
			}
			else
			{
				iconX = cellOffsets[0];
			}
			layers[6].paintAnimFrame(graphics, numIcons[i], frameCounter % layers[6].getFrameCount(numIcons[i]), iconX, row, 0);

			int valueX;
			if (resultsPhase == 1)
			{
				valueX = pixX[i] - animOffset;
				if (valueX <= cellOffsets[1])
					valueX = cellOffsets[1];
			}
			else
			{
				valueX = cellOffsets[1];
			}

			row -= 15;

			drawTextLine(style, String.valueOf(numberValues[i]), valueX, row, 24);

			int timesX;
			if (resultsPhase == 1)
			{
				timesX = pixX[i] - animOffset;
				if (timesX <= cellOffsets[2])
					timesX = cellOffsets[2];
			}
			else
			{
				timesX = cellOffsets[2];
			}

			drawTextLine(style, "X", timesX, row, 20);

			int factorX;
			if (resultsPhase == 1)
			{
				factorX = pixX[i] - animOffset;
				if (factorX <= cellOffsets[3])
					factorX = cellOffsets[3];
			}
			else
			{
				factorX = cellOffsets[3];
			}

			drawTextLine(style, String.valueOf(pointsEach[i]), factorX, row, 24);

			int equalsX;
			if (resultsPhase == 1)
			{
				equalsX = pixX[i] - animOffset;
				if (equalsX <= cellOffsets[4])
					equalsX = cellOffsets[4];
			}
			else
			{
				equalsX = cellOffsets[4];
			}

			drawTextLine(style, "=", equalsX, row, 20);

			int resultX;
			if (resultsPhase == 1)
			{
				resultX = pixX[i] - animOffset;
				if (resultX <= cellOffsets[5])
					resultX = cellOffsets[5];
			}
			else
			{
				resultX = cellOffsets[5];
			}

			// For example, a third row with cardValues = 1 gives (3 - 1) * 200 = 400.
			rowTotals[i] = numberValues[i] * pointsEach[i];

			drawTextLine(style, String.valueOf(rowTotals[i]), resultX, row, 24);
		}
		return fxDone;
	}

   private static void drawScoreRows(int left, int top, int right, int[] values, int style) throws Exception
   {

      int[] startY = { 320, 350, 380, 410 };
      final int x = left;
      int y = top;
      int y1;
      int y2;
      int y3;
      y += 30;
      GameCanvas.graphics.setColor(16744448);
      // Each row starts at a fixed y from startY minus animOffset and moves up as animOffset
      // grows, locking at its target once reached or when fxDone is set. E.g. target 100
      // and animOffset 200 draw the first line at 120; from 220 on it stays at 100.
      if ((y1 = startY[0] - animOffset) <= y || fxDone) y1 = y;
      GameCanvas.graphics.drawLine(x, y1, right - left, y1);
      y++;
      y += 1;
      if ((y2 = startY[0] - animOffset + 10) <= y || fxDone) y2 = y;
      GameCanvas.graphics.drawLine(x, y2, right - left, y2);
      y++;
      if ((y3 = startY[0] - animOffset + 20) <= y || fxDone) y3 = y;
      GameCanvas.graphics.drawLine(x, y3, right - left, y3);
      int labelX = cellOffsets[3];
      int labelY;
      int equalsY;
      int total;
      int totalY;
      int totalX;
      y += 8;
      if ((labelY = startY[1] - animOffset) <= y || fxDone) labelY = y;
      drawTextLine(style, GameCanvas.getString(170), labelX, labelY, 24);
      if ((equalsY = startY[2] - animOffset) <= y || fxDone) equalsY = y;
      drawTextLine(style, "=", 148, equalsY, 20);
      // A total above this level's best sets newBestScore and is stored in bestLevelScores, which
      // saveGameState writes out. newBestScore is not cleared here, so the label keeps showing on
      // later frames.
      if ((total = values[0] + values[1] + values[2]) > bestLevelScores[currentLevel])
      {
         newBestScore = true;
         bestLevelScores[currentLevel] = total;
      }
      // The total row arrives last, so fxDone becomes true only when the whole layout is in place.
      if ((totalY = startY[3] - animOffset) <= y || fxDone)
      {
         totalY = y;
         confirmDialogOpen = true;
      }
      // E.g. left 20 and right 220 give 220 - 40 + 18 = 198.
      totalX = right - (x << 1) + 18;
      drawTextLine(style, String.valueOf(total), totalX, totalY, 24);
      if (newBestScore) drawTextLine(3, GameCanvas.getString(169), totalX, totalY + 24, 24);
   }

   private static void openMenu() throws Exception
   {
      loadSprites();
      GameCanvas.loadLanguage(languagePath, 1);
      // With the HUD hidden, 13 is written to the current stack slot and state 32 is entered;
      // stackTop is not moved.
      if (pauseMenuOpen)
      {
         stateStack[stackTop] = 13;
         GameCanvas.gameState = 32;
      }
      else
      {
         if (restoreMenuCursor)
         {
            menuCursor[stackTop] = savedMenuCursor;
            restoreMenuCursor = false;
         }
         GameCanvas.gameState = 7;
      }
      needsRedraw = true;
   }

   private void updateSoundMenu() throws Exception
   {
      switch (runMenuScript())
      {
         // 30 stops sound and 31 starts it; with goBack set the menu returns to state 6 instead of
         // popping the stack. The choice is saved at once.
         case 30:
            musicToggle = 1;
            if (soundOn)
            {
               stopSound();
               soundOn = false;
            }
            if (goBack)
            {
               GameCanvas.gameState = 6;
            }
            else
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            }
            goBack = false;
            saveGameState();
            break;
         case 31:
            musicToggle = 0;
            if (!soundOn)
            {
               soundOn = true;
               playSequence();
            }
            if (goBack)
            {
               GameCanvas.gameState = 6;
            }
            else
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            }
            goBack = false;
            saveGameState();
            break;
         default:
            break;
      }
   }

   private void updateSoundOptions() throws Exception
   {
      titleLift = 80;
      titleGap = -20;
      switch (runMenuScript())
      {
         case 30:
            if (soundOn)
            {
               stopSound();
               soundOn = false;
            }
            // Pops two levels, back past the screen that opened these options.
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 31:
            playSequence();
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 36:
            if (soundOn)
            {
               stopSound();
               soundOn = false;
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 37:
            // Playback restarts only when the level changes or sound is off.
            if (SoundManager.volume != 33 || !soundOn)
            {
               SoundManager.setVolume(33);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 38:
            if (SoundManager.volume != 66 || !soundOn)
            {
               SoundManager.setVolume(66);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 39:
            if (SoundManager.volume != 100 || !soundOn)
            {
               SoundManager.setVolume(100);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         default:
            break;
      }
   }

   private void updateExitConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            GameCanvas.gameState = -1;
            backgroundSprite = null;
            break;
         default:
            break;
      }
   }

   private void updateHelp() throws Exception
   {
      if (!skipRender)
         backgroundSprite.paintAnimFrame(GameCanvas.graphics, 1, 0, 120, 160, 0);
      else
      {
         int bounds[] = new int[4];

         effectSprite.getFrameBounds(bounds, 0, 0, 0, 0, 0);
         final int boundsW = bounds[2] - bounds[0];
         final int boundsH = bounds[3] - bounds[1];
         final int originX = 120 - (boundsW >> 1);
         final int originY = 160 - (boundsH >> 1);
         if (pausedOnMap) drawWorldMap();
         else
            drawGame();
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.fillRect(originX, originY + 20 - 13, 240, boundsH - 13);
         effectSprite.paintAnimFrame(GameCanvas.graphics, 0, 0, originX - bounds[0], originY - bounds[1], 0);
      }
      final int hintId = itemTable[stateStack[stackTop]][2];
      titleLift = 80;
      useFont(mainFont);
      font.setPalette(0);
      if (hintId > 0 || skipRender)
      {
         drawTextLine(0, GameCanvas.getString(hintId), 120, pauseMenuOpen ? 70 : 135 - titleLift, 17);
      }
      setSoftKeys(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
      drawSoftKeys();

      int anchor = 1;
      int maxWidth = 110;
      final int firstLine = 0;
      int lineGap = 5;
      int textCenterX = 120;
      String desc;
      String rawText;

      // Pages 0 and 1 use strings 242 and 243 on one line; page 2 uses string 38 over four lines
      // with icons.
      if (helpPage < 2) desc = GameCanvas.getString(242 + helpPage);
      else
         desc = GameCanvas.getString(38);
      switch (helpPage)
      {
         case 0:
         case 1:
            anchor = 1;
            maxWidth = 200;
            textCenterX = 120;
            break;
         case 2:
            anchor = 4;
            lineGap = 15;
            maxWidth = 200;
            textCenterX = 140;
            break;
         default:
            break;
      }
      rawText = "";
      // '^' marks a line break in the help text
      for (int ci = 0, len = desc.length(); ci < len; ci++)
         if (desc.charAt(ci) == '^') rawText += "\n";
         else
            rawText += desc.charAt(ci);
      final String text = rawText;
      useFont(bodyFont);
      textX = 50;
      drawWrappedText(GameCanvas.graphics, text, textCenterX, 100, anchor, 2, maxWidth, firstLine, 20, lineGap);
      // The icon sheet is loaded once, from pack "/31", the first time help is drawn.
      if (layers[6] == null)
      {
         GameCanvas.openPack("/31");
         ensureSpriteSheet(6, 6, true, false);
         GameCanvas.closePack();
      }
      if (helpPage == 2)
      {
         // currentTime modulo the frame count loops each icon's animation.
         layers[6].paintAnimFrame(GameCanvas.graphics, 0, GameCanvas.currentTime % layers[6].getFrameCount(0), textX, iconPositions[0] + 15, 0);
         layers[6].paintAnimFrame(GameCanvas.graphics, 1, GameCanvas.currentTime % layers[6].getFrameCount(1), textX, iconPositions[1] + 20, 0);
         layers[6].paintAnimFrame(GameCanvas.graphics, 3, GameCanvas.currentTime % layers[6].getFrameCount(3), textX, iconPositions[2] + 20, 8);
      }
      final int key;
      if ((key = GameCanvas.pollKey()) >= 0) switch (key)
      {
         case 18:
            // Cycles the pages 0, 1, 2 and back to 0.
            helpPage = ++helpPage % 3;
            break;
         case 19:
            // Back only works when there is a parent screen and this entry's [4] is not -1.
            if (stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
               useFont(mainFont);
               helpPage = 0;
               playSequence();
            }
         default:
            break;
      }
      // The page label is 1-based, e.g. "1/3" on page 0.
      drawTextLine(0, new StringBuffer().append(helpPage + 1).append("/3").toString(), 120, 320 - (pauseMenuOpen ? 58 : 20),
            17);
   }

   private void updateAbout() throws Exception
   {
      backgroundSprite.paintAnimFrame(GameCanvas.graphics, 1, 0, 120, 160, 0);
      final int hintId;
      if ((hintId = itemTable[stateStack[stackTop]][2]) > 0 && !pauseMenuOpen)
      {
         useFont(mainFont);
         font.setPalette(0);
         drawTextLine(0, GameCanvas.getString(hintId), 120, pauseMenuOpen ? 80 : 135 - titleLift, 17);
      }
      setSoftKeys(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
      drawSoftKeys();
      // Limits the scrolling text to a band starting 25 below the title and ending 30 above the
      // screen bottom.
      GameCanvas.graphics.setClip(0, (pauseMenuOpen ? 80 : 135 - titleLift) + 25, 240,
            320 - (pauseMenuOpen ? 80 : 135 - titleLift) - 55);
      if (aboutText == null)
      {
         String versionText;
         int versionIndex;
         // "X.X.X" in the text is replaced with the MIDlet version
         if ((versionIndex = (versionText = GameCanvas.getString(40)).indexOf("X.X.X")) >= 0) versionText = new StringBuffer()
               .append(
                     versionText.substring(0, versionIndex)).append(
                     GloftCAOF.instance.getAppProperty("MIDlet-Version")).append(
                     versionText.substring(versionIndex + 5)).toString();
         // The built text is cached in aboutText; setting it to null, as the back key does,
         // forces a rebuild with the version filled in.
         aboutText = versionText;
      }
      useFont(bodyFont);
      int lines, msgTotal, textAreaHeight;
      // textAreaHeight is the height of the clipped area minus 40; with pauseMenuOpen off and titleLift 80
      // the top is 55, giving 320 - 55 - 40 = 225. Adding two line steps (line height + 5) gives
      // msgTotal, and lines is msgTotal divided by one step.
      lines = (msgTotal = (textAreaHeight = 320 - (pauseMenuOpen ? 80 : 135 - titleLift) - 40)
                                     + (5 + bodyFont.lineHeight) * 2)
              / (5 + bodyFont.lineHeight);
      final int scrollOffsetY;
      // aboutScrollY is a fixed-point scroll distance; the text is drawn that far above the bottom
      // edge.
      scrollOffsetY = GameCanvas.fromFixed(aboutScrollY);
      final boolean finished;
      if ((finished = drawWrappedText(GameCanvas.graphics, aboutText, 120, 320 - scrollOffsetY, 1, 2, 240, aboutFirstLine,
            lines, 5)))
         if (aboutScrollY > GameCanvas.toFixed(msgTotal) * 2)
         {
            aboutScrollY = 0;
            aboutFirstLine = 0;
         }
      // Scaled by prevFrameDelay so speed follows frame time; at 66 it adds 2 pixels per frame.
      aboutScrollY += GameCanvas.toFixed(2) * prevFrameDelay / 66;
      // Each time the scroll passes msgTotal, aboutFirstLine (the first line drawn) moves on by one and the
      // offset drops by one line step, so the text keeps scrolling line by line.
      if (!finished && aboutScrollY > GameCanvas.toFixed(msgTotal))
      {
         aboutFirstLine++;
         aboutScrollY -= GameCanvas.toFixed(5 + bodyFont.lineHeight);
      }
      final int key;
      if ((key = GameCanvas.pollKey()) >= 0) switch (key)
      {
         case 19:
            if (stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
            {
               aboutText = null;
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
               useFont(mainFont);
               aboutScrollY = 0;
               aboutFirstLine = 0;
               playSequence();
            }
         default:
            break;
      }
      // The clip is put back to the full 240x320 screen so later drawing is not cut.
      GameCanvas.graphics.setClip(0, 0, 240, 320);
   }

   private static void updatePromoScreen() throws Exception
   {
      // Makes the next openMenu restore the cursor from windowBottomItem.
      restoreMenuCursor = true;
      int pressed = 0;
      for (int key = 0; key != promoKeyCodes.length; key++)
         if (GameCanvas.isKeyDown(key))
         {
            pressed = promoKeyCodes[key];
            // Key 19 held together with a mapped key resets the anchor and jumps to state 29.
            if (GameCanvas.isKeyDown(19))
            {
               anchorIndex = 0;
               listScrollY = 0;
               windowTopItem = visibleItemIds[anchorIndex];
               windowBottomItem = visibleItemIds[anchorIndex + 4];
               GameCanvas.gameState = 29;
               PointerHandler.processKey(26);
            }
            // Cleared so the same press is not read again next frame.
            GameCanvas.clearKey(key);
         }
      if (PointerHandler.processKey(pressed))
      {
         menuCursor[stackTop] = savedMenuCursor;
         GameCanvas.gameState = 29;
      }
      PointerHandler.paint(GameCanvas.graphics);
   }

   private void updateNotice() throws Exception
   {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, 240, 320);
      drawWrappedText(GameCanvas.graphics, GameCanvas.getString(231), 120, 106, 17, 1, 240, 0, 10, 15);
      setSoftKeys(6, -1);
      drawSoftKeys();
      final int key;
      if ((key = GameCanvas.pollKey()) >= 0) switch (key)
      {
         case 18:
            PointerHandler.init(GameCanvas.getString(20), languageIndex);
            GameCanvas.gameState = 40;
            break;
         default:
            break;
      }
   }

   private static void openPromoScreen() throws Exception
   {
      PointerHandler.init(GameCanvas.getString(20), languageIndex);
      GameCanvas.gameState = 40;
   }

   private void updateTitleMenu() throws Exception
   {
      backgroundFrame = 2;
      boolean loaded;
      // Music is restarted only when channel 0 is not already playing.
      if (!(loaded = SoundManager.isPlaying(0))) playSequence();
      switch (runMenuScript())
      {
         case 20:
            GameCanvas.gameState = 19;
            break;
         case 21:
            GameCanvas.gameState = 40;
            break;
         default:
            break;
      }
   }

   private void updateQuitToMenuConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            loadGameState();
            resetToMenu();
            break;
         default:
            break;
      }
   }

   private void updateRetryConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            loadGameState();
            pauseMenuOpen = false;
            GameCanvas.gameState = 13;
            stageLoadStep = -10;
            pendingState = 10;
            break;
         default:
            break;
      }
   }

   private static void startNewGame(boolean reset)
   {
      pauseMenuOpen = false;
      // Load errors are printed and swallowed; finishGameLoad still runs and switches to state 14.
      try
      {
         runLoadStep(-4);
         runLoadStep(-3);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      resetGame(reset);
      try
      {
         clearCaches();
         // "/6".charAt(1) - '0' is 6, so level 0 opens pack "/6" and level 3 opens "/9".
         GameCanvas.openPack("/" + Integer.toString(currentLevel + ("/6".charAt(1) - '0')));
         int levelValue;
         Camera.freeLayer(4);
         byte data1[], data2[], data3[];
         levelValue = getLevelValue(4);
         data1 = GameCanvas.readPackEntry(6);
         data2 = GameCanvas.readPackEntry(7);
         data3 = GameCanvas.readPackEntry(8);
         Camera.loadLayer(4, data1, data2, data3, layers[levelValue + 100], false, 16, 0, 0);
         Camera.setPosition(4, 0, 0);
         // The layer data is kept in these fields after the pack is closed.
         layerTiles = data2;
         layerFlags = data3;
         runLoadStep(3);
         runLoadStep(4);
         GameCanvas.closePack();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finishGameLoad(reset);
   }

   private static void finishGameLoad(boolean reset)
   {
      restoreCheckpoint();
      Actor.init();
      Actor.reset();
      // A new game takes the default value; a continue restores the player value and counters[1]
      // from savedPlayerStats, then reloads the save.
      if (reset) Actor.player.value = Actor.defaultValue;
      else
      {
         Actor.player.value = savedPlayerStats[0];
         Actor.counters[1] = savedPlayerStats[1];
         try
         {
            loadGameState();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      // counters[2] mirrors the starting value in both cases.
      Actor.counters[2] = Actor.player.value;
      needsRedraw = true;
      GameCanvas.gameState = 14;
      backgroundSprite = null; // Dispose
      playStateMusic();
   }

   static void advanceStage(boolean markPage)
   {
      pauseMenuOpen = false;
      checkpointData = null;
      // Same transition as resetToMenu, enterEndState and a confirmed retry: state 13 with
      // stageLoadStep -10, and pendingState naming where to go next.
      GameCanvas.gameState = 13;
      stageLoadStep = -10;
      if (isOnline)
      {
         pendingState = 13;
         loadSprites();
      }
      else pendingState = 10;
      // Level 18 wraps to 0; offline, level 16 jumps to 19; level 19 pushes state 42 and waits on
      // 16. Only other levels unlock the next page, and only below 28 so levelUnlocked stays in
      // range.
      if (currentLevel == 18)
      {
         currentLevel = 0;
         pendingState = 10;
      }
      else if (!isOnline && currentLevel == 16)
      {
         currentLevel = 19;
         pendingState = 13;
         loadSprites();
      }
      else if (currentLevel == 19)
      {
         loadSprites();
         pendingState = 16;
         stateStack[++stackTop] = 42;
      }
      else
         if (markPage && currentLevel + 1 < 28) levelUnlocked[currentLevel + 1] = 1;
      if (isOnline)
      {
         int levelIdx;
         // find the index of the single set bit
         for (levelIdx = 0; Actor.levelInfo != null; levelIdx++)
            if (Actor.levelInfo.params[19] >> levelIdx == 1) break;
         if (Actor.levelInfo != null)
         {
            chapter = levelIdx - 1;
            currentLevel = chapter * 4 + Actor.levelInfo.params[20];
         }
      }
      // Cleared before saving, so the next advance takes the offline path unless isOnline is set
      // again.
      isOnline = false;
      saveGameState();
   }

   private static void resetToMenu()
   {
      pauseMenuOpen = false;
      GameCanvas.gameState = 13;
      stageLoadStep = -10;
      pendingState = 29;
      loadSprites();
      try
      {
         playSequence();
      }
      catch (Exception e)
      {}
      resetTimer();
   }

   private static void enterEndState()
   {
      pauseMenuOpen = false;
      GameCanvas.gameState = 13;
      stageLoadStep = -10;
      pendingState = 45;
   }

   private void updateGameplay() throws Exception
   {
      try
      {
         if (GameCanvas.interrupted)
            openPauseMenu(32);
         else
         {
            update();
            // update() may change state; drawing this frame only continues while still in state
            // 14.
            if (GameCanvas.gameState != 14) return;
            // A timed-out game ends and returns to the menu before anything is drawn.
            if (isGameMode() && timeExpired())
            {
               GloftCAOF.restart();
               resetToMenu();
               return;
            }
            drawGame();
            if (!hasPendingScript())
            {
               drawHud();
               if (messageIdFor(currentLevel) != 69 && introState <= 2)
               {
                  drawIntroText(GameCanvas.getString(messageIdFor(currentLevel)), 120, 120, 0);
               }
            }
            if (!pauseMenuOpen)
            {
               setSoftKeys(8, hasPendingScript() ? 5 : -1);
               drawSoftKeys();
            }
            paintTransition();
            if (barsOpening) shrinkTransition();
            handleTouch(true);
         }
      }
      catch (Exception e)
      {
         System.out.println("UpdateGameState_GAMEPLAY_UPDATE()");
         e.printStackTrace();
      }
   }

   private static void drawIntroText(String text, int x, int y, int style)
   {
      charBuffer = text.toCharArray();
      switch (introState)
      {
         case 0:
         {
            if (slideInMessage(text, x, y))
            {
               introStartTime = GameCanvas.currentTime;
               introState++;
            }
            break;
         }
         case 1:
         {
            // After slide-in, it waits 20 time units, then moves 20 pixels left per call until
            // past -240, one screen width.
            if (GameCanvas.currentTime - introStartTime > 20) slideOffset -= 20;
            slideInMessage(text, x + slideOffset, y);
            if (slideOffset < -240) introState++;
            break;
         }
         case 2:
            // States above 2 do nothing; updateGameplay only calls this while introState is 2 or
            // less.
            introState++;
            slideInY = slideOffset = 0;
            break;
         default:
            break;
      }
   }

   private static void saveGameState()
   {
      // Save layout, 581 bytes: 0 language index, 3 vibration toggle, 4 progress stage, 5 selected level, 6..33
      // unlocked levels, 34 finish flag, 35 hit count, 36..40 saved player stats, 41..460 the 210 card
      // values as shorts, 461..580 the 30 scores as ints. Bytes 1 and 2 are never written and stay
      // zero. loadGameState reads back with the same offsets, so change both together.
      try
      {
         // header, page flags, header buffer, 210 shorts, 30 ints
         byte[] data = new byte[581];
         // A -1 is written once so the next load still sees a first run; languageIndex itself becomes
         // 0 from here on.
         if (languageIndex == -1)
         {
            data[0] = (byte) languageIndex;
            languageIndex = 0;
         }
         else
            data[0] = (byte) languageIndex;
         data[3] = (byte) vibrationToggle;
         data[4] = (byte) progressStage;
         data[5] = (byte) selectedLevel;
         // Page flag 0 is always stored as 1 whatever levelUnlocked[0] holds; only slots 1..27 are
         // copied, while the load reads all 28 from offset 6.
         data[6] = 1;
         for (int slot = 1; slot < 28; slot++)
            data[6 + slot] = levelUnlocked[slot];
         data[6 + 28] = (byte) finishFlag;
         data[6 + 28 + 1] = (byte) hitCount2;
         for (int idx = 0; idx < 5; idx++)
            data[6 + 28 + 1 + 1 + idx] = savedPlayerStats[idx];
         int off = 6 + 28 + 1 + 1 + 5;
         for (int ci = 0; ci < 210; ci++)
         {
            GameCanvas.writeShort(data, off, cardValues[ci]);
            off += 2;
         }
         // 6+28+1+1+5 = 41, plus 210*2 = 461; thirty 4-byte ints then end exactly at 581.
         int off2 = 6 + 28 + 1 + 1 + 5 + 210 * 2;
         for (int si = 0; si < 30; si++)
         {
            GameCanvas.writeInt(data, off2, bestLevelScores[si]);
            off2 += 4;
         }
         GameCanvas.saveRecord("SCOMSAV", data);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private static void loadGameState() throws Exception
   {
      try
      {
         byte data[];
         // With no record, defaults are built and written back by resetSaveData.
         if ((data = GameCanvas.loadRecord("SCOMSAV")) == null)
         {
            languageIndex = -1;
            resetSaveData();
            firstRun = true;
         }
         else
         {
            languageIndex = data[0];
            // A stored -1 counts as a first run with index 0.
            if (languageIndex == -1)
            {
               languageIndex = 0;
               firstRun = true;
            }
            vibrationToggle = data[3];
            progressStage = data[4];
            selectedLevel = data[5] == 0xFF ? -1 : data[5];
            for (int slot = 0; slot < 28; slot++)
               levelUnlocked[slot] = data[6 + slot];
            finishFlag = data[6 + 28];
            hitCount2 = data[6 + 28 + 1];
            for (int idx = 0; idx < 5; idx++)
               savedPlayerStats[idx] = data[6 + 28 + 1 + 1 + idx];
            int off = 6 + 28 + 1 + 1 + 5;
            for (int cardIdx = 0; cardIdx < 210; cardIdx++)
            {
               cardValues[cardIdx] = GameCanvas.readShort(data, off);
               off += 2;
            }
            int off2 = 6 + 28 + 1 + 1 + 5 + 210 * 2;
            for (int scoreIdx = 0; scoreIdx < 30; scoreIdx++)
            {
               bestLevelScores[scoreIdx] = GameCanvas.readInt(data, off2);
               off2 += 4;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private static void resetSaveData() throws Exception
   {
      int idx;
      progressStage = 0;
      // 0xFF only exists to be written into byte 5 by the save below; afterwards the in-memory
      // value goes back to -1.
      selectedLevel = 0xFF;
      levelUnlocked[0] = 1;
      SoundManager.setVolume(100);
      for (idx = 1; idx < 28; idx++)
         levelUnlocked[idx] = 0;
      finishFlag = 0;
      hitCount2 = 0;
      for (idx = 0; idx < 5; idx++)
         savedPlayerStats[idx] = 0;
      // A fresh save holds 0 and 3 here; finishGameLoad copies these into the player value and
      // counters[1] when continuing.
      savedPlayerStats[1] = 3;
      savedPlayerStats[0] = 0;
      // seven values per entry
      for (idx = 0; idx < cardValues.length;)
      {
         // 210 / 7 = 30 entries, each a 3 followed by six zeros. The loop relies on the length
         // being a multiple of 7, or the inner writes would run past the end.
         cardValues[idx++] = 3;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
      }
      for (idx = 0; idx < bestLevelScores.length; idx++)
         bestLevelScores[idx] = 0;
      try
      {
         saveGameState();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      selectedLevel = -1;
      chapter = 0;
   }

   private static void loadFonts() throws Exception
   {
      systemFontColors = new int[2];
      systemFontColors[0] = 0xFF0000;
      systemFontColors[1] = 0x00FF00;
      mainFont = new Sprite();
      bodyFont = new Sprite();
      GameCanvas.openPack("/3");
      short[] spriteTable = (short[]) GameCanvas.readPackObject(0);
      mainFont.load(GameCanvas.readPackEntry(1), 0);
      bodyFont.load(GameCanvas.readPackEntry(2), 0);
      for (int idx = 0; idx < mainFont.paletteCount; idx++)
         mainFont.buildCache(idx, 0, -1, -1);
      for (int idx = 0; idx < bodyFont.paletteCount; idx++)
         bodyFont.buildCache(idx, 0, -1, -1);
      GameCanvas.closePack();
      // The char map is set after the pack closes, since the table was already read into memory.
      mainFont.setCharMap(spriteTable);
      bodyFont.setCharMap(spriteTable);
      useFont(mainFont);
   }

   private static void useFont(Sprite newFont)
   {
      font = newFont;
   }

   static void drawTextLine(int style, String text, int x, int y, int anchor)
   {
      drawSpacedText(style, text, x, y, anchor, -1, -1);
   }

   private static void drawSpacedText(int color, String text, int x, int y, int anchor, int clipStart, int clipEnd) {
      int length = text.length();
      int textWidth = 0;

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      if (GameCanvas.gameState == 7) {
         int item = 0;

         // A label not found in itemLabels falls back to item 0.
         for (int k = 0; k < itemFlags.length; ++k) {
            if (itemLabels[k].compareTo(text) == 0) {
               item = k;
               break;
            }
         }

         // Labels wider than 195 pixels scroll, and itemFlags[item][1] is their offset, lowered by
         // one per call. A 235-pixel label is shifted by 20 + offset + 10, and its offset returns
         // to 0 once it passes -50.
         if (textWidth > 195) {
            x += (textWidth - 240 + 45) / 2 + itemFlags[item][1] + 10;
         }

         // Labels that fit meet this test on every call, so their offset stays 0.
         if (195 - itemFlags[item][1] > textWidth + 10) {
            itemFlags[item][1] = 0;
         } else {
            itemFlags[item][1]--;
         }
      }

      if (useSystemFont) {
         GameCanvas.setColor(systemFontColors[color]);
         GameCanvas.drawText(text, x, y, anchor);
      } else {
         Sprite.setCharRange(clipStart, clipEnd);
         font.setPalette(color);
         font.drawString(GameCanvas.graphics, text, x, y, anchor);
      }

   }

   private static int[] drawWaveText(int color, String text, int x, int y, int anchor, boolean useX) throws Exception {
      int length = text.length();
      int textWidth = 0;
      // vertical offset of each character along the wave
      int[] offsets = new int[]{y, y - 1, y - 1, y - 2, y - 2, y - 1, y - 1, y, y, y + 1, y + 1, y + 2, y + 2, y + 1, y + 1, y};
      font.setPalette(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int[] bounds = new int[2];
      int charX;
      if (!useX) {
         // Without useX the text is centred on the 240-pixel width and x is unused. The returned
         // pair holds the first x and the x just past the text.
         charX = (240 - textWidth) / 2;
      } else {
         charX = x;
      }

      bounds[0] = charX;
      // The phase is shared by all the wave and sine drawers and advances one step per call.
      // Taking it modulo the current table keeps the index in range even after a longer table was
      // used.
      wavePhase = ++wavePhase % offsets.length;

      for (int k = 0; k < length; ++k) {
         // Neighbouring characters sit one step apart on the wave, so the shape travels one step
         // per call.
         int charY = offsets[(wavePhase + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

      bounds[1] = charX;
      return bounds;
   }

   private static int[] drawCenteredWaveText(int color, String text, int x, int y, int anchor) throws Exception {
      int length = text.length();
      int textWidth = 0;
      int[] offsets = new int[]{y, y - 1, y - 1, y - 2, y - 2, y - 1, y - 1, y, y, y + 1, y + 1, y + 2, y + 2, y + 1, y + 1, y};
      font.setPalette(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int[] bounds = new int[2];
      int charX = (240 - textWidth) / 2;
      bounds[0] = charX;
      wavePhase = ++wavePhase % offsets.length;

      for (int k = 0; k < length; ++k) {
         int charY = offsets[(wavePhase + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

      bounds[1] = charX;
      return bounds;
   }

   private static void drawSineText(int color, String text, int x, int y, int amplitude, int anchor) throws Exception {
      int length = text.length();
      int textWidth = 0;
      // one full sine period: upper half first, then lower half
      int[] offsets = new int[amplitude * 4];

      for (int k = 0; k < amplitude * 4; ++k) {
         if (k < amplitude * 2) {
            offsets[k] = y - (amplitude - GameCanvas.sine(k - amplitude)) - 1;
         } else {
            offsets[k] = y + (amplitude - GameCanvas.sine(k - 3 * amplitude)) + 1;
         }
      }

      font.setPalette(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int charX = (240 - textWidth) / 2;
      wavePhase = ++wavePhase % offsets.length;

      for (int k = 0; k < length; ++k) {
         int charY = offsets[(wavePhase + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

   }

   private static int wrapAndDrawText(String text, Sprite sprite, int x, int y, int direction, int maxWidth, int speed, int anchor) {
      int lastSettled = 0;
      int length = text.length();
      int lineStart = 0;
      int lineY = 0;
      // Layout runs only while needsInit is set, and later calls only animate. The caller must set
      // needsInit again before passing different text.
      if (needsInit) {
         needsInit = false;
         slideDone = false;
         slideDistance = 0;
         slideRowWidth = 0;
         charOffsets = new int[length];
         slideLineCount = 1;
         charBuffer = text.toCharArray();

         // A '^' already in the input becomes a plain space, which remains a break candidate. Only
         // the breaks found by width below end lines.
         for (int k = 0; k < length; ++k) {
            if (charBuffer[k] == '^') {
               charBuffer[k] = ' ';
            }
         }

         // '^' marks a line break, '-' breaks only where recorded below
         int width = 0;
         int breakAt = 0;
         int[] hyphenBreaks = new int[3];
         int hyphenCount = 0;

         for (int k = 0; k < length; ++k) {
            // On overflow the last space seen becomes a '^' break. A hyphen stays visible and is
            // recorded instead, at most three of them. Rewinding k to breakAt makes the loop
            // measure the next line from just after the break.
            if ((width += sprite.charWidth(charBuffer[k])) > maxWidth) {
               if (charBuffer[breakAt] == ' ') {
                  charBuffer[breakAt] = '^';
               } else if (charBuffer[breakAt] == '-' && hyphenCount < 3) {
                  hyphenBreaks[hyphenCount] = breakAt;
                  ++hyphenCount;
               }

               width = 0;
               ++slideLineCount;
               if (k != length - 1) {
                  k = breakAt;
               }
            } else if (charBuffer[k] == ' ' || charBuffer[k] == '-') {
               breakAt = k;
            }
         }

         int lineWidth = 0;
         lineStarts = new int[slideLineCount];
         lineEnds = new int[slideLineCount];
         lineWidths = new int[slideLineCount];
         lineDone = new boolean[slideLineCount];
         lineStarts[0] = 0;
         int line = 0;

         for (int k = 0; k < length; ++k) {
            int charWidth = sprite.charWidth(charBuffer[k]);
            lineWidth += charWidth;
            if (charBuffer[k] == '^' || charBuffer[k] == '-') {
               boolean isBreak = false;
               if (charBuffer[k] == '-') {
                  for (int m = 2; m >= 0; --m) {
                     if (hyphenBreaks[m] == k) {
                        isBreak = true;
                     }
                  }
               } else {
                  isBreak = true;
               }

               if (isBreak) {
                  lineStarts[line + 1] = k + 1;
                  // The break character itself is left out of the line's end index and of its
                  // width.
                  lineEnds[line] = k - 1;
                  lineDone[line] = false;
                  lineWidths[line] = lineWidth - charWidth;
                  ++line;
                  lineWidth = 0;
               }
            }

            if (k == length - 1) {
               lineWidths[line] = lineWidth;
               lineEnds[line] = k;
            }
         }

         // start positions off screen, on the side the text slides in from
         if (direction == 1) {
            int row = 0;

            for (int k = 0; k < length; ++k) {
               int charWidth = sprite.charWidth(charBuffer[k]);
               slideRowWidth += charWidth;
               if (charBuffer[k] == '^') {
                  ++row;
                  slideRowWidth = 0;
                  charOffsets[k] = 240;
               } else if (k > 0) {
                  // Each character is pushed further right by its index in the row times its width
                  // plus 2, so later characters arrive later.
                  charOffsets[k] = charOffsets[k - 1] + (k - lineStarts[row]) * charWidth + 2;
               } else {
                  charOffsets[k] = slideRowWidth + 240;
               }
            }
         } else if (direction == -1) {
            int row = slideLineCount - 1;
            int rowEnd = 0;

            for (int k = length - 1; k >= 0; --k) {
               int charWidth = sprite.charWidth(charBuffer[k]);
               slideRowWidth += charWidth;
               if (charBuffer[k] == '^') {
                  rowEnd = lineStarts[row] - 1;
                  --row;
                  slideRowWidth = 0;
                  charOffsets[k] = 0;
               } else if (k < length - 1) {
                  // This mirrors direction 1 to the left of 0, counting back from the row's end.
                  charOffsets[k] = charOffsets[k + 1] - ((rowEnd - k) * charWidth + 2);
               } else {
                  charOffsets[k] = 0 - slideRowWidth;
                  rowEnd = k;
               }
            }
         }
      }

      if (useSystemFont) {
         GameCanvas.setColor(systemFontColors[0]);
         GameCanvas.drawText(text, x, y, anchor);
      } else if (direction == 1) {
         for (int k = 0; k < length; ++k) {
            for (int row = 0; row < slideLineCount; ++row) {
               // lineStarts ascend, so the last row starting at or before k wins.
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  slideRowWidth = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            // Each line is centred on the 240-pixel width, so a 100-pixel line starts at 70.
            int target = measureChars(charBuffer, lineStart, k) + (240 - slideRowWidth) / 2;
            // slideDistance is the distance moved so far and grows by speed each call until
            // slideDone. A character stops at its target rather than passing it.
            slideCharX = charOffsets[k] - slideDistance;
            if (slideCharX <= target) {
               slideCharX = target;
               lastSettled = k;
               boolean allDone = true;

               for (int row = 0; row < slideLineCount; ++row) {
                  // Coming from the right, a row's last character settles last, so that character
                  // marks the row done.
                  if (k == lineEnds[row]) {
                     lineDone[row] = true;
                  }

                  allDone &= lineDone[row];
               }

               if (allDone) {
                  slideDone = true;
               }
            }

            Sprite.setCharRange(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, null, charBuffer, slideCharX, lineY, anchor, true);
            Sprite.setCharRange(-1, -1);
         }
      } else if (direction == -1) {
         for (int k = length - 1; k >= 0; --k) {
            for (int row = 0; row < slideLineCount; ++row) {
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  slideRowWidth = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            int target = measureChars(charBuffer, lineStart, k) + (240 - slideRowWidth) / 2;
            slideCharX = charOffsets[k] + slideDistance;
            if (slideCharX >= target) {
               slideCharX = target;
               lastSettled = k;
               boolean allDone = true;

               for (int row = 0; row < slideLineCount; ++row) {
                  // Coming from the left, a row's first character settles last, so that character
                  // marks the row done.
                  if (k == lineStarts[row]) {
                     lineDone[row] = true;
                  }

                  allDone &= lineDone[row];
               }

               if (allDone) {
                  slideDone = true;
               }
            }

            Sprite.setCharRange(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, null, charBuffer, slideCharX, lineY, anchor, true);
            Sprite.setCharRange(-1, -1);
         }
      } else if (direction == 0) {
         for (int k = length - 1; k >= 0; --k) {
            for (int row = 0; row < slideLineCount; ++row) {
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  slideRowWidth = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            int target = measureChars(charBuffer, lineStart, k) + (240 - slideRowWidth) / 2;
            Sprite.setCharRange(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, null, charBuffer, target, lineY, anchor, true);
            Sprite.setCharRange(-1, -1);
         }
      }

      if (!slideDone) {
         slideDistance += speed;
      }

      return lastSettled;
   }

   public static void drawScrollingMessage(int color, String text, int x, int y, int fadeDistance, int speed, int endDistance, int anchor) {
      int fadeY = y - fadeDistance;
      int end = endDistance;
      // speed becomes the rise per call at the reset below. Forcing it to at least 1 keeps that
      // step from being zero or negative.
      if (speed <= 0) {
         speed = 1;
      }

      useFont(mainFont);
      if (resetFadePalette) {
         copyFrame(font, color, 4, 255, false);
         resetFadePalette = false;
      }

      font.setPalette(4);
      font.applyAlpha(4, alphaLevel);
      if (!riseHidden) {
         if (!pauseMenuOpen) {
            riseOffset -= riseSpeed;
         }

         drawTextLine(2, text, x, y + riseOffset, anchor);
      }

      // This is the same test as riseOffset <= -fadeDistance. From there, alpha falls by 15 per
      // call, reaching 0 after 17 calls from 255, and the rise slows to 1.
      if (riseOffset + y <= fadeY) {
         alphaLevel -= 15;
         riseSpeed = 1;
      }

      // Once the text has risen endDistance it is hidden through riseHidden, and every counter
      // returns to its start value; nothing here clears riseHidden.
      if (riseOffset + y <= y - end) {
         resetFadePalette = true;
         riseHidden = true;
         riseOffset = 0;
         alphaLevel = 255;
         riseSpeed = speed;
      }

   }

   public static boolean slideInMessage(String text, int x, int targetY) {
      // slideInY grows by 20 per call and stops at targetY. Going from 0 to 90 it passes 20, 40,
      // 60 and 80, and returns true on the fifth call. Nothing here lowers slideInY, so each new
      // slide needs it reset first.
      slideInY += 20;
      if (slideInY >= targetY) {
         slideInY = targetY;
      }

      drawWrappedText(GameCanvas.graphics, text, x, slideInY, 1, 2, 220, 0, 10, 5);
      if (slideInY == targetY) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sums the widths from index from up to, but not including, to; the result is 0 when from >=
    * to.
    */
   private static int measureChars(char[] chars, int from, int to) {
      int width = 0;

      for (int k = from; k < to; ++k) {
         width += font.charWidth(chars[k]);
      }

      return width;
   }

   /**
    * A filled slot is kept as it is, whatever resource or flags are passed. With prepare false
    * nothing runs after load, and case 6 later sets regions and finishes such sheets.
    */
   private static void ensureSpriteSheet(int slot, int resource, boolean prepare, boolean keepOpen) {
      if (layers[slot] == null) {
         layers[slot] = new Sprite();
         layers[slot].load(GameCanvas.readPackEntry(resource), 0);
         if (prepare) {
            layers[slot].buildCache(0, 0, -1, -1);
            if (!keepOpen) {
               layers[slot].freeData();
            }
         }

      }
   }

   static int getLevelValue(int slot) {
      int level = currentLevel;
      // Each level has five signed bytes, so level 3, slot 2 reads index 17. A stored 0xFF comes
      // back as -1, which case 2 treats as no layer.
      return levelData[level * 5 + slot];
   }

   private static int runLoadStep(int state) throws Exception {
      switch (state) {
      case -11:
         for (int k = 0; k < 12; ++k) {
            SoundManager.unloadSound(k);
         }

         SoundManager.closeAll();
         break;
      case -6:
         actorList = null;
         break;
      case -5:
         for (int k = 0; k < layers.length; ++k) {
            layers[k] = null;
         }
         break;
      case -4:
         shapePoints = null;
         shapeAngles = null;
         intArray = null;
         shapeCount = 0;
         break;
      case -3:
         Actor.clearAll();
         objectsById.clear();
         entities = null;
         break;
      case -2:
         for (int k = 0; k < 5; ++k) {
            Camera.freeLayer(k);
         }

         layerTiles = null;
         layerFlags = null;
         break;
      case -1:
         resetGame(false);
         checkpointData = null;
         slideDistance = 0;
         needsInit = true;
         fxDone = false;
         slideDone = false;
         animOffset = 0;
         break;
      case 0:
         slideDistance = 0;
         needsInit = true;
         fxDone = false;
         slideDone = false;
         animOffset = 0;
         if (currentLevel > 16) {
            introState = 2;
         } else {
            introState = 0;
         }

         state = 1;
         SoundManager.stopChannel(0);
         // falls through
      case 1:
         clearCaches();
         GameCanvas.loadLanguage(languagePath, 1);
         break;
      case 2: {
         GameCanvas.openPack("/39");

         for (int k = 0; k < 5; ++k) {
            int value;
            // Slot 1 and any slot holding -1 get no sheet, and the second loop below skips the
            // same slots.
            if ((value = getLevelValue(k)) != -1 && k != 1) {
               // For example, value 7 gives sheet 6, and value 20 gives 16 + 1 = 17; slots 2 to 4
               // then take one less. Level sheets live at slot value + 100, above the 0 to 56
               // range that layerMask selects.
               int sheet = value - value / 5;
               if (value == 20) {
                  ++sheet;
               }

               ensureSpriteSheet(value + 100, k > 1 ? sheet - 1 : sheet, true, false);
            }
         }

         GameCanvas.closePack();
         Camera.init(240, 320, 16, 16);
         byte[] layerData1 = null;
         byte[] layerData2 = null;

         for (int k = 0; k < 5; ++k) {
            if (k == 0) {
               // The digits of "/40" parse to 40. Levels above 16 use 41 and the others use 40 +
               // currentLevel / 4, so level 9 uses 42.
               int resource = ("/40".charAt(1) - 48) * 10 + ("/40".charAt(2) - 48);
               if (currentLevel > 16) {
                  ++resource;
               } else if (currentLevel > 16) {
                  resource += currentLevel - 16 - 1;
               } else {
                  resource += currentLevel / 4;
               }

               GameCanvas.openPack("/" + Integer.toString(resource));
            } else if (k == 2) {
               GameCanvas.closePack();
               // Level 5 gives 6 + 5 = 11. Above 16 the base is 4 and 18 is taken off, so level 20
               // gives 6.
               int resource = "/6".charAt(1) - 48 + currentLevel;
               if (currentLevel > 16) {
                  resource = "/4".charAt(1) - 48 + currentLevel - 18;
               }

               GameCanvas.openPack("/" + Integer.toString(resource));
            }

            int value;
            if ((value = getLevelValue(k)) != -1 && k != 1) {
               int wrap = 0;
               boolean primary = false;
               if (k == 0) {
                  primary = true;
               }

               if (value == 20) {
                  wrap = 1;
               }

               int index;
               if (k > 1) {
                  // Each layer reads three consecutive entries: a header, then two data blocks. k
                  // 0 and k 2 both start at 0, each right after its own openPack call above; k
                  // 3 and 4 start at 3 and 6.
                  index = (k - 2) * 3;
               } else {
                  index = k * 3;
               }

               byte[] header = GameCanvas.readPackEntry(index++);
               layerData1 = GameCanvas.readPackEntry(index++);
               layerData2 = GameCanvas.readPackEntry(index);
               Camera.loadLayer(k, header, layerData1, layerData2, layers[value + 100], primary, 16, wrap, wrap);
               Camera.setPosition(k, 0, 0);
               // This holds only for k == 2. The background offset comes from the first two shorts
               // of that layer's header.
               if (201 + k == 203) {
                  mapWidthTiles = GameCanvas.readShort(header, 0);
                  mapHeightTiles = GameCanvas.readShort(header, 2);
               }
            }
         }

         // Only the last layer loaded in the loop above is kept here.
         layerTiles = layerData1;
         layerFlags = layerData2;
         break;
      }
      case 3:
         loadObjects(9);
         updateObjectBounds();
         clampBounds();
         Actor.resetAll();
         nextObjectId = 8192;

         // These are five entries of kinds 201 to 205 with ids 8192 to 8196. Each is stored in
         // objectsById by id and added to entities, which must have room for all five.
         for (int k = 0; k < 5; ++k) {
            short[] entry;
            (entry = new short[7])[1] = (short)(nextObjectId++);
            entry[0] = (short)(201 + k);
            entry[4] = 16;
            objectsById.put(new Integer(entry[1]), entry);
            entities[entityCount++] = entry;
         }

         loadScripts(GameCanvas.readPackEntry(10));
         GameCanvas.closePack();
         break;
      case 4: {
         GameCanvas.openPack("/28");
         byte[] data = GameCanvas.readPackEntry(currentLevel);
         int offset = 0;
         short count;
         shapeCount = count = GameCanvas.readShort(data, 0);
         offset += 2;
         short stride = GameCanvas.readShort(data, 2);
         offset += 2;
         // All three tables keep 500 free slots beyond the loaded count.
         shapePoints = new int[count + 500][];
         intArray = new int[count + 500];
         shapeAngles = new int[count + 500][];
         // Ids are handed out in blocks: the layer entries from 8192, the shapes from 16384, and
         // nextObjectId moves on to 24576 afterwards. Up to 8192 shapes keep their ids apart, and every
         // id must stay below 32768 to survive the cast to short.
         nextObjectId = 16384;

         for (int n = 0; n < count; ++n) {
            // Each record begins with stride shorts. The offset must pass all of them to reach the
            // point count, and intArray[n] holds the last one read.
            for (int m = 0; m < stride; ++m) {
               intArray[n] = GameCanvas.readShort(data, offset);
               offset += 2;
            }

            short pointCount = GameCanvas.readShort(data, offset);
            offset += 2;
            // There is one angle per segment between consecutive points, hence pointCount - 1.
            // pointCount must be at least 1, or this size is negative.
            shapeAngles[n] = new int[pointCount - 1];
            int coordCount = pointCount << 1;
            shapePoints[n] = new int[coordCount];
            short originX = 0;
            short originY = 0;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // points are stored relative to the first one, in 8.8 fixed point
            for (int m = 0; m < coordCount; m += 2) {
               short pointX = GameCanvas.readShort(data, offset);
               offset += 2;
               short pointY = GameCanvas.readShort(data, offset);
               offset += 2;
               if (m == 0) {
                  originX = pointX;
                  originY = pointY;
               }

               minX = Math.min(pointX, minX);
               maxX = Math.max(pointX, maxX);
               // The subtraction binds before the shift, so a point at x 105 with origin 100
               // stores 5 << 8 = 1280.
               shapePoints[n][m] = pointX - originX << 8;
               minY = Math.min(pointY, minY);
               maxY = Math.max(pointY, maxY);
               shapePoints[n][m + 1] = pointY - originY << 8;
               int segment;
               // Java binds "-" and "+" tighter than ">>", so this is (2m - 2) >> 2. For m of 0 it
               // gives -1 and is skipped; m of 2, 4 and 6 give 0, 1 and 2. Each point after the
               // first therefore stores the angle of the segment from the point before it.
               if ((segment = m - 2 + m >> 2) >= 0) {
                  int segmentAngle = GameCanvas.angleOf(shapePoints[n][m] - shapePoints[n][m - 2], shapePoints[n][m + 1] - shapePoints[n][m - 1]);
                  shapeAngles[n][segment] = segmentAngle;
               }
            }

            short[] entry;
            (entry = new short[12])[0] = 2;
            entry[1] = (short)(nextObjectId++);
            entry[2] = (short)originX;
            entry[3] = (short)originY;
            entry[4] = 16;
            entry[5] = 2;
            entry[7] = (short)n;
            // Bounds get a one-pixel margin on each side. With x running from 100 to 110 and
            // origin 100, the left edge is -1 and the width is 12.
            entry[8] = (short)(minX - originX - 1);
            entry[9] = (short)(minY - originY - 1);
            entry[10] = (short)(maxX - minX + 2);
            entry[11] = (short)(maxY - minY + 2);
            entry[10] = (short)Math.max(entry[10], 1);
            entry[11] = (short)Math.max(entry[11], 1);
            objectsById.put(new Integer(entry[1]), entry);
            entities[entityCount++] = entry;
         }

         nextObjectId = 24576;
         GameCanvas.closePack();
         break;
      }
      case 5:
         GameCanvas.openPack("/31");

         for (int k = 0; k < 57; ++k) {
            // The 1L keeps the shift 64-bit. With an int 1, bits 32 to 56 would wrap onto lower
            // bits.
            if ((layerMask & 1L << k) != 0L && layers[k] == null) {
               ensureSpriteSheet(k, k, false, true);
            }
         }

         GameCanvas.closePack();
         // Each of these sheets takes extra pixel data from its own group, and only when that
         // sheet was loaded above.
         if (layers[5] != null) {
            GameCanvas.openPack("/24");

            for (int k = 0; k < 6; ++k) {
               layers[5].setPixels(k, GameCanvas.readPackEntry(k));
            }

            GameCanvas.closePack();
         }

         if (layers[22] != null) {
            GameCanvas.openPack("/25");

            for (int k = 0; k < 1; ++k) {
               layers[22].setPixels(k, GameCanvas.readPackEntry(k));
            }

            GameCanvas.closePack();
         }

         if (layers[55] != null) {
            GameCanvas.openPack("/27");

            for (int k = 0; k < 1; ++k) {
               layers[55].setPixels(k, GameCanvas.readPackEntry(k));
            }

            GameCanvas.closePack();
         }

         if (layers[1] != null) {
            GameCanvas.openPack("/26");

            for (int k = 0; k < 1; ++k) {
               layers[1].setPixels(k, GameCanvas.readPackEntry(k));
            }

            GameCanvas.closePack();
         }

         if (layers[45] != null) {
            copyFrame(layers[45], 0, 7, 255, false);
         }
         break;
      case 6:
         initSprites();

         // This relies on case 5 having run first, since that case loads every sheet whose bit is
         // set, so layers[k] is not null here.
         for (int k = 0; k < 57; ++k) {
            if ((layerMask & 1L << k) != 0L) {
               // Sheet 1 gets only region 0 and is left without finish(). Every other unlocked
               // sheet gets one region per frame and is finished.
               if (k == 1) {
                  layers[k].buildCache(0, 0, -1, -1);
               } else {
                  for (int frame = 0; frame < layers[k].paletteCount; ++frame) {
                     layers[k].buildCache(frame, 0, -1, -1);
                  }

                  layers[k].freeData();
               }
            }
         }

         actorList = new Actor2[3];
         GameCanvas.openPack("/2");

         for (int k = 0; k < 3; ++k) {
            actorList[k] = new Actor2();
            actorList[k].load(GameCanvas.readPackEntry(k), 0);
         }

         actorList[0].state = 1;
         actorList[0].setColor(1, 5904216);
         actorList[0].setColor(2, 525720);
         actorList[1].setColor(0, 16728128);
         actorList[1].setColor(1, 3966191);

         for (int k = 0; k < layers.length; ++k) {
            if (layers[k] != null) {
               layers[k].setLoadMode(1);
            }
         }
         break;
      case 11:
         for (int k = 0; k < 12; ++k) {
            SoundManager.loadSound("/29", k);
         }
         break;
      default:
         break;
      }

      // Every call returns the next state. A caller therefore steps through loading from 0 upward,
      // and through teardown from -11 toward 0; states with no case only advance. Case 0 returns
      // 2, because it sets state to 1 and falls into case 1. System.gc runs after each step, so
      // memory released by a teardown case can be reclaimed before the next step.
      ++state;
      System.gc();
      return state;
   }

   // Copies a frame; when addRef is set, builds a faded copy with the given alpha instead.
   private static void copyFrame(Sprite sheet, int src, int dst, int alpha, boolean addRef) {
      int[] a = sheet.framePixels[src];
      int[] b = new int[a.length];
      System.arraycopy(a, 0, b, 0, b.length);
      sheet.framePixels[dst] = b;
      if (addRef) {
         // The copy made above is replaced by a fresh, all-zero array.
         sheet.framePixels[dst] = new int[sheet.framePixels[src].length];

         for(int i = 0; i < sheet.framePixels[src].length; ++i) {
            // Pixels with zero alpha or RGB 0xFF00FF stay 0 in the new frame, i.e. transparent.
            if ((sheet.framePixels[src][i] & -16777216) != 0 && (sheet.framePixels[src][i] & 16777215) != 16711935) {
               sheet.framePixels[dst][i] = (alpha & 255) << 24 | sheet.framePixels[src][i] & 16777215;
            }
         }
      } else {
         sheet.applyAlpha(dst, alpha);
      }

      ++sheet.version;
   }

   private static void loadObjects(int entry) {
      byte[] data = GameCanvas.readPackEntry(entry);
      int length = data.length;
      short offset = 0;

      while(offset < length) {
         // Each record is one length byte followed by that many shorts. obj[1] is the lookup key,
         // so a repeated key replaces the earlier table entry, but ent keeps both. ent must have
         // room for every record.
         int objLen = data[offset++] & 255;
         short[] obj = new short[objLen];

         for(int j = 0; j < objLen; ++j) {
            obj[j] = GameCanvas.readShort(data, offset);
            offset += 2;
         }

         objectsById.put(new Integer(obj[1]), obj);
         entities[entityCount++] = obj;
         int status = Actor.getKind(obj);
         layerMask |= Actor.sheetMask(status);
      }

   }

   private static void clampBounds() {
      for(int i = 0; i < entityCount; ++i) {
         short[] o = entities[i];
         // Type 3 entries of size 180 are widened to 240 by moving x left 30, and of size 240
         // raised to 320 by moving y up 40. The result is then kept inside the map. For example, x
         // 10 becomes -20 and then 0; with mapWidthTiles 30 the upper limit is 30 * 16 - 240 = 240.
         if (o[0] == 3) {
            if (o[6] == 180) {
               o[2] = (short)(o[2] - 30);
               o[2] = (short)Math.max(0, o[2]);
               o[2] = (short)Math.min(mapWidthTiles * 16 - 240, o[2]);
               o[6] = 240;
            }

            if (o[7] == 240) {
               o[3] = (short)(o[3] - 40);
               o[3] = (short)Math.max(0, o[3]);
               o[3] = (short)Math.min(mapHeightTiles * 16 - 320, o[3]);
               o[7] = 320;
            }
         }
      }

   }

   // Computes each object's bounding box from the chain of nodes it references.
   private static void updateObjectBounds() {
      for(int j = 0; j < entityCount; ++j) {
         short[] o = entities[j];
         short first = -1;
         short last = -1;
         if (o[0] == 53) {
            first = o[7];
            last = o[8];
         } else if (o[0] == 18) {
            first = o[9];
         } else if (o[0] == 35) {
            first = o[13];
         } else if (o[0] == 59) {
            first = o[7];
         } else if (o[0] == 64) {
            first = o[8];
         }

         if (first > 0) {
            short node = first;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // Follows each node's a[6] link. It stops at the explicit last node (type 53 only), on
            // returning to the first node, or on a link that is not positive. A first index of 0
            // or less means no chain.
            while(node > 0) {
               short[] a = Actor.findRecord(node);
               minX = Math.min(minX, a[2]);
               minY = Math.min(minY, a[3]);
               maxX = Math.max(maxX, a[2]);
               maxY = Math.max(maxY, a[3]);
               if (node == last || (node = a[6]) == first) {
                  break;
               }
            }

            o[2] = (short)minX;
            o[3] = (short)minY;
            // Each object type keeps its width and height at different indices. These must match
            // the type checks above.
            if (o[0] == 53) {
               o[9] = (short)(maxX - minX);
               o[10] = (short)(maxY - minY);
            } else if (o[0] == 18) {
               o[12] = (short)(maxX - minX);
               o[13] = (short)(maxY - minY);
            } else if (o[0] == 35) {
               o[15] = (short)(maxX - minX);
               o[16] = (short)(maxY - minY);
            } else if (o[0] == 59) {
               o[8] = (short)(maxX - minX);
               o[9] = (short)(maxY - minY);
            } else if (o[0] == 64) {
               o[12] = (short)(maxX - minX);
               o[13] = (short)(maxY - minY);
            }
         }
      }

   }

   private static void initSprites() {
      Sprite sheet = layers[1];
      int firstDst = 6;
      int src = 0;

      int i;
      int dst;
      // Builds three faded copies of layers[1]: frames 6-8 from frame 0 and 9-11 from frame 4, at
      // alpha 170, 136 and 102.
      for(i = 0; i < 2; ++i) {
         if (i == 1) {
            firstDst = 9;
            src = 4;
         }

         for(dst = firstDst; dst < firstDst + 3; ++dst) {
            int alphaValue = 170;
            if (dst == firstDst + 1) {
               alphaValue = 136;
            } else if (dst == firstDst + 2) {
               alphaValue = 102;
            }

            copyFrame(sheet, src, dst, alphaValue, true);
         }
      }

      if (layers[46] != null) {
         sheet = layers[46];

         for(i = 0; i < 1; ++i) {
            // Frames 2-6 of layers[46] are copies of frame 0, fading by 34 per step from 170 down
            // to 34.
            for(dst = 2; dst < 7; ++dst) {
               int alphaValue = 170;
               if (dst == 3) {
                  alphaValue = 136;
               } else if (dst == 4) {
                  alphaValue = 102;
               } else if (dst == 5) {
                  alphaValue = 68;
               } else if (dst == 6) {
                  alphaValue = 34;
               }

               copyFrame(sheet, 0, dst, alphaValue, true);
            }
         }
      }

      if (layers[30] != null) {
         layers[30].applyAlpha(0, 32);
         layers[30].translucent = true;
         layers[30].buildCache(0, 0, -1, -1);
         layers[30].buildCache(1, 0, -1, -1);
         layers[30].freeData();
      }

      if (layers[29] != null) {
         mapGrid = new int[layers[29].frameCount][];
         mapRow = new int[layers[29].frameCount << 1];

         // mapRow holds width and height pairs, so frame 3 uses mapRow[6] and mapRow[7]. mapGrid
         // keeps a pixel copy of each frame.
         for(int w = 0; w < layers[29].frameCount; ++w) {
            int width = layers[29].getFrameWidth(w);
            int height = layers[29].getFrameHeight(w);
            mapRow[w << 1] = width;
            mapRow[(w << 1) + 1] = height;
            mapGrid[w] = new int[width * height];
            int[] frameData = layers[29].getFrameData(w);
            System.arraycopy(frameData, 0, mapGrid[w], 0, mapGrid[w].length);
         }
      }

      if (layers[43] != null) {
         layers[43].applyAlpha(0, 136);
      }

   }

   protected final void pointerPressed(int x, int y) {
      pressX = x;
      pressY = y;
      // In states 13 and 14 the tap position is taken on press; elsewhere it is taken on release.
      // -1000 means no touch.
      if (GameCanvas.gameState != 14 && GameCanvas.gameState != 13) {
         tapX = -1000;
         tapY = -1000;
         touchStartX = -1000;
         touchX = -1000;
         touchY = -1000;
      } else {
         tapX = x;
         tapY = y;
         touchStartX = x;
         touchX = x;
         touchY = y;
      }

      if (vibrationToggle == 0) {
         vibrateFor(vibrationTime);
      }

      PointerHandler.onPress(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      touchX = x;
      touchY = y;
      PointerHandler.onDrag(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      pressX = -1000;
      pressY = -1000;
      if (GameCanvas.gameState != 14 && GameCanvas.gameState != 13) {
         tapX = x;
         tapY = y;
         touchStartX = x;
         touchX = x;
         touchY = y;
      } else {
         tapX = -1000;
         tapY = -1000;
         touchStartX = -1000;
         touchX = -1000;
         touchY = -1000;
      }

      GameCanvas.handlePointerUp();
      PointerHandler.onRelease(x, y);
   }

   public static boolean isPressedIn(int x, int y, int w, int h) {
      return isTouchInRect(x, y, x + w, y + h);
   }

   private static boolean isTouchInRect(int x1, int y1, int x2, int y2) {
      // Edges are excluded here, while the press and drag checks include them.
      return tapX > x1 && tapY > y1 && tapX < x2 && tapY < y2;
   }

   public static boolean isTouchInWorldRect(int x1, int y1, int x2, int y2) {
      return isTouchInRect(GameCanvas.fromFixed(x1 - Actor.viewX), GameCanvas.fromFixed(y1 - Actor.viewY), GameCanvas.fromFixed(x2 - Actor.viewX), GameCanvas.fromFixed(y2 - Actor.viewY));
   }

   private static boolean isPressInRect(int x, int y, int w, int h) {
      return x <= pressX && pressX <= x + w && y <= pressY && pressY <= y + h;
   }

   private static boolean isDragInRect(int x, int y, int w, int h) {
      return x <= touchX && touchX <= x + w && y <= touchY && touchY <= y + h;
   }

   private static void checkSoftKeyTouch() {
      if (GameCanvas.gameState != 14 || hasPendingScript()) {
         // Soft key zones sit in the bottom strip from y 297. During play without a pending script
         // they shrink to the 30-pixel corners. Choosing one soft key clears the other.
         if (leftSoftKey > -1 && isPressedIn(0, 297, 60, 23)) {
            rightSoftKeyPending = 0;
            leftSoftKeyPending = 1;
         }

         if (rightSoftKey > -1 && isPressedIn(180, 297, 60, 23)) {
            leftSoftKeyPending = 0;
            rightSoftKeyPending = 1;
         }

      } else {
         if (leftSoftKey > -1 && isPressedIn(0, 297, 30, 23)) {
            rightSoftKeyPending = 0;
            leftSoftKeyPending = 1;
         }

         if (rightSoftKey > -1 && isPressedIn(210, 297, 30, 23)) {
            leftSoftKeyPending = 0;
            rightSoftKeyPending = 1;
         }

      }
   }

   private static void resetTouch() {
      tapX = -1000;
      tapY = -1000;
      touchX = -1000;
      touchY = -1000;
   }

   public static boolean hasTouch() {
      return tapX != -1000 || tapY != -1000;
   }

   private void handleTouch(boolean repeat) {
      if (repeat) {
         if (GameCanvas.gameState != 14) {
            return;
         }

         if (hasPendingScript() || Actor.player.action == 49) {
            if (isTouchInRect(0, 0, 240, 297)) {
               this.keyPressed(-5);
            }

            return;
         }

         boolean alt = Actor.player.hasFlag(2048);
         // Touch is mapped to keys around the player's bounds: inside is select, sides are left
         // and right, above and below are up and down. The corners go to 1/3 normally or 7/9 with
         // flag 2048. Branch order decides overlapping areas.
         int[] d = Actor.player.getBounds(alt ? touchBoxAlt : touchBox);
         if (isDragging || isTouchInWorldRect(d[0], d[1], d[2], d[3])) {
            this.keyPressed(-5);
            isDragging = false;
         } else if (!alt && isTouchInWorldRect(d[2], d[1], GameCanvas.toFixed(240) + Actor.viewX, GameCanvas.toFixed(297) + Actor.viewY) || alt && isTouchInWorldRect(d[2], Actor.viewY, GameCanvas.toFixed(240) + Actor.viewX, d[3])) {
            this.keyPressed(-4);
         } else if (!alt && isTouchInWorldRect(Actor.viewX, d[1], d[0], GameCanvas.toFixed(297) + Actor.viewY) || alt && isTouchInWorldRect(Actor.viewX, Actor.viewY, d[0], d[3])) {
            this.keyPressed(-3);
         } else if (isTouchInWorldRect(d[0], Actor.viewY, d[2], d[1])) {
            this.keyPressed(-1);
         } else if (isTouchInWorldRect(d[0], d[3], d[2], GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(-2);
         } else if (!alt && isTouchInWorldRect(Actor.viewX, Actor.viewY, d[0], d[1])) {
            this.keyPressed(49);
         } else if (!alt && isTouchInWorldRect(d[2], Actor.viewY, GameCanvas.toFixed(240) + Actor.viewX, d[1])) {
            this.keyPressed(51);
         } else if (alt && isTouchInWorldRect(Actor.viewX, d[3], d[0], GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(55);
         } else if (alt && isTouchInWorldRect(d[2], d[3], GameCanvas.toFixed(240) + Actor.viewX, GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(57);
         } else if (Actor.player.moveMode == 131072 && touchX - touchStartX > 0 && touchX > GameCanvas.fromFixed(d[2] - Actor.viewX)) {
            this.keyReleased(-3);
            this.keyPressed(-4);
         } else if (Actor.player.moveMode == 131072 && touchX != -1000 && touchX - touchStartX < 0 && touchX < GameCanvas.fromFixed(d[0] - Actor.viewX)) {
            this.keyReleased(-4);
            this.keyPressed(-3);
         }

         if (hasTouch()) {
            clearNegativeKeys();
         }

      } else {
         if (GameCanvas.gameState != 40) {
            checkSoftKeyTouch();
         }

         // The strip below the 240x320 play area acts as select. Outside states 14 and 10 it is
         // released at once.
         if (isPressedIn(0, 320, 240, touchScreenHeight - 320)) {
            this.keyPressed(-5);
            if (GameCanvas.gameState != 14 && GameCanvas.gameState != 10) {
               this.keyReleased(-5);
            }
         }

         switch(GameCanvas.gameState) {
         case 2:
            for(int i = 0; i < 7; ++i) {
               // Rows are 25 pixels apart but 28 tall, so neighbours overlap by 3 pixels. There a
               // drag selects the lower row and a tap the upper one. For example, row 2 spans y
               // 115-143.
               if (isDragInRect(0, 73 + i * 25 - 8, 240, 28) && i != this.menuSelection) {
                  needsRedraw = true;
                  this.menuSelection = i;
               }

               if (isPressedIn(0, 73 + i * 25 - 8, 240, 28)) {
                  blinkTimer = 6;
                  break;
               }
            }
            break;
         case 6:
         case 13:
         case 16:
         case 17:
            setSoftKeys(-1, -1);
            if (isTouchInRect(0, 0, 240, 320)) {
               this.keyPressed(-5);
               this.keyReleased(-5);
            }
            break;
         case 10:
            if (isTouchInRect(0, 0, 240, 320)) {
               if (mapState == 5) {
                  // Stored in scrolled screen coordinates, with the same 32-pixel offset used for
                  // screen-fixed dialogs.
                  mapCursorX = tapX + cameraX;
                  mapCursorY = tapY + cameraY - 32;
               }

               this.keyPressed(-5);
            }
            break;
         case 14:
            return;
         case 15:
            if (isTouchInRect(0, 0, 240, 320)) {
               this.keyPressed(-5);
            }
            break;
         default:
            break;
         }

         if (hasTouch()) {
            clearNegativeKeys();
         }

      }
   }

   private static void clearNegativeKeys() {
      for(int k = 0; k < 20; ++k) {
         if (GameCanvas.defaultKeyCodes[k] < 0) {
            GameCanvas.keyCodes[k] = GameCanvas.defaultKeyCodes[k];
         }
      }

   }

   GameEngine(Object mid, Object app) {
      super(mid, app);
      int[] ordinal1 = new int[]{110, 111};
      if (isGameMode()) {
         try {
            lockImage = Image.createImage("/lock.png");
            String demotime = ((MIDlet)GloftCAOF.instance).getAppProperty("DEMOTIME");
            if (demotime != null) {
               demoTime = Integer.parseInt(demotime);
            }
         } catch (Exception e) {
            // missing image or malformed property: keep defaults
         }

         resetTimer();
      }

      loadVibrationSettings();
   }

   private static void loadVibrationSettings() {
      try {
         String mvibrate = GloftCAOF.instance.getAppProperty("MVIBRATE");
         // A missing property throws here and leaves vibrationAllowed false, which turns vibration off.
         vibrationAllowed = mvibrate.indexOf("true") != -1;
      } catch (Exception e) {
         // property missing: vibration stays off
      }

      if (!vibrationAllowed) {
         vibrationToggle = 1;
         GloftCAOF.instance.setVibration(vibrationAllowed);
      }

      try {
         String vtime = GloftCAOF.instance.getAppProperty("VIBRATIONTIME");
         // On a missing or malformed value vibrationTime keeps its earlier value, which
         // pointerPressed uses as the vibration length.
         vibrationTime = Integer.parseInt(vtime.trim());
      } catch (Exception e) {
         // property missing or malformed: keep default duration
      }

   }

   private void drawGame() throws Exception {
      GameCanvas.setClip(0, 0, 240, 320);
      if (isPaused) {
         GameCanvas.fillRect(0, 0, 240, 320);
      } else {
         // Drawing errors are caught and logged so drawGame still returns normally.
         try {
            Actor.drawWorld();
            Actor.drawObjects(-1);
            updateDialog();
         } catch (Exception e) {
            System.out.println("gameDraw()");
            e.printStackTrace();
         }

      }
   }

   private static void startDialog(int progressId, int x, int y, int textId) {
      dialogState = 1;
      speakerX = x;
      speakerY = y;
      messageId = textId;
      dialogScriptIndex = progressId;
      dialogFrame = 0;
      dialogFirstLine = 0;
      dialogReveal = 0;
   }

   // Advances and draws the speech bubble; returns true when no dialog is showing.
   private static boolean updateDialog() {
      // dialogState is the dialog phase: 0 none, 1 opening, 2 showing text, 3 closing.
      if (dialogState == 0) {
         return true;
      } else {
         int msgX = Actor.viewX;
         int msgY = Actor.viewY;
         boolean screenFixed = false;
         // A negative progress id means the bubble is placed relative to the scrolled screen
         // (cameraY + 32) rather than the world view. Such a dialog also leaves scriptTicks
         // untouched on close.
         if (dialogScriptIndex < 0) {
            screenFixed = true;
         }

         if (screenFixed) {
            msgX = GameCanvas.toFixed(cameraX);
            msgY = GameCanvas.toFixed(cameraY + 32);
         }

         int boxX = 120;
         int screenY = GameCanvas.fromFixed(speakerY - msgY);
         int flip = 0;
         int lineIncr = 2;
         int boxY;
         if (centeredDialog) {
            boxY = 160;
            ++lineIncr;
         } else {
            // Bit 0 of flip is set when the speaker is at or right of msgX + 30720, which moves
            // the box 20 pixels right. Bit 1 puts it 15 pixels below the speaker instead of 60
            // above. Screen-fixed dialogs never set bit 1.
            flip = speakerX < msgX + 30720 ? 0 : 1;
            boxX = 120 + ((flip & 1) != 0 ? 20 : -20);
            if (!screenFixed) {
               flip |= speakerY < msgY + 40960 ? 2 : 0;
            }

            boxY = screenY + ((flip & 2) != 0 ? 15 : -60);
         }

         String text = GameCanvas.getString(messageId);
         Sprite spr = layers[2];
         // Frame counter for the opening and closing animations. It is reset to 0 when the closing
         // phase starts.
         int frame = dialogFrame++;
         int START = 41;
         int LOOP = 43;
         int END = 42;
         // Speakers in the middle band use different bubble animations. Screen-fixed dialogs use
         // another set.
         if (speakerX > msgX + 15360 && speakerX < msgX + 30720 + 15360) {
            START = 70;
            LOOP = 72;
            END = 71;
            if (screenFixed) {
               START = 65;
               LOOP = 67;
               END = 66;
            }
         }

         // Command dialogs skip the opening animation and use three lines per page. Entering phase
         // 3 closes them at once, without the closing animation.
         if (centeredDialog) {
            if (dialogState < 2) {
               dialogState = 2;
            } else if (dialogState == 3) {
               endDialog();
               return true;
            }

            LOOP = 74;
         }

         switch(dialogState) {
         case 1:
            spr.paintAnimFrame(GameCanvas.graphics, START, frame, boxX, boxY, flip);
            if (spr.getFrameCount(START) - 1 == frame) {
               dialogState = 2;
            }
            break;
         case 2:
            spr.paintAnimFrame(GameCanvas.graphics, LOOP, 0, boxX, boxY, flip);
            int[] a = new int[4];
            spr.getFrameRect(LOOP, 0, 0, a, flip);
            useFont(bodyFont);
            // Phase 2 borrows revealLimit for the typewriter reveal and keeps its progress in
            // dialogReveal. The global is restored right after drawing.
            int savedRevealLimit = revealLimit;
            revealLimit = dialogReveal;
            boolean pageDone = drawWrappedText(GameCanvas.graphics, text, boxX + a[0], boxY + a[1], 20, 1, a[2], dialogFirstLine, lineIncr, 0);
            dialogReveal = revealLimit;
            revealLimit = savedRevealLimit;
            useFont(mainFont);
            softKeySprite.paintAnimFrame(GameCanvas.graphics, 1, GameCanvas.frameCounter / 3 % softKeySprite.getFrameCount(1), boxX + a[0] + a[2], boxY + a[1] + a[3], 0);
            // The first select press reveals the rest of the page. Later presses go to the next
            // page, or to the closing animation after the last page. Nothing happens while a soft
            // key is active.
            if (!pauseMenuOpen && GameCanvas.isKeyPressed(5) && leftSoftKeyPending == 0 && rightSoftKeyPending == 0) {
               if (dialogReveal != -1) {
                  dialogReveal = -1;
               } else if (pageDone) {
                  dialogState = 3;
                  dialogFrame = 0;
               } else {
                  dialogFirstLine += lineIncr;
                  dialogReveal = 0;
               }
            }
            break;
         case 3:
            spr.paintAnimFrame(GameCanvas.graphics, END, frame, boxX, boxY, flip);
            if (spr.getFrameCount(END) - 1 == frame) {
               endDialog();
               return true;
            }
            break;
         default:
            break;
         }

         return false;
      }
   }

   private static void endDialog() {
      if (dialogState != 0) {
         dialogState = 0;
         dialogFrame = 0;
         centeredDialog = false;
         if (dialogScriptIndex >= 0) {
            // Negating the entry marks the dialog as seen. The dialogState guard makes this happen
            // once per dialog, since a second negation would undo it.
            scriptTicks[dialogScriptIndex] = (short)(-scriptTicks[dialogScriptIndex]);
         }

         dialogReveal = -1;
      }
   }

   // Draws the wrapped lines [firstLine, firstLine + linesPerPage) of str; returns true once the last page is shown.
   private static boolean drawWrappedText(Graphics g, String str, int x, int y, int anchor, int palette, int maxWidth, int firstLine, int linesPerPage, int gapY) {
      if (str == null) {
         return true;
      } else {
         wrapText(str, maxWidth, font);
         if (lineCount <= 0) {
            return true;
         } else {
            int lineHeight = font.lineHeight + font.lineGap;
            if ((anchor & 2) != 0) {
               // Bit 2 raises y by half the block height (lineCount/4 lines), centring it. Bit 32
               // raises y by the full height, anchoring at the bottom. With 3 lines of height 12,
               // that is 18 and 36 pixels.
               y -= lineHeight * lineCount / 2 / 2;
            } else if ((anchor & 32) != 0) {
               y -= lineHeight * lineCount / 2;
            }

            int firstChar = lineBreaks[firstLine << 1];
            // Stops at the page's last line or the text's last line, whichever comes first. Each
            // step of i is one line (two lineBreaks entries).
            int lastLineIndex = Math.min(firstLine + linesPerPage - 1 << 1, lineCount - 2);
            boolean hardCut = false;
            int iconCount = 0;

            for(int i = firstLine << 1; i <= lastLineIndex; i += 2) {
               int e = lineBreaks[i + 1];
               if (e >= lineBreaks[lineCount - 1]) {
                  e = lineBreaks[lineCount - 1] - 1;
               }

               // While revealing, revealLimit counts characters from the page's first character,
               // not from this line's start. The line holding the cut is the last one drawn.
               if (revealLimit >= 0 && e - firstChar > revealLimit) {
                  e = firstChar + revealLimit;
                  hardCut = true;
               }

               int s = lineBreaks[i];
               if (markupEnabled && s <= e) {
                  String ln = str.substring(s, e);
                  char[] c = ln.toCharArray();
                  int[] markStart = new int[2];
                  int[] markEnd = new int[2];
                  int textWidth = 0;
                  boolean mark = false;

                  for(int j = 0; j < c.length; ++j) {
                     // '<'...'>' marks a highlighted span drawn in palette 0. '(' marks an icon,
                     // whose y is stored in a 3-slot ring. Only two spans per line are tracked,
                     // and later markers overwrite the second slot. Markers become '^' so the draw
                     // loop skips them and they add no width.
                     if (c[j] == '<' || c[j] == '(') {
                        markStart[markStart[0] == 0 ? 0 : 1] = j + 1;
                        c[j] = '^';
                        if (ln.charAt(j) == '<') {
                           mark = true;
                        } else {
                           iconPositions[iconCount++ % 3] = y - 7;
                        }
                     } else if (ln.charAt(j) == '>' || c[j] == ')') {
                        markEnd[markEnd[0] == 0 ? 0 : 1] = j - 1;
                        c[j] = '^';
                     } else if (c[j] != '\n') {
                        textWidth += font.charWidth(ln.charAt(j));
                     }

                     // Past the width limit, the next space is turned into a newline.
                     if (textWidth > maxWidth && c[j] == ' ') {
                        c[j] = '\n';
                     }
                  }

                  int dstX;
                  if (helpPage == 2) {
                     dstX = textX + 20;
                  } else {
                     // Centres the measured width inside a 240-pixel area offset from x.
                     dstX = x - 120 + (240 - textWidth) / 2;
                  }

                  for(int k = 0; k < c.length; ++k) {
                     if (mark) {
                        if ((k >= markStart[0] && k <= markEnd[0] || k >= markStart[1] && k <= markEnd[1]) && k > 0) {
                           font.setPalette(0);
                        } else {
                           font.setPalette(palette);
                        }
                     } else {
                        font.setPalette(palette);
                     }

                     if (c[k] != '^') {
                        Sprite.setCharRange(k, k + 1);
                        font.drawChars(g, null, c, dstX, y, 2, true);
                        Sprite.setCharRange(-1, -1);
                        dstX += font.charWidth(c[k]);
                     }
                  }
               } else {
                  drawSpacedText(palette, str, x, y, anchor, s, e);
               }

               if (hardCut) {
                  break;
               }

               y += lineHeight + gapY;
            }

            // Each call reveals one more character until the whole page fits, then -1 marks the
            // page as fully shown. While pauseMenuOpen is set, the reveal is frozen.
            if (!pauseMenuOpen && revealLimit >= 0) {
               if (hardCut) {
                  ++revealLimit;
               } else {
                  revealLimit = -1;
               }
            }

            Sprite.setCharRange(-1, -1);
            return firstLine + linesPerPage >= lineCount / 2;
         }
      }
   }

    /**
     * The return value is the number of segments. outPos[0] is from - 1 and the last entry is to.
     * Segment k spans outPos[k] + 1 to outPos[k + 1]. Example: "AB CD" split on ' ' gives [-1, 2,
     * 5] and returns 2. outPos needs room for the delimiter count plus 2.
     */
    private static int findDelimiters(String s, int from, int to,
            char[] delimChars, int[] outPos) {
        int i, j, n, ds;
        outPos[j = 0] = from - 1;
        ds = delimChars.length;
        for (i = from; i < to; i++) {
            for (n = ds - 1; n >= 0; n--) {
                if (s.charAt(i) == delimChars[n]) {
                    j++;
                    outPos[j] = i;
                    break;
                }
            }
        }
        j++;
        outPos[j] = to;
        return j;
    }

    private static void wrapText(String str, int w, Sprite font) {
        // The identity comparison skips re-wrapping when the same String object is passed again. A
        // null string keeps the previous layout.
        if (currentText != str && str != null) {
            currentText = str;
            str = str.trim();
            String tmp = str.toUpperCase();
            char[] ch = { '\n', '^' };

            int nWord = findDelimiters(tmp, 0, tmp.length(), ch, breakIndex);
            int k = 0;
            int i, j;
            for (i = 0; i < nWord; i++) {

                int ll = breakIndex[i + 1] - breakIndex[i];
                if (ll == 0) {
                    lineBreaks[k] = -2;
                    lineBreaks[k + 1] = -2;
                    k += 2;
                    continue;
                }
                char[] ch1 = { ' ', '-', '^' };
                int breaks = 0, eos = -1;
                int nWord1 = findDelimiters(tmp, breakIndex[i] + 1,
                        breakIndex[i + 1], ch1, wordBreaks);
                int pre = 0;
                int startPos = breakIndex[i] + 1;
                char ssEOS; // the character that ends the chosen text: space, line break or ^
                for (j = 0; j < nWord1; j++) {
                    eos = wordBreaks[j + 1];
                    breaks = 0;
                    if (eos < tmp.length() && eos >= 0) {
                        ssEOS = tmp.charAt(eos);
                        // A '-' delimiter stays on the line it ends. eos moves past it, and
                        // startPos is pulled back so the next line starts right after the hyphen.
                        if (ssEOS != ' ' && ssEOS != '\n' && ssEOS != '^') {
                            breaks = 1;
                            eos++;
                        }
                    }

                    pre += font.charWidth(' ');
                    pre += measureWidth(tmp, wordBreaks[j] + 1, wordBreaks[j + 1]);

                    if (j < nWord1 - 1) {
                        // This looks ahead one word. If the accumulated width plus a space and the
                        // next word exceeds w, the line is closed here.
                        if (pre
                                + font.charWidth(' ')
                                + measureWidth(tmp, wordBreaks[j + 1] + 1,
                                        wordBreaks[j + 2]) > w) {
                            pre = 0;
                            lineBreaks[k] = startPos;
                            lineBreaks[k + 1] = eos;
                            startPos = eos + 1;
                            k += 2;
                            if (breaks == 1) {
                                startPos--;
                            }
                        }
                    } else {
                        eos++;
                        lineBreaks[k] = startPos;
                        lineBreaks[k + 1] = eos;
                        k += 2;
                    }
                }
            }
            lineCount = k;
        }
    }

    /**
     * The width is returned through getTextWidth() that measureText sets, so the range
     * must be set before the call.
     */
    private static int measureWidth(String text, int start, int end) {
        Sprite.setCharRange(start, end);
        font.measureText(text);
        return Sprite.getTextWidth();
    }

    /**
     * A timer lasts 50 ticks by default; timers 2 and 4 last 100. Timer 6 lasts exactly one run of
     * layer 3's animation 5, so drawHud can turn the remaining ticks into a frame index.
     */
    static void resetTimer(int i) {
        if (i < timers.length) {
            starY[i] = 0;
            timers[i] = 50;
            if (i == 6) {
                timers[i] = layers[3].getFrameCount(5);
            } else if (i == 2) {
                timers[i] = 100;
            } else if (i == 4) {
                timers[i] = 100;
            }
        }
    }

    private static void drawHud() {
        boolean showEnergy = Actor.checkState(1);
        boolean showSpeed = !Actor.checkState(0);

        // speed
        if (showSpeed) {
            int speed = Actor.speedLevel() - 1;
            // Speed levels 4 and 5 share the same frame.
            if (Actor.speedLevel() == 5)
                speed--;
            cursorSprite.drawFrame(graphics, 13 + speed, 17, 4, 0);
        } else {
            cursorSprite.drawFrame(graphics, 11, 17, 4, 0);
        }
        // ammo
        cursorSprite.drawFrame(graphics, 0, 56, 17, 0);
        drawNumber(Actor.counters[1], 72, 13, 1, 0);

        if (showEnergy) {
            cursorSprite.drawFrame(graphics, 18, 10, 40, 0);
            // energy
            graphics.setClip(14, 40, Actor.energy * 85 / 100, 318);
            cursorSprite.drawFrame(graphics, 19, 10, 40, 0);
            graphics.setClip(0, 0, 240, 320);
        }

        // lives
        cursorSprite.paintAnimFrame(graphics, 23, (frameCounter)
                % layers[6].getFrameCount(23),
                149, 3, 0);
        cursorSprite.drawFrame(graphics, 0, 180, 17, 0);
        drawNumber(Actor.player.value, 195, 13, 1, 0);

        // HUD timers count down once per drawn frame.
        if (timers[3] > 0) {
            timers[3]--;
        }

        if (timers[4] > 0) {
            timers[4]--;
            int f = (frameCounter)
                    % layers[6].getFrameCount(4);
            layers[6].paintAnimFrame(graphics, 4, f, 90, 315, 0);
            cursorSprite.drawFrame(graphics, 0, 110, 301, 0);

            if (Actor.counters[4] <= 0) {
                cursorSprite.setPalette(1);
            }
            drawNumber(Actor.counters[4], 130, 296, 1, 0);
            cursorSprite.setPalette(0);
        }

        if (timers[2] > 0) {
            timers[2]--;

            int f = (frameCounter)
                    % layers[6].getFrameCount(2);
            layers[6].paintAnimFrame(graphics, 2, f, 90, 315, 0);
            cursorSprite.drawFrame(graphics, 0, 110, 295, 0);
            // cardValues holds seven entries per level, so 210 entries cover 30 levels.
            drawNumber(3 - cardValues[currentLevel * 7], 130, 291, 1, 0);
        }

        if (timers[6] > 0) {
            int f = layers[3].getFrameOfAnim(5,
                    layers[3].getFrameCount(5) - timers[6]);
            layers[3].drawFrame(graphics, f, 16, 34, 0);
            layers[3].drawFrame(graphics, f, 60, 34, 0);
            layers[3].drawFrame(graphics, f, 90, 34, 0);
            timers[6]--;
        }

    }

    /**
     * Numbers are zero-padded to minDigits; for example, 7 with minDigits 3 draws "007". Longer
     * numbers extend minDigits, and negative values draw as zeros. Digit d uses frame d + 1.
     * digitBuffer must hold every digit drawn.
     */
    static void drawNumber(int num, int x, int y, int minDigits,
            int alignment) {
        // digits ends as the index of the last digit, one less than the digit count, and is -1 for
        // zero or negative input.
        int digits = -1;
        int n = num;
        while (n > 0) {
            digits++;
            n /= 10;
        }

        if (digits < minDigits) {
            digits = minDigits - 1;
        } else {
            minDigits = digits + 1;
        }

        int i;
        for (i = 0; i < minDigits; i++) {
            digitBuffer[i] = 0;
        }
        n = num;
        if (num < 0)
            n = 0;
        do {
            digitBuffer[digits--] = n % 10;
            n = n / 10;
        } while (n > 0 && digits >= 0);

        // bit 2: center vertically
        if ((alignment & 2) != 0) {
            y -= cursorSprite.getFrameHeight(1) >> 1;
        }

        // bit 1: center horizontally
        if ((alignment & 1) != 0) {
            int dx = 0;
            for (i = 0; i < minDigits; i++) {
                int c = digitBuffer[i] + 1;
                dx = dx + cursorSprite.getFrameWidth(c);
            }
            x -= dx >> 1;
        }

        for (i = 0; i < minDigits; i++) {
            int c = digitBuffer[i] + 1;
            cursorSprite.drawFrame(graphics, c, x, y, 0);
            x += cursorSprite.getFrameWidth(c);
        }

    }

    /**
     * Exceptions are printed and swallowed, so one failing frame does not stop the game loop.
     */
    private void update() throws Exception {
        try {

            // While a transition is running, the rest of the update is skipped. On the frame it
            // finishes, tickTransition returns false and the update proceeds.
            if (mode != 0) {
                // doing screen transition
                if (tickTransition()) {
                    return;
                }
            }

            Actor.updateAll();

            if (Actor.resetPending) {
                Actor.player.timer = 655360;
                Actor.updateAll();

                Actor.resetPending = false;
                setTransition(1, 1);
                Actor.player.setAction(65536, 14,
                        0);

            }

            runObjectScripts();

            polledKey = pollKey();
            if (polledKey >= 0) {
                // special behavior for playing/paused menu
                if (polledKey == 18 || GameCanvas.interrupted
                        && !pauseMenuOpen) {
                    openPauseMenu(32);
                }

                // show cinematic
                if (polledKey == 19 && hasPendingScript()) {
                    skipCinematic();

                    Actor.refresh();
                    Actor.updateAll();

                }

            }

        } catch (Exception e) {
            System.out.println("gameUpdate()");
            e.printStackTrace();
        }
    }

    static void openPauseMenu(int s) {
        pauseMenuOpen = true;
        // This must read gameState before it is overwritten, to record whether the previous state
        // was 10.
        pausedOnMap = (gameState) == 10;
        gameState = s;
        menuCursor = new int[10];
        stateStack = new int[10];
        stackTop = 0;
        // The new state stack starts with 13 as its only entry.
        stateStack[(stackTop)] = 13;
        needsRedraw = true;

        if (s == 32) {
            pauseMusic();
        }
    }

    /**
     * This returns true while the transition is still running. When it completes, mode is reset to
     * 0. A nonzero mode other than 1 or 2 never completes here.
     */
    private static boolean tickTransition() {
        boolean done = false;
        if (mode == 2 || mode == 1) {
            switch (transitionKind) {
            case 0:
                if (mode == 2) {
                    // The fade alpha steps toward 255 for mode 2 and toward 0 for mode 1, clamped
                    // at both ends.
                    fadeAlpha += fromFixed(fixedMul(
                    65536, timeStep));
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        done = true;
                    }
                } else if (mode == 1) {
                    fadeAlpha -= fromFixed(fixedMul(
                    65536, timeStep));
                    if (fadeAlpha <= 0) {
                        fadeAlpha = 0;
                        done = true;
                    }
                }
                break;

            case 1:
                if (mode == 2) {
                    // The closing iris runs from 240 down past zero to -32 in steps of 32.
                    // drawIris clamps the negative radius to 0, so the screen stays fully black
                    // for the last step.
                    if (transitionProgress > -32) {
                        transitionProgress -= 32;
                    } else {
                        done = true;
                    }
                } else if (mode == 1) {
                    if (transitionProgress < 240) {
                        transitionProgress += 32;
                    } else {
                        done = true;
                    }
                }
                break;

            case 2:
                if (mode == 2) {
                    if (transitionProgress > 0) {
                        transitionProgress -= 10;
                        if (transitionProgress < 0)
                            transitionProgress = 0;
                    } else {
                        done = true;
                    }
                } else if (mode == 1) {
                    if (transitionProgress < 240) {
                        transitionProgress += 10;
                        if (transitionProgress > 240)
                            transitionProgress = 240;
                    } else {
                        done = true;
                    }
                }
                break;

            default:
                break;
            }
        }

        if (done) {
            setTransition(0, 0);
            return false;
        }
        return true;
    }

    static void setTransition(int m, int t) {
        mode = m;
        transitionKind = t;
        transitionProgress = 0;
        // Only a closing iris starts fully open at 240; every other transition starts at 0.
        if (m == 2 && t == 1) {
            transitionProgress = 240;
        }
    }

    private void paintTransition() {
        if (mode == 1 || mode == 2) {
            switch (transitionKind) {
            case 0:
                if (fadeAlpha > 0)
                    fillTiledBackground(0, 0, 240, 320,
                            (fadeAlpha << 24) | fadeColor);
                break;

            case 1:
                Actor player = Actor.player;
                int ix, iy;
                if (player != null) {
                    // The iris is centred on the player's screen position relative to the camera.
                    // Without a player, the stored fallback point is used.
                    ix = fromFixed(player.posX - Actor.viewX);
                    iy = fromFixed(player.posY + player.offset[1]
                            - Actor.viewY);
                } else {
                    ix = fallbackX;
                    iy = fallbackY;
                }
                drawIris(graphics, ix, iy,
                        transitionProgress);
                break;

            case 2:
                drawStripes(graphics, 1);
                break;
            }
        }
    }

    private static void drawStripes(Graphics g, int length) {
        // This guard keeps 320 / length from dividing by zero.
        if (length <= 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int i = 0; i < 320 / length + 1; i++) {
            // Even rows slide in from the left and odd rows from the right; both meet the screen
            // edges when transitionProgress is 240.
            if (i % 2 == 0) {
                g.fillRect(transitionProgress - 240, i * length, 240, length);
            } else {
                g.fillRect(240 - transitionProgress, i * length, 240, length);
            }
        }
    }

    // blacks out the screen outside a circle of the given radius around (x, y)
    private static void drawIris(Graphics g, int x, int y, int range) {
        int w2 = 240;
        int h2 = 320;
        range = Math.max(range, 0);
        // Corner triangle legs are 150/256 of the range, about 0.59 × range; range 100 gives 58.
        // They darken the gap between the ring and the square that the rectangles below black out.
        int arcR = 150 * range >> 8;
        // MIDP's setColor ignores the top byte, so this draws opaque black.
        g.setColor(0xff000000);
        // Concentric one-pixel arcs from range up to about 1.08 × range form a solid ring. For
        // range 100 that is radii 100 to 108. The two shifted passes below cover pixels that
        // adjacent integer arcs leave unset.
        for (int radius = range; radius < (range * 277 >> 8); radius++) {
            g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0,
                    360);
        }
        for (int radius = range; radius <= (range * 277 >> 8); radius++) {
            g.drawArc(x - radius - 1, y - radius, radius * 2, radius * 2,
                    0, 360);
        }
        for (int radius = range; radius <= (range * 277 >> 8); radius++) {
            g.drawArc(x - radius + 1, y - radius, radius * 2, radius * 2, 0,
                    360);
        }

        g.fillTriangle(x + range - arcR, y - range, x + range, y
                - range, x + range, y - range + arcR);
        g.fillTriangle(x + range - arcR, y + range, x + range, y
                + range, x + range, y + range - arcR);
        g.fillTriangle(x - range + arcR, y + range, x - range, y
                + range, x - range, y + range - arcR);
        g.fillTriangle(x - range + arcR, y - range, x - range, y
                - range, x - range, y - range + arcR);
        if (y - range > 0) {
            g.fillRect(0, 0, w2, y - range);
        }
        if (x - range > 0) {
            g.fillRect(0, 0, x - range, h2);
        }
        if ((w2 - x + range) > 0) {
            g.fillRect(x + range, 0, w2 - x + range, h2);
        }
        if ((h2 - y + range) > 0) {
            g.fillRect(0, y + range, w2, h2 - y + range);
        }
    }

    private static void clearCaches() {
        // This allocates 4000 empty entity slots. layerMask goes back to its base value, and
        // loadScripts ORs unlock bits into it.
        entities = new short[4000][];
        objectsById.clear();
        cacheA.clear();
        entityCount = 0;
        layerMask = 1100L;
    }

    private static void resetGame(boolean resetLevelData) {
        Actor.activeList = null;
        Actor.pendingList = null;
        Actor.removedList = null;

        // Lives and stats[1] are restored from savedPlayerStats (0 = lives, 1 = stats[1]) before the
        // player reference is cleared below. Otherwise Actor.player would already be null.
        if (!resetLevelData && Actor.player != null) {

            Actor.counters[1] = savedPlayerStats[1];
            Actor.player.value = savedPlayerStats[0];
        }

        Actor.player = null;
        Actor.companion = null;

        Actor.scriptActor = null;
        Actor.lastHit = null;

        Actor.fireDelay = 0;

        Actor.target = null;
        Actor.carried = null;
        Actor.spawnQueue = null;
        Actor.bossId = -1;
        Actor.bossShown = false;

        Actor.triggers = null;
        Actor.doors = null;
        Actor.energy = 0;
        Actor.killCount = 0;

        objectsById.clear();
        cacheA.clear();
        entities = null;
        entityCount = 0;

        Actor.extraLifeTimer = 0;
        Actor.hitTimer = 0;

        Actor.bossDead = false;
        Actor.controlLock = 0;

        Actor.levelDone = false;
        Actor.gameOver = false;
        dialogState = 0;
        dialogFrame = 0;

        charOffsets = null;

        needsInit = true;

        isPaused = false;

        Actor.dialog = null;

        // the game event is off
        riseHidden = false;
        Actor.dialogShown = false;
        Actor.dialogText = null;

        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }

    }

    protected final void onFrame() {
        super.onFrame();

    }

    private static void loadScripts(byte[] data) {
        int offset = 1;
        short size;
        // data[0] is a signed byte holding the script count, and parsing starts at offset 1. Each
        // script is a short id, an entry count byte and two ignored bytes.
        scriptPrograms = new byte[size = (short) data[0]][][];
        scriptIds = new short[size];
        offsetTable = new short[size];
        scriptTicks = new short[size];
        objectFlags = new byte[size];
        // -1 marks a script as never started. runScript sets 0 and stopScript sets -2.
        for (int k = 0, l = scriptTicks.length; k < l; k++)
            scriptTicks[k] = -1;

        for (int i = 0; i < size; i++) {
            short maxId = 0;
            short l = readShort(data, offset);

            offset += 2;
            scriptIds[i] = l;
            byte k = data[offset++];
            offset += 2;
            scriptPrograms[i] = new byte[k][];
            for (int j = 0; j < k; j++) {
                int tmp2 = offset;
                // An entry starts with a type byte and one ignored byte. Type 2 carries two more
                // ignored bytes, and type 3 carries a short unlock id.
                byte entryType = data[offset++];
                offset++;

                switch (entryType) {
                case 2: {
                    // skip
                    offset += 2;
                    break;
                }

                case 3: {
                    // unlock
                    short c = readShort(data, offset);
                    offset += 2;
                    layerMask |= Actor.unlockBit(c);
                    break;
                }

                default: {

                    break;
                }
                }

                short cmdCount = readShort(data, offset);
                offset += 2;
                for (int cmd = 0; cmd < cmdCount; cmd++) {
                    short cmdId = readShort(data, offset);
                    offset += 2;

                    if (cmdId > maxId) {
                        maxId = cmdId;
                    }
                    int paramCount = data[offset++];
                    for (int param = 0; param < paramCount; param++) {
                        int prefix;

                        // The prefix byte decides how many operand bytes follow. Each size must
                        // match the data exactly, or every later offset shifts.
                        prefix = data[offset++] & 0xff;
                        switch (prefix) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                            offset += 2;
                            offset += 2;
                            break;

                        case 22:
                        case 42:
                            offset++;
                            break;

                        case 23:
                        case 24:
                        case 43:
                        case 44:
                            offset += 4;
                            break;

                        case 32:
                            offset += 2;
                            break;

                        // Prefix 39 takes 2 bytes here plus 4 through the fall-through, 6 in
                        // total.
                        case 39:
                            offset += 2;
                            // falls through
                        case 38:
                        case 125:
                            offset += 2;
                            offset += 2;
                            break;

                        case 101:
                        case 102:
                        case 103:
                        case 105:
                        case 109:
                        case 124:
                        case 128:
                        case 129:
                        case 130:
                        case 141:
                            offset += 2;
                            break;

                        case 104:
                        case 106:
                        case 107:
                        case 108:
                        case 121:
                        case 122:
                        case 126:
                        case 127:
                            break;

                        default:

                            System.out
                                    .println("not code this type in cenimatic now.");
                            break;
                        }
                    }

                }
                tmp2 = offset - tmp2;
                // two spare bytes at the end receive the command length in runScript
                scriptPrograms[i][j] = new byte[tmp2 + 2];
                System.arraycopy(data, offset - tmp2, scriptPrograms[i][j], 0, tmp2);

            }
            // offsetTable keeps the highest command id seen across all entries of the script.
            offsetTable[i] = maxId;
        }
    }

    /**
     * This is a linear search that returns -1 when no script has the id.
     */
    static int findScriptIndex(int id) {
        for (int i = 0, l = scriptIds.length; i < l; i++) {
            if (scriptIds[i] == id)
                return i;
        }
        return -1;
    }

    private static boolean hasPendingScript() {
        for (int i = 0, l = scriptIds.length; i < l; i++) {
            // A script is pending while flag 1 is set and flag 2 is not.
            if ((objectFlags[i] & 1) != 0
                    && (objectFlags[i] & 2) == 0)
                return true;
        }
        return false;
    }

    static void runScript(int i) {
        if (Actor.player.value < 0) {
            return;
        }
        // Flag bit 1 marks the script as running. runScript is skipped entirely once lives are
        // negative.
        byte program[][] = scriptPrograms[i];
        scriptTicks[i] = 0;
        objectFlags[i] |= 1;
        for (byte script[] : program) {
            int len = 4;
            switch (script[0]) {
            case 1: {
                Actor.scriptActor.setFlag(32768);
                break;
            }

            case 2: {
                short x = readShort(script, 2);
                len = 6;
                if (Actor.player != null && x == Actor.player.recordId) {
                    Actor.player.setFlag(32768);
                    Actor.player.setAction(65536, 0, 0);
                }
                break;
            }

            case 3: {
                if ((objectFlags[i] & 2) == 0) {
                    short raw[] = new short[15];

                    raw[7] = readShort(script, 2);
                    raw[12] = 50;

                    Actor actor = Actor.spawn(raw, 0, 0, 0, 0, 0);
                    // The id read from the entry is replaced in place by the spawned actor's id.
                    // stopScript can then find that actor and write params[7] back into this slot.
                    writeShort(script, 2, (short) actor.recordId);
                    actor.setFlag(32768);
                }
                len = 6;
                break;
            }

            default: {
                break;
            }
            }

            writeShort(script, script.length - 2, (short) len);
        }

    }

    /**
     * This runs object scripts back to back until hasPendingScript is false. It ends only when
     * every script has cleared bit 1 or set bit 2.
     */
    private static void skipCinematic() {
        inCinematic = true;
        endDialog();
        while (hasPendingScript())
            runObjectScripts();
        inCinematic = false;
    }

    static void stopScript(int i) {
        // not started or already stopped
        if (scriptTicks[i] < 0) {
            return;
        }
        byte program[][] = scriptPrograms[i];

        scriptTicks[i] = -2;
        objectFlags[i] |= 4;
        objectFlags[i] &= ~1;
        int length = program.length;
        byte script[];

        for (int n = 0; n < length; n++) {
            script = program[n];
            Actor actor;
            short type;
            switch (script[0]) {
            case 1:
                if (Actor.scriptActor != null) {
                    Actor.scriptActor.clearFlag(32768);
                }
                break;

            case 2:

                if ((actor = Actor.findActor(type = readShort(script, 2), false)) != null) {
                    actor.clearFlag(32768);
                }

                break;

            case 3: {
                type = readShort(script, 2);
                // This applies the same flag-2 condition as the spawn in runScript, so only an
                // actor spawned there is removed.
                if ((objectFlags[i] & 2) == 0 && (actor = Actor
                        .findActor(type, true)) != null) {
                    writeShort(script, 2, actor.params[7]);
                    actor.remove(true);
                }
                break;
            }
            }
        }
    }

  // ------------------------------------------------------------------ scene scripts ----

  // runs the scene scripts
  private static int runObjectScripts() {
    // result counts running scripts that have no restart queued (bit 2 clear).
    int result = 0;
    int objCount = scriptIds.length;

    for (int i = 0; i < objCount; i++) {
      if (scriptTicks[i] >= 0) {
        if ((objectFlags[i] & 2) == 0) {
          result++;
        }

        boolean finished = true;
        byte[][] dataList = scriptPrograms[i];
        // The post-increment gives this frame's tick in t and leaves the counter one ahead for the
        // next call. A negative counter makes the loop above skip the object.
        int t = scriptTicks[i]++;
        int dataCount = dataList.length;

        // Once this level's finish has been recorded, the script is forced into state -2 with bit
        // 4 set and bit 1 cleared. The return skips every object after this one for the frame.
        if ((currentLevel == finalLevel) && (finishFlag == 1)) {
          scriptTicks[i] = -2;
          objectFlags[i] |= 4;
          objectFlags[i] &= -2;
          if (Actor.player != null) {
            Actor.player.clearFlag(32768);
          }
          if ((Actor.focusActor != null) && (Actor.focusActor.hasFlag(32768))) {
            Actor.focusActor.clearFlag(32768);
          }
          return result;
        }

        for (int j = 0; j < dataCount; j++) {
          byte[] data = dataList[j];
          int type = data[0];

          Actor actor = null;
          int actorId = -1;
          switch (type) {
            case 2:
            case 3:
              actorId = readShort(data, 2);
              actor = Actor.findActor(actorId, true);
              if (actor == null) {
                break;
              }
              actor.setFlag(32768);
              // go on with the default branch
            default: {
              // The resume cursor from the last 2 bytes is the starting offset, so groups already
              // passed are not rescanned.
              int tick = readShort(data, data.length - 2);
              int end = data.length - 2;

              int totalX = 0;
              int totalY = 0;
              int startTick = -1;

              // Each keyframe group is a 2-byte tick, a 1-byte command count, then that many
              // commands, each an opcode byte followed by its operands. The loop stops at the last
              // 2 bytes, which hold the resume cursor. Every opcode with operands must advance
              // tick by exactly their size, or every later group is misread.
              while (tick < end) {
                int nextTick = readShort(data, tick);
                if (t < nextTick) {
                  finished = false;
                  if (t + 1 == nextTick) {
                    // Saves this group's offset in the trailing 2 bytes one frame before it fires,
                    // so the next frame starts scanning here. For example, t = 9 and nextTick = 10
                    // stores the offset of the tick-10 group.
                    writeShort(data, data.length - 2, (short) tick);
                  }
                  if (actor != null) {
                    actor.setFlag(32768);
                  }
                }
                tick += 2;
                int cmdCount = data[tick];
                tick++;

                boolean groupCont = false;

                for (int idx = 0; idx < cmdCount; idx++) {
                  int cmdType = data[tick];
                  tick++;
                  cmdType &= 0xFF;

                  // isCurrent fires one-shot commands only on their exact tick. change lets
                  // position commands use any group not yet past.
                  boolean isCurrent = nextTick == t;
                  boolean change = nextTick >= t;

                  switch (cmdType) {
                    case 11:
                    case 12:
                    case 21:
                    case 31:
                    case 41: {
                      int targetValX = readShort(data, tick);
                      tick += 2;
                      int targetValY = readShort(data, tick);
                      tick += 2;
                      if (change) {
                        if (cmdType == 12) {
                          // Opcode 12 shifts its target by -120 and -160. The other absolute
                          // opcodes use the value as given.
                          totalX = targetValX - 120;
                          totalY = targetValY - 160;
                        } else {
                          totalX = targetValX;
                          totalY = targetValY;
                        }
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;
                    }

                    case 22:
                    case 42: {
                      // The amount is read as an unsigned byte, from 0 to 255.
                      int addVal = data[tick] & 0xFF;
                      tick++;
                      if (!(isCurrent)) break;
                      if (actor != null)
                        actor.addValue(addVal, 1);
                      break;
                    }

                    case 23:
                    case 43: {
                      int flags = readInt(data, tick);
                      tick += 4;
                      if (!(isCurrent)) break;
                      // Bit 0x800000 is never applied directly. It is cleared (-8388609 is
                      // ~0x800000) and bit 0x20 is set in its place.
                      if ((flags & 0x800000) != 0) {
                        flags &= -8388609;
                        flags |= 0x20;
                      }
                      if (actor != null) {
                        actor.flags |= flags;
                      }
                      break;
                    }

                    case 24:
                    case 44: {
                      int flags = readInt(data, tick);
                      tick += 4;
                      if (!(isCurrent)) break;
                      if ((flags & 0x800000) != 0) {
                        flags &= -8388609;
                        flags |= 0x20;
                      }
                      if (actor != null) {
                        actor.flags &= ~flags;
                      }
                      break;
                    }

                    case 32:
                      tick += 2;
                      break;

                    case 38:
                      tick += 2;
                      tick += 2;
                      break;

                    case 39:
                      tick += 2;
                      tick += 2;
                      tick += 2;
                      break;

                    case 102: {
                      int objId = readShort(data, tick);
                      tick += 2;
                      if (isCurrent) {
                        releaseObject(objId);
                      }
                      break;
                    }

                    case 103: {
                      int soundId = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      playSound(1, soundId);
                      break;
                    }

                    case 104: {
                      int channel = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      stopMusicChannel(channel);
                      break;
                    }

                    case 105: {
                      int sceneX = readShort(data, tick);
                      tick += 2;
                      if (isCurrent) {
                        Actor.setCameraLimit(toFixed(sceneX));
                      }
                      // A group already passed flushes pending actor work on every later frame.
                      if (t > nextTick) {
                        Actor.flushPending();
                      }
                      break;
                    }

                    case 106:
                      if (isCurrent) {
                        isPaused = true;
                      }
                      break;

                    case 107:
                      if (isCurrent) {
                        isPaused = false;
                      }
                      break;

                    case 108:
                      if (isCurrent) {
                        advanceStage(true);
                      }
                      break;

                    case 109: {
                      int textId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (inCinematic)) break;
                      centeredDialog = true;
                      startDialog(i, -1, -1, textId);
                      // Negating the counter pauses the script while the dialog is shown.
                      // scriptTicks[i] is already t + 1 here, so it becomes -(t + 1).
                      scriptTicks[i] = ((short) -scriptTicks[i]);
                      break;
                    }

                    case 122:
                      if ((!(isCurrent)) || (actor == null)) break;
                      actor.attrs[4] |= 0x8000;
                      actor.setActive(true);
                      break;

                    case 123: {
                      int changeType = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.setProp(null, 14, changeType);
                      break;
                    }

                    case 124: {
                      int textId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (inCinematic)) break;
                      startDialog(i, actor.posX, actor.posY, textId);
                      scriptTicks[i] = ((short) -scriptTicks[i]);
                      break;
                    }

                    case 125: {
                      int relDx = readShort(data, tick);
                      tick += 2;
                      int relDy = readShort(data, tick);
                      tick += 2;
                      if (change) {
                        totalX = (actor.posX >> 8) + relDx;
                        totalY = (actor.posY >> 8) + relDy;
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;
                    }

                    case 126:
                      if (change) {
                        if (type == 1) {
                          totalX = fromFixed(Actor.viewX);
                          totalY = fromFixed(Actor.viewY);
                        } else {
                          totalX = fromFixed(actor.posX);
                          totalY = fromFixed(actor.posY);
                        }
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;

                    case 127:
                      if (change) {
                        if (actor != null)
                          actor.clearFlag(32768);
                        groupCont = true;
                      }
                      break;

                    case 128: {
                      int gfxId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (actor == null)) break;
                      actor.params[4] = gfxId;
                      actor.sendEvent(0, 1002, 0);
                      break;
                    }

                    case 129: {
                      int zlevel = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.params[13] = zlevel;
                      break;
                    }

                    case 130: {
                      int stateVal = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.stateId = stateVal;
                      Actor.updateActor(actor);
                      break;
                    }

                    case 141: {
                      int changeVal = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (actor == null)) break;
                      if (actor.kind == 0)
                        actor.attrs[14] = (short) changeVal;
                      break;
                    }

                    default:
                      break;
                  }
                }

                if (!groupCont) {
                  continue;
                }
                if ((t == nextTick) && (tick < end)) {
                  finished = false;
                  if (t + 1 == readShort(data, tick)) {
                    writeShort(data, data.length - 2, (short) tick);
                  }
                }
                // Only the nearest group holding a position command at or after t sets the target.
                // Groups without one fall to the continue above and scanning goes on.
                break;
              }

              short[] record = null;
              if ((type != 1) && (actor == null)) {
                record = Actor.findRecord(actorId);
              }

              // There is nothing to move if no group set a target, or if the track has neither a
              // live actor nor a stored record.
              if ((startTick < 0) || (type != 1 && actor == null && record == null)) break;
              // Targets are in whole pixels. The shift matches the 8-bit fractional posX and posY,
              // as the >> 8 in opcode 125 shows.
              totalX <<= 8;
              totalY <<= 8;
              int curX;
              int curY;
              if (type == 1) {
                // Type 1 tracks drive the player, and the camera follows at the player offset.
                Actor.player.setFlag(32768);
                curX = Actor.player.posX;
                curY = Actor.player.posY;
              } else if (actor != null) {
                curX = actor.posX;
                curY = actor.posY;
              } else {
                curX = toFixed(record[2]);
                curY = toFixed(record[3]);
              }
              if (startTick >= 0) {
                int newX;
                int newY;
                // On the keyframe's own tick the position snaps exactly to the target, so rounding
                // from the steps never builds up.
                if (startTick == t) {
                  newX = totalX;
                  newY = totalY;
                } else {
                  int stepX;
                  int stepY;
                  int dx;
                  int dy;

                  // moves by the remaining distance over the remaining frames
                  int span = startTick - t + 1;
                  int curTime = span * 66;

                  // The distance is in 8-bit fixed point, so multiplying by 1000 stays within int
                  // only for a distance below about 2,147,483 units (about 8,388 pixels).
                  stepX = (totalX - curX) * 1000 / curTime;
                  stepY = (totalY - curY) * 1000 / curTime;

                  stepX = fixedMul(stepX, timeStep);
                  stepY = fixedMul(stepY, timeStep);

                  dx = stepX;
                  dy = stepY;

                  newX = curX + dx;
                  newY = curY + dy;
                }
                if (type == 1) {
                  Actor.player.posX = newX;
                  Actor.player.posY = newY;
                  Actor.setCamera(newX + Actor.offsetX, newY + Actor.offsetY);
                } else if (actor != null) {
                  actor.posX = newX;
                  actor.posY = newY;
                } else if (record != null) {
                  record[2] = (short) fromFixed(newX);
                  record[3] = (short) fromFixed(newY);
                }
              }
              break;
            }
          }
        }

        // This runs only when no track has a keyframe left. Bit 2 was set by activateObject while
        // the script ran, so the script is then restarted.
        if (finished) {
          stopScript(i);
          if ((objectFlags[i] & 0x2) != 0) {
            runScript(i);
          }

          // finishFlag makes the save happen once per level.
          if ((currentLevel == finalLevel) && (finishFlag != 1)) {
            finishFlag = 1;
            saveGameState();
          }
        }
      }
    }

    return result;
  }

  /** Activates the object with this id. */
  public static Actor activateObject(int id) {
    // Ids of zero or below are ignored, and null is returned.
    if (id > 0) {
      short[] record;

      if ((record = Actor.findRecord(id)) != null) {
        Actor actor;

        // An actor with bit 16384 set is not returned, even though its record exists.
        if ((actor = Actor.findActor(id, true)) != null && !actor.hasFlag(16384))
          return actor;
      } else {
        int scriptIndex;

        if ((scriptIndex = findScriptIndex(id)) >= 0) {
          // A negative counter means the script is idle, so it starts now. A running script only
          // gets bit 2, which queues a restart when it finishes.
          if (scriptTicks[scriptIndex] < 0) {
            runScript(scriptIndex);
          } else {
            objectFlags[scriptIndex] |= 2;
          }
        } else
          System.out.println(new StringBuffer().append("Could not find object: id = ").append(id).toString());
      }
    }
    return null;
  }

  /** Releases the object with this id. */
  public static Actor releaseObject(int id) {
    if (id > 0) {
      short[] record;

      if ((record = Actor.findRecord(id)) != null) {
        Actor actor;

        if ((actor = Actor.findActor(id, false)) != null && !actor.hasFlag(16384)) {
          actor.setActive(true);
          return actor;
        }
      } else {
        int scriptIndex;

        if ((scriptIndex = findScriptIndex(id)) >= 0) {
          // -3 is ~2, so this cancels a restart queued by activateObject.
          objectFlags[scriptIndex] &= -3;
        } else
          System.out.print(new StringBuffer().append("error id: ").append(id).toString());
      }
    }
    return null;
  }

  /** Saves the checkpoint. */
  static void saveCheckpoint(int stateKey, int objectId, int baseOffset) {
    if (checkpointData == null)
      checkpointData = new int[20];

    int pos = 0;

    // Saving the same key twice in a row is skipped, so the first snapshot for a key is the one
    // kept.
    if (stateKey == checkpointData[0])
      return;

    // The layout is: key, then the focus block (-1, or recordId, x, y, mode), then the player block
    // (-1, or recordId, frame, x, y), then the companion block (-1, or recordId, -1, 0), then the
    // object block (-1, or id, frame, x, y). At most 16 of the 20 slots are used.
    checkpointData[(pos++)] = stateKey;

    if (Actor.focusActor == null)
      checkpointData[(pos++)] = -1;
    else {
      checkpointData[(pos++)] = Actor.focusActor.recordId;

      if (Actor.focusActor.hasFlag(2)) {
        checkpointData[(pos++)] = fromFixed(Actor.focusActor.posX);
        checkpointData[(pos++)] = fromFixed(baseOffset + Actor.focusActor.stats[3]);
      } else {
        checkpointData[(pos++)] = fromFixed(Actor.focusActor.posX);
        checkpointData[(pos++)] = fromFixed(baseOffset);
      }
      checkpointData[(pos++)] = Actor.activeMode;
    }

    if (Actor.player == null)
      checkpointData[(pos++)] = -1;
    else {
      checkpointData[(pos++)] = Actor.player.recordId;
      checkpointData[(pos++)] = Actor.player.frame;
      if (Actor.player.frame > 0)
        checkpointData[(pos++)] = fromFixed(Actor.focusActor.posX - 30720);
      else {
        checkpointData[(pos++)] = fromFixed(Actor.player.posX);
      }

      checkpointData[(pos++)] = fromFixed(Actor.player.posY);
    }

    if (Actor.companion == null)
      checkpointData[(pos++)] = -1;
    else {
      checkpointData[(pos++)] = Actor.companion.recordId;
      checkpointData[(pos++)] = -1;
      checkpointData[(pos++)] = 0;
    }

    Actor actor;

    if ((actor = Actor.findActor(objectId, false)) == null) {
      checkpointData[pos] = -1;
    } else {
      checkpointData[(pos++)] = objectId;
      checkpointData[(pos++)] = actor.frame;
      checkpointData[(pos++)] = fromFixed(actor.posX);
      checkpointData[pos] = fromFixed(actor.posY);
    }
  }

  /** Restores the checkpoint. */
  private static void restoreCheckpoint() {
    int nIndex = 0;

    if (checkpointData == null)
      return;

    // Slot 0 holds the save key, which restoring does not use.
    nIndex++;

    short[] record;

    if ((record = Actor.findRecord(checkpointData[nIndex++])) != null) {
      record[2] = ((short) checkpointData[(nIndex++)]);
      record[3] = ((short) checkpointData[(nIndex++)]);
      Actor.activeMode = checkpointData[(nIndex++)];

      Actor.focusActor = Actor.findActor(record[1], true);

      if (Actor.focusActor != null) {
        Actor.focusActor.setPosition(toFixed(record[2]), toFixed(record[3]));

        Actor.registerActor(Actor.focusActor, true);
      }
    }

    int playerFrame;
    int playerX;
    int playerY;
    int playerId = checkpointData[(nIndex++)];
    short[] playerRecord = Actor.findRecord(playerId);
    if (playerId != -1) {
      playerFrame = checkpointData[(nIndex++)];
      playerX = toFixed(checkpointData[(nIndex++)]);
      playerY = toFixed(checkpointData[(nIndex++)]);

      if (Actor.player == null) {
        Actor.player = Actor.createPlayer();
      }

      if (Actor.player != null) {
        if (playerFrame != -1) {
          playerRecord[13] = (short) playerFrame;
          playerRecord[2] = (short) fromFixed(playerX);
          playerRecord[3] = (short) fromFixed(playerY);

          Actor.player = Actor.findActor(playerRecord[1], true);
        }
        Actor.player.frame = playerFrame;

        Actor.registerActor(Actor.focusActor, true);

        Actor.player.setPosition(playerX, playerY);
        Actor.player.refresh();
      }
    }

    int companionId = checkpointData[(nIndex++)];
    Actor.findRecord(companionId);

    if (companionId != -1) {
      nIndex += 2;
    }

    int actorId = checkpointData[(nIndex++)];
    Actor.findRecord(actorId);

    if (actorId != -1) {
      playerFrame = checkpointData[(nIndex++)];
      playerX = toFixed(checkpointData[(nIndex++)]);
      playerY = toFixed(checkpointData[nIndex]);

      Actor actor;

      if ((actor = Actor.findActor(actorId, true)) != null) {
        actor.frame = playerFrame;

        actor.setPosition(playerX, playerY);
      }
    }
  }

  static void drawSprite(int layer, int anim, int frame, int x, int y, int flags) {
    // Only the low two bits of flags reach paint.
    layers[layer].paintAnimFrame(graphics, anim, frame, fromFixed(x - Actor.viewX), fromFixed(y - Actor.viewY), flags & 0x3);
  }

  // draws the animation frame that the global frame counter has reached
  private static void drawFrame(int layer, int anim, int x, int y, int flags) {
    int frameLen = layers[layer].getFrameDuration(anim, 0);
    // Each frame lasts frameLen ticks and the animation wraps. For example, frameCounter 10, frameLen
    // 3 and 4 frames give frame 3.
    int frame = frameCounter / frameLen % layers[layer].getFrameCount(anim);
    layers[layer].paintAnimFrame(graphics, anim, frame, x, y, flags & 0x3);
  }

  // segment intersection: 1 with the point in hitX / hitY, 0 for none, -1 for collinear overlap
  static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    // Longs keep the cross products below from overflowing for any int coordinates.
    long dx1 = x2 - x1;
    long dx2 = x3 - x4;

    int lo;
    int hi;

    if (dx1 < 0L) {
      hi = x1;
      lo = x2;
    } else {
      hi = x2;
      lo = x1;
    }
    // Bounding-box rejection on x, and then on y, avoids the multiplications for segments that are
    // far apart.
    if (dx2 > 0L) {
      if ((hi < x4) || (x3 < lo))
        return 0;
    } else if ((hi < x3) || (x4 < lo))
      return 0;

    long dy1 = y2 - y1;
    long dy2 = y3 - y4;

    if (dy1 < 0L) {
      lo = y2;
      hi = y1;
    } else {
      lo = y1;
      hi = y2;
    }
    if (dy2 > 0L) {
      if ((hi < y4) || (y3 < lo))
        return 0;
    } else if ((hi < y3) || (y4 < lo))
      return 0;

    long ex = x1 - x3;
    long ey = y1 - y3;

    long n1 = dy2 * ex - dx2 * ey;
    long n2;
    if ((n2 = dy1 * dx2 - dx1 * dy2) > 0L) {
      if ((n1 < 0L) || (n1 > n2))
        return 0;
    } else if ((n1 > 0L) || (n1 < n2))
      return 0;

    long n3 = dx1 * ey - dy1 * ex;
    if (n2 > 0L) {
      if ((n3 < 0L) || (n3 > n2))
        return 0;
    } else if ((n3 > 0L) || (n3 < n2))
      return 0;

    // This is reached only when n1 and n3 are also zero, which means the segments are collinear
    // and overlap. Parallel segments on different lines return 0 above.
    if (n2 == 0L) {
      return -1;
    }

    long px;
    // Adding half the denominator with the numerator's sign rounds to the nearest value. For
    // example, px 7 and n2 2 give (7 + 1) / 2 = 4 for 3.5.
    long roundX = sameSign(px = n1 * dx1, n2) ? n2 >> 1 : -n2 >> 1;

    hitX = (int) (x1 + (px + roundX) / n2);

    long py;
    long roundY = sameSign(py = n1 * dy1, n2) ? n2 >> 1 : -n2 >> 1;

    hitY = (int) (y1 + (py + roundY) / n2);

    return 1;
  }

  private static boolean sameSign(long n1, long n2) {
    // The XOR has its sign bit clear when both signs match. Zero counts as positive.
    if ((n1 ^ n2) >= 0L) {
      return true;
    }
    return false;
  }

  // background tile drawing
  private static void fillTiledBackground(int x, int y, int width, int height, int color) {
    // This is a 64×64 ARGB buffer, and 4096 = 64 × 64.
    if (tilePixels == null) {
      tilePixels = new int[4096];
    }

    // The tile image is rebuilt when the colour changes, or when none is built yet or the lines
    // left a strip in it. tileColor caches the colour it was built with.
    if (color != tileColor || tileImage == null || tileImage.getHeight() != 64 || tileImage.getWidth() != 64) {
      for (int i = 0; i < tilePixels.length; i++) {
        tilePixels[i] = color;
      }

      tileColor = color;
      tileImage = Image.createRGBImage(tilePixels, 64, 64, true);
    }

    // The caller's clip is saved because the partial strips replace it, and it is put back at the
    // end.
    int[] clip = new int[4];
    clip[0] = graphics.getClipX();
    clip[1] = graphics.getClipY();
    clip[2] = graphics.getClipWidth();
    clip[3] = graphics.getClipHeight();

    // Whole tiles are drawn first. Then the right strip, the bottom strip and the corner draw a
    // full tile clipped to the remainder.
    int xTiles = width / 64;
    int yTiles = height / 64;

    for (int tx = 0; tx < xTiles; tx++) {
      for (int ty = 0; ty < yTiles; ty++) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawImage(tileImage, x + tx * 64, y + ty * 64, 20);
      }
    }

    if (xTiles * 64 < width) {
      for (int ty = 0; ty < yTiles; ty++) {
        setClip(x + xTiles * 64, y + ty * 64, width - xTiles * 64, 64);

        drawImage(tileImage, x + xTiles * 64, y + ty * 64, 20);
      }
    }

    if (yTiles * 64 < height) {
      for (int tx = 0; tx < xTiles; tx++) {
        setClip(x + tx * 64, y + yTiles * 64, 64, height - yTiles * 64);

        drawImage(tileImage, x + tx * 64, y + yTiles * 64, 20);
      }
    }

    if ((xTiles * 64 < width) && (yTiles * 64 < height)) {
      setClip(x + xTiles * 64, y + yTiles * 64, width - xTiles * 64, height - yTiles * 64);

      drawImage(tileImage, x + xTiles * 64, y + yTiles * 64, 20);
    }

    setClip(clip[0], clip[1], clip[2], clip[3]);
  }

   // Axis-aligned lines are drawn with a cached 64-pixel strip image; other lines use drawLine.
   public static void drawTiledLine(int x1, int y1, int x2, int y2, int rgb) {
      // tilePixels is reused as a scratch pixel buffer; only its first 64 entries are written here.
      if (tilePixels == null) tilePixels = new int[4096];
      // The caller's clip is saved because every strip narrows it; it is restored at the end.
      int[] clip = new int[] {
         graphics.getClipX(),
         graphics.getClipY(),
         graphics.getClipWidth(),
         graphics.getClipHeight()
      };
      if (x1 == x2) { // vertical
         for (int i = 0; i < 64; i++) tilePixels[i] = rgb;
         // The strip image is rebuilt when the colour or the shape differs from the last one built,
         // or none is built yet.
         if (tileColor != rgb || tileImage == null || tileImage.getWidth() != 1) {
            tileImage = Image.createRGBImage(tilePixels, 1, 64, true);
            tileColor = rgb;
         }
         int sy = Math.min(y1, y2);
         int ey = Math.max(y1, y2);
         // Only whole 64-pixel strips are drawn here. A span of 150 gives 2 strips plus a 22-pixel
         // remainder drawn under a narrower clip. The pixel at the larger end is not covered.
         int count = (ey - sy) / 64;
         for (int j = 0; j < count; j++) {
            GameCanvas.setClip(x1, sy + j * 64, 1, 64);
            GameCanvas.drawImage(tileImage, x1, sy + j * 64, 20);
         }
         if (count * 64 < ey - sy) {
            GameCanvas.setClip(x1, sy + count * 64, 1, ey - sy - count * 64);
            GameCanvas.drawImage(tileImage, x1, sy + count * 64, 20);
         }
      } else if (y1 == y2) { // horizontal
         int sx = Math.min(x1, x2);
         int ex = Math.max(x1, x2);
         for (int i = 0; i < 64; i++) tilePixels[i] = rgb;
         if (tileColor != rgb || tileImage == null || tileImage.getHeight() != 1) {
            tileImage = Image.createRGBImage(tilePixels, 64, 1, true);
            tileColor = rgb;
         }
         int count = (ex - sx) / 64;
         for (int i = 0; i < count; i++) {
            GameCanvas.setClip(sx + i * 64, y1, 64, 1);
            GameCanvas.drawImage(tileImage, sx + i * 64, y1, 20);
         }
         if (count * 64 < ex - sx) {
            GameCanvas.setClip(sx + count * 64, y1, ex - sx - count * 64, 1);
            GameCanvas.drawImage(tileImage, sx + count * 64, y1, 20);
         }
      } else {
         graphics.setColor(rgb);
         graphics.drawLine(x1, y1, x2, y2);
      }
      GameCanvas.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   // Rotates a bitmap in 16.16 fixed point: walks the square destination and samples the source.
   static int[] rotateBitmap(int[] bitmap, int sourceWidth, int sourceHeight,
                             int rotationX, int rotationY, int rotationAngle,
                             int[] bounds) {
      // The destination side is width plus height, which is never less than the source diagonal,
      // so every rotated source pixel lands inside it. A 20x10 source gives a 30x30 result of 900
      // ints.
      int diagonalLength = (sourceWidth + sourceHeight);
      int diagonalHalf   = diagonalLength/2;

      int[] result = new int[diagonalLength*diagonalLength];
      int sin = GameCanvas.sin(rotationAngle);
      int cos = GameCanvas.cos(rotationAngle);
      int bmdx = cos<<8;
      int bmdy = sin<<8;
      int imdx = -sin<<8;
      int imdy = cos<<8;
      // The sampling origin is backed off from the rotation point by half the source height along
      // x and half the source width along y, then shifted into 16.16 by the <<8 on the product
      // and <<16 on the point. With the source's centre as the rotation point, that centre lands
      // on the destination's centre.
      int sox  = (0-(rotationX+sourceHeight/2) *cos+(rotationY+sourceWidth/2)*sin<<8)+(rotationX<<16);
      int soy  = (0-(rotationX+sourceHeight/2) *sin-(rotationY+sourceWidth/2)*cos<<8)+(rotationY<<16);

      int tsox, tsoy;
      tsox = sox;  tsoy=soy;

      int j=0;
      for (int i = 0; i<diagonalLength; i++)
      {
         int tsx, tsy;
         tsx = tsox; tsy = tsoy;
         for (int k = 0; k<diagonalLength; k++)
         {
            boolean outOfBounds;
            int xPos, yPos;
            xPos=(tsx>>16);
            yPos=(tsy>>16);
            outOfBounds =(xPos>=0 && xPos < sourceWidth) && (yPos>=0 && yPos < sourceHeight) ? false : true;
            // Destination pixels that sample outside the source are left at 0, which is fully
            // transparent in ARGB.
            if (!outOfBounds) result[j] = bitmap[yPos*sourceWidth+xPos];

            j++;
            tsx+=bmdx;
            tsy+=bmdy;
         }
         tsox+=imdx;
         tsoy+=imdy;
      }
      // The bounds report the result's top-left relative to the rotation point and its size. For
      // the 20x10 example with rotationX 50 this gives bounds[0] = 35 and a width of 30.
      bounds[0] = rotationX-diagonalHalf;
      bounds[1] = rotationY-diagonalHalf;
      bounds[2] = diagonalLength;
      bounds[3] = diagonalLength;
      return result;
   }

   private static void clampView() {
      cameraX = Math.max(cameraX, bounds[0]);
      cameraY = Math.max(cameraY, bounds[1]);
      // The max is applied before the min, so when the bounds are narrower than the 240x320 screen
      // the upper limit wins.
      cameraX = Math.min(cameraX, bounds[2] - 240);
      cameraY = Math.min(cameraY, bounds[3] - 320);
      mapCursorX = Math.max(mapCursorX, bounds[0]);
      mapCursorY = Math.max(mapCursorY, bounds[1]);
      mapCursorX = Math.min(mapCursorX, bounds[2]);
      // The anchor keeps 32 pixels clear of the bottom bound.
      mapCursorY = Math.min(mapCursorY, bounds[3] - 32);
   }

   private static int nodeSlot(int levelId) {
      // This maps to the even pairs 12, 14, 16 and 18; level 5 gives 14.
      return ((levelId % 4) * 2) + 10 + 2;
   }

   private static boolean isBranchSlot(int levelId) {
      if (levelId >= 16) return true;
      if (progressStage == 1) return true;
      if (levelId < 0) return true;
      if (levelId == 0) return false;
      return (levelId % 4) == 0;
   }

   private static void resetScene() {
      // A fresh map shows the info of the first selection and no dialog left over from play.
      lastShownCell = -1;
      glowLevel = 255;
      endDialog();
   }

   private static int lastUnlockedLevel() {
      for (int i = 0; i < levelUnlocked.length; i++){
         // This returns the index just before the first zero byte. {5,3,0,...} gives 1. A leading
         // zero, or no zero at all, gives -1.
         if (levelUnlocked[i] == 0) return i-1;
      }
      return -1;
   }

   private static void enterWorldMap() {
      stopMusicChannel(0);
      // The first ten calls each load one stage step and return. The level is only set up on the
      // call after that, with loadStep back at 0.
      if (loadStep < 10){
         drawLoadingHint(loadStep);
         loadWorldMapStep();
         loadStep++;
         return;
      }
      loadStep = 0;

      Camera.setPosition(0, cameraX, cameraY);
      int targetLevel = lastUnlockedLevel();
      activeSlot = targetLevel;
      // Java division truncates toward zero, so slot -1 gives column 0, and slot 9 gives column 2.
      chapter = (targetLevel - 1) / 4;

      if (progressStage == 1) chapter = -1;
      if (isBranchSlot(targetLevel)) {
         bounds = boundsFull;
         // nodePositions holds (x, y) pairs, so slot indices are even. Branch slots clamp to the pair
         // at 8.
         int dir = Math.min(chapter << 1, 8),  off = 0;
         if (progressStage == 1) { dir = 6; off = -32; }
         walkerX = nodePositions[dir] + off;
         walkerY = nodePositions[dir + 1];
         walkerSlot = dir;
      } else {
         bounds = boundsLimited;
         int dir = nodeSlot(currentLevel);
         walkerX = nodePositions[dir];
         walkerY = nodePositions[dir + 1];
         walkerSlot = dir;
      }
      // Camera is centered on the anchor.
      mapCursorX = walkerX; mapCursorY = walkerY - 16;
      cameraX = mapCursorX - 120; cameraY = mapCursorY - 160;
      selectedSlot = -1;
      mapState = 0; mapStateTicks = 0;
      setTransition(1, 1);
      gameState = 10;
      stageLoadStep = 0;
      playerAnim = 0;
      walkerFlip = 0;
      resetScene();
      pauseMenuOpen = false;
      backgroundSprite = null;
   }

   // Fixed step of the given speed towards (dx, dy), never overshooting either axis.
   private static void computeStep(int speed, int dx, int dy) {
      int angle = GameCanvas.angleOf(dx, dy);
      Actor.delta[2] = GameCanvas.fixedMul(speed, GameCanvas.cos(angle));
      Actor.delta[3] = GameCanvas.fixedMul(speed, GameCanvas.sin(angle));
      // The step is clamped to the remaining distance, and to the raw delta when the rounded step
      // points the other way. Callers then reach the target exactly and detect arrival with ==.
      if (!sameSign(Actor.delta[2], dx) || Math.abs(Actor.delta[2]) > Math.abs(dx)) Actor.delta[2] = dx;
      if (!sameSign(Actor.delta[3], dy) || Math.abs(Actor.delta[3]) > Math.abs(dy)) Actor.delta[3] = dy;
   }

   private void updateWorldMap() {
      if(GameCanvas.interrupted){
         openPauseMenu(32);
         return;
      }

      int col; int currentSlot; int i; int tx;

      // mapStateTicks counts the ticks in the current map state. Key 19 in states 2 and
      // 3 skips the dialog.
      switch (mapState) {
         case 0:
            fallbackX = walkerX - cameraX;
            fallbackY = walkerY - cameraY;
            tickTransition();
            if (mode == 0) {
               if (progressStage == 1) { mapState = 2; break; }
               if(activeSlot>=0) mapState = 1;
               else mapState = 5;
            }
            break;
         case 1:
            col = layers[3].getFrameCount(5);
            if (mapStateTicks < col && activeSlot>=0) { mapStateTicks++;
            } else {  mapState = 4; mapStateTicks = 0; }
            break;
         case 2:
            switch (mapStateTicks) {
               case 0:
                  startDialog(-1, toFixed(walkerX), toFixed(walkerY + 32), 213);
                  mapStateTicks++;
                  break;
               case 1:
                  if (dialogState == 0) { mapStateTicks = 0; mapState = 4; }
                  break;
               default:
                  break;
            }
            if (isKeyPressed(19)) {endDialog(); mapStateTicks = 0; mapState = 4;}
            break;
         case 3:
            // mapStateTicks counts ticks. The dialog opens at 15, the count holds while it is open,
            // and once past 25 the cursor walks on.
            if (mapStateTicks == 15) {
               int dir = (chapter + 1) << 1;
               startDialog(-1, toFixed(nodePositions[dir]), toFixed(nodePositions[dir + 1] + 32), chapterOpenTextId(chapter));
               mapStateTicks++;
            } else if (mapStateTicks > 25) {
               mapState = 6; mapStateTicks = 0;
            } else if (mapStateTicks > 15) {
               if (dialogState == 0) mapStateTicks++;
            } else mapStateTicks++;
            if (isKeyPressed(19)) {endDialog(); mapStateTicks = 0; mapState = 6;}
            break;

         case 4:
            // On the progressStage == 1 path in limited bounds the target is always the first node
            // pair.
            if (bounds == boundsLimited && progressStage == 1) {
               currentSlot = nodeSlot(0);
            } else if (isBranchSlot(activeSlot)) {
               currentSlot = Math.min((chapter + 1) * 2, 8);
            } else {
               currentSlot = nodeSlot(activeSlot);
            }
            tx = nodePositions[currentSlot];
            int ty = nodePositions[currentSlot + 1] - 16;
            if (walkerSlot == currentSlot) {
               mapCursorX =tx;
               mapCursorY =ty; selectedSlot = currentSlot; mapState = 5;
            } else {
               computeStep(8, tx - mapCursorX, ty - mapCursorY);
               mapCursorX += Actor.delta[2]; mapCursorY += Actor.delta[3];
               if (mapCursorX == tx && mapCursorY == ty) { mapCursorX =tx; mapCursorY =ty; mapState = 6; selectedSlot = currentSlot;
                  if(bounds==boundsFull && isBranchSlot(activeSlot))mapState=3;}
            }
            break;

         case 5: // ROAMING
            int spdX = 0;
            int spdY = 0;
            int mov = 8;
            if (isKeyDown(3) || isKeyDown(7) || isKeyDown(13)) spdX -= mov;
            if (isKeyDown(4) || isKeyDown(9) || isKeyDown(15)) spdX += mov;
            if (isKeyDown(1) || isKeyDown(7) || isKeyDown(9)) spdY -= mov;
            if (isKeyDown(2) || isKeyDown(13) || isKeyDown(15)) spdY += mov;

            mapCursorX += spdX;
            mapCursorY += spdY;

            selectedSlot = -1;
            int length = nodePositions.length;
            // Each slot's hit box is 64 wide and runs from 48 above to 16 below its point; slot 10
            // extends 32 further down. The loop does not stop early, so the last matching slot
            // wins.
            for (i = 0; i < length; i += 2) {
               Actor.hitBox[0] = nodePositions[i] - 32;
               Actor.hitBox[2] = nodePositions[i] + 32;
               Actor.hitBox[1] = nodePositions[i + 1] - 48;
               Actor.hitBox[3] = nodePositions[i + 1] + 16;

               if (i == 10) Actor.hitBox[3] += 32;
               if (Actor.containsPoint(mapCursorX, mapCursorY, Actor.hitBox)) selectedSlot = i;
            }
            int curState = cellState(selectedSlot);
            if (selectedSlot >= 0 && curState != 0 && isKeyTapped(5)) {
               // Confirming the slot the cursor already stands on enters it. Any other slot starts
               // a walk there in state 6.
               if (walkerSlot == selectedSlot) {
                  if (walkerSlot == 10) {
                     mapState = 8;
                     setTransition(2, 0);
                  } else if (selectedSlot < 8) {
                     mapState = 7;
                     setTransition(2, 0);
                  } else {
                     mapState = 10;
                     setTransition(2, 1);
                  }
                  break;
               } else {
                  mapState = 6;
               }
            }
            break;

         case 6:
            int targetX = nodePositions[selectedSlot];
            int targetY = nodePositions[selectedSlot + 1];
            computeStep(8, targetX - walkerX, targetY - walkerY);
            int dx = Actor.delta[2];
            int dy = Actor.delta[3];
            walkerX += dx;
            walkerY += dy;
            if (walkerX == targetX && walkerY == targetY) {
               walkerX = targetX; walkerY = targetY;
               playerAnim = 0; walkerSlot = selectedSlot; mapState = 5; break;
            }
            // Horizontal movement takes priority when picking the walking frame.
            playerAnim = 0;
            if (dx == 0 && dy == 0) break;
            if (dx != 0) { playerAnim = 1;
               if (dx > 0) {
                  walkerFlip = 0;        } else if(dx<0) walkerFlip = 1;
            } else {
               if (dy < 0) playerAnim = 13;
               else playerAnim = 14;
            }
            break;
         case 7:
            int node = selectedSlot >> 1;
            int facing = node;
            // Slots 0 and 8 swap frames, so slot 0 faces down (14) and slot 8 faces up (13).
            if(node==0) facing = 4;
            else if(facing==4)facing = 0;
            switch (facing) {
               case 0: playerAnim = 13; break;
               case 1: playerAnim = 1;walkerFlip |= 0x1; break;
               case 2: playerAnim = 1;walkerFlip &= ~0x1; break;
               case 3:
               case 4: playerAnim = 14; break;
               default: break;
            }
            tickTransition();

            if (bounds != boundsLimited) {
               if (mode == 0) {
                  playerAnim = 13; chapter = node;
                  bounds = boundsLimited;
                  walkerSlot = 10;
                  selectedSlot = walkerSlot;
                  walkerX = nodePositions[10]; walkerY = nodePositions[11] + 16;
                  mapCursorX = walkerX; mapCursorY = walkerY - 16;
                  setTransition(1, 0);
               }
            } else {
               // While the transition runs in limited bounds the cursor rises one pixel per tick.
               walkerY--;
               if (mode == 0) {
                  if (progressStage == 1) mapState = 4;
                  else mapState = 5;
                  playerAnim = 0;
               }
            }
            break;

         case 8:
            playerAnim = 14;
            tickTransition();

            if (bounds == boundsFull) {
               playerAnim = 0;
               if (mode == 0) mapState = 5;

            } else {walkerY++;
               if (mode == 0) {
                  walkerSlot = chapter << 1; selectedSlot = walkerSlot;
                  bounds = boundsFull;
                  walkerX = nodePositions[walkerSlot]; walkerY = nodePositions[walkerSlot + 1];
                  mapCursorX = walkerX; mapCursorY = walkerY - 16;
                  setTransition(1, 0);
               }
            }
            break;

         case 10:
            col = selectedSlot - 10;
            int dir = col >> 1;
            switch (dir) {
               case 1: playerAnim = 13; break;
               case 2: playerAnim = 1; walkerFlip |= 0x1; break;
               case 3: playerAnim = 1; walkerFlip &= ~0x1;break;
               default: break;
            }

            fallbackX = walkerX - cameraX;
            fallbackY = walkerY - cameraY;
            tickTransition();
            if (mode == 0) {
               mapState = 11;
               // progressStage is bumped before the save so the stored state already counts this
               // entry.
               progressStage++;
               currentSlot  = cellIndex(selectedSlot);
               abortGame();
               loadSprites();
               currentLevel = currentSlot;
               chapter = currentSlot / 4;
               gameState = 13;
               pauseMenuOpen = false;
               saveGameState();
            }
            break;
         default:
            break;
      }

      cameraX = mapCursorX - 120;
      cameraY = mapCursorY - 160;
      clampView();

      // The highlight colour pulses between 63 and 255.
      glowLevel += glowStep;
      if (glowLevel < 63) {
         glowStep = -glowStep; glowLevel = 63;
      } else if (glowLevel > 255) {
         glowStep = -glowStep; glowLevel = 255;
      }
      if(layers[45]!=null){
         layers[45].applyAlpha(7,glowLevel);
      }
   }

   private void drawEntities(boolean onlyBelow, int dx, int dy) {
      for (int i = 0; i < entityCount; i++) {
         short[] b = entities[i];
         // Only cache rows tagged 79 are entities. b[9] picks the pass and b[6] the frame. Frames
         // of 26 and above are replaced by a column-dependent frame capped at 29.
         if (b[0] != 79) continue;
         // Entities are split into a pass behind the player and a pass in front of it.
         boolean drawThis = onlyBelow ? (b[9] == 0) : (b[9] == 1);
         if (!drawThis) continue;
         int action = cellState(b[7] << 1);
         boolean visible = !(b[7] >= 0 && action != b[8] && b[6] < 26);
         if (activeSlot>=0 && action == 2) {
            if (mapState < 1 && progressStage!=1) {
               visible = b[8] == 0;
            }else if(b[7]<5){
               visible = b[8] == 1;
            }else if(b[7]==9){
               visible = true;
            }
         }
         if (!visible) continue;
         if(b[6]>=1 && b[6]<=5){
            layers[45].setPalette(7);
         }else if(b[6]>=15 && b[6]<=17){
            layers[45].setPalette(chapterPalette(chapter));
         }else{
            layers[45].setPalette(0);
         }
         int m = b[6];
         if(b[6]>=26){
            m = Math.min(chapterFrame(chapter),29);
            layers[45].setPalette(chapterPalette(chapter));
            if(action!=0){
               layers[45].setPalette(6);
            }
         }
         drawFrame(45, m, dx+b[2] - cameraX, dy+b[3] - cameraY, b[4]);
         if(b[6]==15 || b[6]==17 || b[6]==16) drawFrame(3, 48, dx+b[2] - cameraX, dy+b[3] - cameraY, b[4]);
      }
      // The frame choice on layer 45 is shared state, so it is reset for later draws.
      layers[45].setPalette(0);
   }

   private void drawWorldMap() {  // Entities behind the player, the player, then entities in front.
      graphics.setColor(0x000000);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);

      int dx = 0;
      int rangeX = bounds[2] - bounds[0];
      // Bounds narrower than the screen are centred. A range of 200 gives dx = -20, and black bars
      // are painted over 0..20 and 220..240 afterwards.
      if (240 > rangeX) {
         dx = -(240 - rangeX) / 2;
      }

      // This returns before cameraY is shifted, so the shift and its restore below stay paired.
      if (mapState == 11) {
         return;
      }

      if(bounds==boundsLimited) {
         layers[100].setPalette(chapterPalette(chapter));
      }else{
         layers[100].setPalette(0);
      }

      Camera.setPosition(0, cameraX, cameraY);
      // Everything in this frame is drawn with the camera 32 pixels higher; the shift is undone at
      // the end.
      cameraY -= 32;

      if (cameraX < 0)
         Camera.drawBackdrop(graphics, -dx, 32, 0);
      else
         Camera.drawBackdrop(graphics, dx, 32, 0);

      boolean showInfo = !pauseMenuOpen;

      if(mapState == 3 && mapStateTicks<25) {
         int tX = nodePositions[(chapter + 1) * 2];
         int tY = nodePositions[(chapter + 1) * 2 + 1];
         // Of the cursor and the target character, the one lower on screen is drawn second so it
         // overlaps the other.
         boolean targetInFront = tY > walkerY;
         drawEntities(true, dx, 0);
         if(targetInFront)drawFrame(1, playerAnim, dx+walkerX - cameraX, walkerY - cameraY, walkerFlip);
         else drawCharacter(tX, tY);
         if(!targetInFront)drawFrame(1, playerAnim, dx+walkerX - cameraX, walkerY - cameraY, walkerFlip);
         else drawCharacter(tX, tY);
         drawEntities(false, dx, 0);
      }else {
         drawEntities(true, dx, 0);
         drawFrame(1, playerAnim, dx+walkerX - cameraX, walkerY - cameraY, walkerFlip);
         drawEntities(false, dx, 0);
      }

      if (dx < 0) {
         graphics.setColor(0x000000);
         graphics.fillRect(0, 0, -dx, 320);
         graphics.fillRect(-dx + rangeX, 0, (240 - rangeX) / 2, 320);
      }

      if (dialogState != 0) {
         showInfo = false;
         updateDialog();
      }

      if (mapState == 1) {
         int col = layers[3].getFrameCount(5);

         int tX = 0;
         int tY = 0;
         if (isBranchSlot(activeSlot)) {
            tX = nodePositions[(chapter + 1) * 2];
            tY = nodePositions[(chapter + 1) * 2 + 1];
         } else {
            int dir = nodeSlot(activeSlot);
            tX = nodePositions[dir];
            tY = nodePositions[dir + 1];
         }

         if (mapStateTicks < col && activeSlot >= 0) {
            layers[3].paintAnimFrame(graphics, 5 , mapStateTicks, dx+tX - cameraX, tY - cameraY, 0);
         }
         boolean isLevel = activeSlot == 0 && levelUnlocked[1] == 0;

         if (isLevel) {
            drawScrollingMessage(0, getString(200), dx+tX - cameraX, tY - cameraY -50, 10, 1, 26, 17);
         }
      }

      int markerAnim = 0;
      int cell = cellIndex(selectedSlot);
      if (selectedSlot >= 0) {
         markerAnim = 18;
         int txt = 172;
         if (showInfo) {
            if (cellState(selectedSlot) != 0) {
               if (selectedSlot == 10) {
                  txt = 69;
               } else {
                  cell = cellIndex(selectedSlot);
                  if (selectedSlot > 10) {
                     txt = messageIdFor(cell);
                     drawCardSlots(cell, 132, 43);
                  } else {
                     // Node slots map to text ids 70 upward. From slot 6 on, one extra is added,
                     // so slot 4 gives 72, slot 6 gives 74 and id 73 is not used.
                     txt = 70 + (selectedSlot >= 6 ? ((selectedSlot >> 1) + 1) : (selectedSlot >> 1));
                  }
               }
            }
            // lastShownCell holds the last shown cell, so the info state resets once per selection
            // change.
            if (lastShownCell != cell) {
               // The selection changed: reset the per-selection info state.
               slideDistance = 0;
               slideDone = false;
               fxDone = false;
               animOffset = 0;
               slideInY = 0;
               needsInit = true;
               lastShownCell = cell;
            }
            int yy = 0;

            // These ids get a title line at the top, which pushes the wrapped text down to 25.
            if ((txt > 75 && txt != 172) || (txt >= 42 && txt <= 67)) {
               drawTextLine(0, getString(levelNameTextId(cell)), 120, 5, 1);
               yy = 25;
            } else {
               yy = 14;
            }

            drawWrappedText(graphics, getString(txt), 120, yy, 1, 2, 220, 0, 10, 5);
         }
      }

      if(showInfo) {
         cursorSprite.drawFrame(graphics,12,0,252,0);
         cursorSprite.drawFrame(graphics,0,37,266,0);
         drawNumber(savedPlayerStats[1], 52, 263, 2, 0);
         if (selectedSlot > 10 && selectedSlot!=18) {
            drawTextLine(0, getString(171), 235, 282, 24);
            if(cell>=0){
               drawTextLine(0, String.valueOf(bestLevelScores[cell]), 235, 300, 24);
            }
         }
      }
      if (mapState >= 4) { drawFrame(45, markerAnim, dx+mapCursorX - cameraX, mapCursorY - cameraY, 0); }

      // The transition is painted in the centred frame; fallbackX is shifted for that call only.
      fallbackX += dx;
      paintTransition();
      if(!pauseMenuOpen) {
         setSoftKeys(8, dialogState!=0?5:-1);
         drawSoftKeys();
      }
      fallbackX -= dx;
      cameraY += 32;
   }

    private static void drawCharacter(int x, int y) {
        int anim = 0;
        int frame = 0;
        int fc1 = layers[46].getFrameCount(1);
        int fc1p = layers[46].getFrameDuration(1, 0);
        int fc0 = layers[46].getFrameCount(1);
        int fc0p = layers[46].getFrameDuration(1, 0);
        int sc1 = layers[46].getFrameCount(1);
        int sc1p = layers[46].getFrameDuration(1, 0);
        int xcor = mapStateTicks;
        // Animation 13 runs once over fc0 * fc0p ticks, then animation 1 loops. With 4 frames of 2
        // ticks, tick 9 shows frame 0 of animation 1. From tick 20, animation 12 overrides both.
        if (xcor < fc0 * fc0p) {
            anim = 13;
            frame = (xcor / fc0p) % fc0;
        } else {
            int xcor2 = xcor - (fc0 * fc0p);
            anim = 1;
            frame = (xcor2 / fc1p) % fc1;
        }
        if (mapStateTicks >= 20) {
            int xcor3 = mapStateTicks - 20;
            anim = 12;
            frame = (xcor3 / sc1p) % sc1;
        }
        boolean faceRight = false;
        if (x - walkerX > 0) {
            faceRight = true;
        }
        if (walkerX - x > 0) {
            walkerFlip |= 1;
        }
        int rx = x - cameraX;
        if (progressStage == 1) {
            rx = (x - cameraX) + 32;
        }
        // In partner mode both figures move 32 px right and the partner is drawn another 32 px
        // beyond. Its animation is 6 for 13, 1 for 12 and 0 otherwise.
        if (progressStage == 1) {
            int partnerAnim = 0;
            if (anim == 13) {
                partnerAnim = 6;
            } else if (anim == 12) {
                partnerAnim = 1;
            }
            layers[49].paintAnimFrame(GameCanvas.graphics, partnerAnim, frame, rx + 32, y - cameraY, faceRight ? 1 : 0);
        }
        layers[46].paintAnimFrame(GameCanvas.graphics, anim, frame, rx, y - cameraY, faceRight ? 1 : 0);
    }

    /**
     * Maps a cell number to a cellFlags index. Negative gives -1. Below 10 it is (i >> 1) * 4, so
     * i = 7 gives 12. From 11 on it is ((i - 11) >> 1) + cellRow * 4, so i = 13 with cellRow 2
     * gives 9.
     */
    private static int cellIndex(int i) {
        if (i < 0) {
            return -1;
        }
        if (i < 10) {
            int iz = i >> 1;
            return iz * 4;
        }
        int iz2 = i - 11;
        return (iz2 >> 1) + (chapter * 4);
    }

    /**
     * 2 when the cell's flag is set and the following one is clear, 1 when both are set, 0
     * otherwise. Cell 10 is answered before cellIndex is called. The index read is iz + 1, so iz
     * must stay at or below 26 for the 28 flags.
     */
    private int cellState(int i) {
        if (i == 10) {
            return 1;
        }
        int iz = cellIndex(i);
        if (iz < 0) {
            return 0;
        }
        if (levelUnlocked[iz] == 1) {
            if (levelUnlocked[iz + 1] == 0) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    private static void drawCardSlots(int level, int baseX, int bottomOffset) {
        if (isGameMode()) {
            return;
        }
        int[] startOffsets = {-200, -90, -10};
        // Nothing is drawn for negative entries, for every fourth entry (3, 7, 11, 15) or for 16.
        if (level < 0 || (level + 1) % 4 == 0 || level == 16) {
            return;
        }
        if (level < 16) {
            // cardValues has 7 entries per slot group. The first holds the filled count; empty
            // slots are drawn from that count up to 3, then the filled slots.
            int cardBase = level * 7;
            int i = cardValues[cardBase];
            int ix2 = 0;
            while (i < 3) {
                slotX = startOffsets[i] + animOffset;
                // Slots slide in from startOffsets and stop at their 45 px grid position.
                // animOffset grows 32 per frame until the first filled slot reaches its place.
                // With no filled slots fxDone is never set here.
                if (slotX >= baseX + (ix2 * 45)) {
                    slotX = baseX + (ix2 * 45);
                }
                layers[6].paintAnimFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter % layers[6].getFrameCount(2), slotX, 320 - bottomOffset, 0);
                i++;
                ix2++;
            }
            // Palette 1 marks filled slots. Palette 0 is restored so later draws of sprite 6 are
            // unchanged.
            layers[6].setPalette(1);
            int i2 = 0;
            while (i2 < cardValues[cardBase]) {
                slotX = startOffsets[i2] + animOffset;
                if (slotX >= baseX + (ix2 * 45)) {
                    slotX = baseX + (ix2 * 45);
                    if (i2 == 0) {
                        fxDone = true;
                    }
                }
                layers[6].paintAnimFrame(GameCanvas.graphics, 22, GameCanvas.frameCounter % layers[6].getFrameCount(22), slotX, 320 - bottomOffset, 0);
                i2++;
                ix2++;
            }
            if (!fxDone) {
                animOffset += 32;
            }
            layers[6].setPalette(0);
        }
    }

    public static void drawLevelMenu(int cmap, boolean bfree, boolean bCrd) {
        // -1 stands for the current level.
        if (cmap == -1) {
            cmap = currentLevel;
        }
        if (bfree) {
            int[] startOffsets = {-200, -90, -10};
            int irot = cmap * 7;
            int i = cardValues[irot];
            int ix = 0;
            while (i < 3) {
                slotX = startOffsets[i] + animOffset;
                if (slotX >= 132 + (ix * 45)) {
                    slotX = 132 + (ix * 45);
                }
                layers[6].paintAnimFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter % layers[6].getFrameCount(2), slotX, 277, 0);
                i++;
                ix++;
            }
            layers[6].setPalette(1);
            int i2 = 0;
            while (i2 < cardValues[irot]) {
                slotX = startOffsets[i2] + animOffset;
                if (slotX >= 132 + (ix * 45)) {
                    slotX = 132 + (ix * 45);
                    if (i2 == 0) {
                        fxDone = true;
                    }
                }
                layers[6].paintAnimFrame(GameCanvas.graphics, 22, GameCanvas.frameCounter % layers[6].getFrameCount(22), slotX, 277, 0);
                i2++;
                ix++;
            }
            if (!fxDone) {
                animOffset += 32;
            }
            layers[6].setPalette(0);
        }
        if (bCrd) {
            drawTextLine(0, GameCanvas.getString(171), 178, 282, 17);
            if (currentLevel >= 0) {
                drawTextLine(0, String.valueOf(bestLevelScores[cmap]), 178, 300, 17);
            }
        }
    }

    private static void abortGame() {
        // A failure in runLoadStep(-5) is logged so clearing the actors and resetting still run.
        try {
            runLoadStep(-5);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        Actor.clearAll();
        resetGame(false);
    }

    // Runs one step of resource loading, selected by loadStep.
    private static void loadWorldMapStep() {
        if (loadStep == 1) {
            entities = new short[4000][];
            entityCount = 0;
            layerMask = 633318697600076L;
            GameCanvas.openPack("/23");
            // Sprite 100 must exist here because step 2 passes it to Camera.loadLayer.
            ensureSpriteSheet(100, 0, false, true);
            Camera.init(240, 320, 16, 16);
            return;
        }
        if (loadStep == 2) {
            byte[] header = GameCanvas.readPackEntry(1);
            Camera.loadLayer(0, header, GameCanvas.readPackEntry(2), GameCanvas.readPackEntry(3), layers[100], true, 16, 0, 0);
            Camera.setPosition(0, 0, 0);
            // The map size is read as two shorts at offsets 0 and 2 of pack entry 1.
            mapWidthTiles = GameCanvas.readShort(header, 0);
            mapHeightTiles = GameCanvas.readShort(header, 2);
            return;
        }
        if (loadStep == 4) {
            loadObjects(4);
            GameCanvas.closePack();
            return;
        }
        if (loadStep == 5) {
            try {
                runLoadStep(5);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        if (loadStep == 6) {
            try {
                actorList = new Actor2[3];
                GameCanvas.openPack("/2");
                actorList[0] = new Actor2();
                actorList[0].load(GameCanvas.readPackEntry(0), 0);
                actorList[0].state = 1;
                actorList[0].setColor(1, 5904216);
                actorList[0].setColor(2, 525720);
                // Load mode 1 is set on every sprite before steps 7 and 8 cache their images.
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        layers[i].setLoadMode(1);
                    }
                }
                return;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return;
            }
        }
        if (loadStep == 7) {
            try {
                // Bits 0–27 of layerMask choose the sprites cached here; step 8 handles bits
                // 28–56.
                for (int i2 = 0; i2 < 28; i2++) {
                    if ((layerMask & (1L << i2)) != 0L) {
                        // Sprite 1 caches only palette 0 and keeps its data. Others cache every
                        // palette, then free their data.
                        if (i2 == 1) {
                            layers[i2].buildCache(0, 0, -1, -1);
                        } else {
                            for (int j = 0; j < layers[i2].paletteCount; j++) {
                                layers[i2].buildCache(j, 0, -1, -1);
                            }
                            layers[i2].freeData();
                        }
                    }
                }
                return;
            } catch (Exception ex3) {
                ex3.printStackTrace();
                return;
            }
        }
        if (loadStep == 8) {
            try {
                for (int i3 = 28; i3 < 57; i3++) {
                    if ((layerMask & (1L << i3)) != 0L) {
                        if (i3 == 1) {
                            layers[i3].buildCache(0, 0, -1, -1);
                        } else {
                            for (int j2 = 0; j2 < layers[i3].paletteCount; j2++) {
                                layers[i3].buildCache(j2, 0, -1, -1);
                            }
                            layers[i3].freeData();
                        }
                    }
                }
            } catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    static boolean isGameMode() {
        // Game mode means any mode other than 1.
        return ((MoMIDlet) GloftCAOF.instance).getGameMode() != 1;
    }

    /**
     * The elapsed time is clamped, so the first call after resetTimer (lastTickTime 0), a
     * backwards clock or a gap over 500 ms takes nothing off timeRemaining.
     */
    private static boolean timeExpired() {
        int dt = (int) (System.currentTimeMillis() - lastTickTime);
        lastTickTime = System.currentTimeMillis();
        if (dt < 0 || dt > 500) {
            dt = 0;
        }
        timeRemaining -= dt;
        return timeRemaining <= 0;
    }

    public static boolean canUseSms() {
        // SMS needs a non-empty SMSC property, non-game mode and IGP support.
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        return smsc != null && smsc.length() > 0 && !isGameMode() && ((MoMIDlet) GloftCAOF.instance).IGPSupport();
    }

    private static void resetTimer() {
        // A zero start time makes the next delta far exceed 500 ms, so timeExpired drops it
        // instead of charging it.
        lastTickTime = 0L;
        timeRemaining = demoTime;
    }

    private static boolean isActionKey(int keyCode) {
        if (!isGameMode()) {
            return false;
        }
        return keyCode == 81 || keyCode == 76 || keyCode == 82;
    }

    private static void vibrateFor(int timeout) {
        // MIDP vibrate takes a duration in milliseconds.
        Display.getDisplay(GloftCAOF.instance).vibrate(timeout);
    }
}
