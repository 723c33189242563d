import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas {
	static int pendingState = -1;
	static int tempState;
	static int popupValue;
	static byte[] rawData;
	static byte[] saveData;
	static short[][] tableData;
	static int drawMode;
	static int storyTick = 0;
	static int selectedItem = -1;
	static int currentStage;
	static int currentLevel;
	static int defaultDelay = 20;
	static int pendingItem = -1;
	static byte[] headerBuffer = new byte[5];
	public static short[] cardValues = new short[210];
	static int offsetX;
	static int offsetY;
	static int scrollX;
	static int scrollY;
	static int scrollSpeed;
	static int scrollLimit;
	public static byte[] dataBlob;
	public static byte[] levelData;
	public static Sprite backgroundSprite;
	public static Sprite cursorSprite;
	public static Sprite cursor;
	public static int[][] gridData;
	static int targetX;
	static int targetY;
	static int targetWidth;
	static int targetHeight;
	static boolean hasNotice = false;
	static boolean inMenuMode;
	static int selectionX;
	static int selectionY;
	static int panelWidth = 80;
	static int panelHeight = 50;
	static Image copyrightImage = null;
	static int stackTop = 0;
	static int[] stateStack;
	static int[] menuCursor;
	static int blinkTimer = 0;
	static int introTimer = 0;
	static int outroTimer = 0;
	static int resultTimer = 0;
	static int waitTimer = 0;
	static final short[][] menuTable;
	static boolean introDone;
	static boolean needsRedraw;
	static int actionCounter;
	static int lastIndex;
	int menuSelection = 0;
	static boolean firstRun;
	static boolean goBack;
	long lastTimeMs;
	static int[] isMenuItemDisabled;
	public static int menuBackgroundFrame;
	static int savedCursor;
	static int[][] levelLayout;
	public static String[] languageCodes;
	public static boolean hasFullVersion;
	static long frameTimeMs;
	static int hitCombo;
	static int deathCount;
	static boolean hasEvent;
	public static int coins;
	public static boolean statsSaved;
	public static boolean isLocked;
	public static int bestScore;
	static final int[] cellOffsets;
	static boolean confirmDialogOpen;
	public static int menuIndex;
	static boolean needsInit;
	static long introStartTime;
	static byte[] selectedMenuItem;
	static Sprite[] layers;
	static String currentImagePath;
	static Sprite fadeSprite;
	public static int[][] itemFlags;
	public static String[] itemLabels;
	public static int pendingCommand;
	static int buttonState;
	static int keyMask;
	static boolean titleShown;
	public static int[] stageAssetIds;
	public static int fxTimer;
	static int maxLineWidth;
	public static long unlockMask;
	public static int animOffset;
	public static boolean fxDone;

	/**
	 * Restores the cursor saved in savedCursor into the current stack level, so the menu reopens
	 * on the same item.
	 */
	static void enterMenu()
	{
		loadSprites();
		gameState = 7;
		menuCursor[stackTop] = savedCursor;
	}

	private static void loadResourceTable()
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
		loadResourceTable();
		loadCoreAssets();
		// Maps each of the seven language menu rows to a resource index, which resourceName turns
		// into a font path; the menu code relies on exactly seven entries.
		selectedMenuItem = new byte[7];
		selectedMenuItem[0] = 0;
		selectedMenuItem[1] = 1;
		selectedMenuItem[2] = 2;
		selectedMenuItem[3] = 3;
		selectedMenuItem[4] = 4;
		selectedMenuItem[5] = 6;
		selectedMenuItem[6] = 11;
		Sprite.allocateCaches(2);
		Sprite.setCacheSize(0, 100);
		Sprite.setCacheSize(1, 100);
		loadMenuSprites();
		Camera.setup(12);
		loadGameState();
		gameState = 3;
		// goBack is taken from inMenuMode only if it is not already set, and inMenuMode is then
		// always cleared.
		if (!goBack)
		{
			goBack = inMenuMode;
			inMenuMode = false;
		}
		PointerHandler.init(midlet, this, 240, 320);
		isMenuItemDisabled = new int[] {0, 21, 32, 23, 24, 25, 0, 0, 21, 0, 23, 25, 24, 0, 32, 32, 32, 32, 25, 26};
		hasNotice = PointerHandler.isEnabled() && canUseSms();
		// menuTable[0] must have at least five entries; one flag pair and one empty label are kept
		// per entry beyond the first five.
		itemFlags = new int[menuTable[0].length - 5][2];
		itemLabels = new String[menuTable[0].length - 5];
		for(int i = 0; i < (menuTable[0].length - 5); i++)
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
				setFillColor(0);
				clearRect(0, 0, 240, 320);

				layers[0].paintFrame(graphics, 0,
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
		boolean isPadActive = Camera.isActive(0);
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
		String text = getString(34);
		int w_text = measureWidth(text, 0, -1);

		// Clips to the band around the blinking prompt, so only that band is repainted each frame.
		graphics.setClip((240 - w_text) / 2, 240, w_text, 55);
		// The prompt shows on 4 of every 10 frames (remainders 6 to 9); on the others the
		// background is repainted under the clip to erase it.
		if ((frameCounter % 10) > 5) {
			loadLanguageFont(currentImagePath, 0);
			drawWrappedText(graphics, getString(34), 120, 290, 33, 3, 240, 0, 10, 15);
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
		actionCounter = 0;
		currentImagePath = new StringBuffer().append("/").append(resourceName(selectedMenuItem[lastIndex])).toString();
		int platform = MoMIDlet.getPlatform();
		// On any platform other than 6 and 9 the full version flag is set, and on first run
		// language 0 is forced.
		if (platform != 6 && platform != 9)
			hasFullVersion = true;

		if(firstRun)
		{
			lastIndex = -1;
			// only the two-letter language code of the locale is compared
			String localCode = System.getProperty("microedition.locale").substring(0, 2);
			for(int i = 0; i < languageCodes.length; i++)
			{
				if(languageCodes[i].compareTo(localCode) == 0)
				{
					lastIndex = i;
					break;
				}
			}

			platform = MoMIDlet.getPlatform();
			if (platform != 6 && platform != 9)
			{
				hasFullVersion = true;
				lastIndex = 0;
			}

			// A matching language is saved and applied at once; with no match the language menu
			// (state 2) opens on its first row.
			if(lastIndex > -1)
			{
				saveGameState();
				currentImagePath = new StringBuffer().append("/").append(resourceName(selectedMenuItem[lastIndex])).toString();
				processState(1);
				if (goBack)
				{
					loadSprites();
					stateStack[stackTop] = 8;
					menuCursor[stackTop] = 1;
					gameState = 5;
				}
				else
				{
					// Pops the state stack and resumes the state stored in column 0 of menuTable
					// for that entry.
					--stackTop;
					gameState = menuTable[stateStack[stackTop]][0];
				}
				firstRun = false;
			}
			else
			{
				lastIndex = 0;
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

		loadLanguageFont(currentImagePath, 0);
		menuSelection = lastIndex;
		needsRedraw = true;
	}

	private void updateMainMenu()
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
			if (cursor == null)
			{
				openPack("/31");
				cursor = new Sprite();
				cursor.load(readPackEntry(56), 0);
				cursor.buildCache(0, 0, -1, -1);
				closePack();
			}

			backgroundSprite.paintAnimFrame(graphics, menuBackgroundFrame, 0, 120, 160, 0);
			currentImagePath = new StringBuffer().append("/").append(resourceName(selectedMenuItem[menuSelection])).toString();
			loadLanguageFont(currentImagePath, 0);
			drawTextLine(0, getString(10), 120, 48, 3);
			setPopup(0, (firstRun) ? -1 : 2);
			drawFrame();

			for(int i = 0; i < 7; i++)
			{
				// Each row is drawn in its own language font, so each language name shows in its
				// own script.
				loadLanguageFont(new StringBuffer().append("/").append(resourceName(selectedMenuItem[i])).toString(), 0);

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
					loadLanguageFont(new StringBuffer().append("/").append(resourceName(selectedMenuItem[i])).toString(), 0);
					// A partial redraw repaints only the selected row, within a 28-pixel band
					// starting 8 pixels above its text line.
					graphics.setClip(0, (73 + i * 25 - 8), 240, 28);
					backgroundSprite.paintAnimFrame(graphics, menuBackgroundFrame, 0, 120, 160, 0);
					int y = 73 + i * 25;
					int pix[] = drawCenteredWaveText(1, getString(11), 120, y, 4);
					int[] dims = new int[4];
					cursorSprite.getAnimRect(dims, 25, 0, 0, 0, 0);
					int cX = pix[0] - 14;
					int cX2 = pix[1] + 14;
					y += Sprite.getFontHeight() >> 1;
					// The cursor is drawn only on even blinkTimer values, so it blinks while the
					// timer counts down.
					if (blinkTimer % 2 == 0)
					{
						cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getAnimFrameCount(25), cX, y, 0);
						cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getAnimFrameCount(25), cX2, y, 0);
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
			backgroundSprite.paintAnimFrame(graphics, menuBackgroundFrame, 0, 120, 160, 0);
			drawFrame();
		}

		if ((fxTimer = pollKey()) >= 0)
		{
			if (fxTimer == 18 || fxTimer == 5)
			{
				lastIndex = menuSelection;
				saveGameState();
				currentImagePath = new StringBuffer().append("/").append(resourceName(selectedMenuItem[lastIndex])).toString();
				processState(1);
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
					gameState = menuTable[stateStack[stackTop]][0];
				}
				needsRedraw = true;
				firstRun = false;
				processState(11);
				playSound(1, 3);
			}
			else if (fxTimer == 19 && !firstRun)
			{
				currentImagePath = new StringBuffer().append("/").append(resourceName(selectedMenuItem[lastIndex])).toString();
				processState(1);
				--stackTop;
				gameState = menuTable[stateStack[stackTop]][0];
				menuSelection = lastIndex;
				needsRedraw = true;
			}
			else if (fxTimer == 1)
			{
				--menuSelection;
				// Selection wraps over the seven rows: up from 0 goes to 6 and down from 6 goes to
				// 0.
				if (menuSelection < 0)
					menuSelection = 6;
				needsRedraw = true;
			}
			else if (fxTimer == 2)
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
	private static int mapSlotA(int value)
	{
		if (value > 2)
			++value;

		return value + 1;
	}

	private static int slotOffsetB(int value)
	{
		return 26 + value;
	}

	private static int mapSlotC(int value)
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

	private static int textIdOffset(int value)
	{
		return 173 + value;
	}

	/**
	 * Same skip as mapSlotA, offset by 214: 0 maps to 215 and 3 maps to 219.
	 */
	private static int mapSlotShifted(int value)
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
			clearRect(0, 0, 240, 320);
			backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
			needsRedraw = false;
		}

		int frameIdx = mapSlotC(stageIndex);
		int id = layers[45].getFrameOfAnim(frameIdx, 0);

		int h = layers[45].getFrameWidth(id);
		int x = baseX - layers[45].getFrameOffsetX(id, 0);

		// The illustration is drawn only when frameIdx is 5 or less, which means stage indexes 0
		// to 3.
		if (storyTick > 1 && frameIdx <= 5)
			layers[45].paintAnimFrame(graphics, frameIdx, 0, x + (240 - h) / 2, 160, 0);

		// Story text exists only for levels below 18.
		if (storyTick > 1 && currentLevel < 18)
			drawWrappedText(graphics, getString(messageIdFor(currentLevel)), 120, 60, 1, 0, 220, 0, 30, 5);

		graphics.setClip(0, 210, 240, 30);
		backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
		drawSlotList(currentLevel, 77, 80);

		graphics.setClip(0, 260, 240, 60);
		backgroundSprite.paintAnimFrame(graphics, 1, 0, 120, 160, 0);
		if (actionCounter != 10)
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
		clearRect(0, 0, 240, 320);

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

	private void updateStage()
	throws Exception
	{
		if (actionCounter == 0)
		{
			// sprite sets 6 and 45 always stay loaded
			unlockMask = 35184372088896L;
			// Uses the even entry of stageAssetIds for each stage; the id must be below 64 to fit
			// the mask.
			unlockMask |= 1L << stageAssetIds[currentStage << 1];
			// frameTimeMs holds a snapshot of the mask here; it is not a time while loading.
			frameTimeMs = unlockMask;
			processState(5);
			selectionX = -1;
			selectionY = -1;
		}
		actionCounter = processState(actionCounter);
		if (actionCounter > 0)
		{
			// Drawing errors are swallowed so that loading keeps advancing.
			try
			{
				drawStoryPage(currentStage);
			}
			catch (Exception ex)
			{
			}
		}

		if (actionCounter == 10)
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
					// unlockMask.
					if ((frameTimeMs & (1L << i)) != 0L && (unlockMask & (1L << i)) == 0L)
					{
						layers[i] = null;
					}
				}
				frameTimeMs = 0L;

				needsRedraw = true;
			}
			--actionCounter;
		}
		else if (actionCounter == 0)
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

	private void updateSlideIn()
			throws Exception {
		boolean transitionComplete = false;
		// Bars close from the top and bottom, 3 pixels per frame, until they meet at 160 (half of
		// 320). From 0, hitCombo reaches 162 after 54 frames, and the next call clamps it and
		// completes.
		if (deathCount >= 160)
		{
			deathCount = 160;
			transitionComplete = true;
		}
		if (!transitionComplete)
		{
			hitCombo += 3;
			deathCount = hitCombo;
			// Records the last frame the bars grew; the restart below waits 10 frames after that.
			introStartTime = frameCounter;
		}

		graphics.setColor(0);
		graphics.setClip(0, 0, 240, deathCount);
		clearRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - hitCombo), 240, deathCount);
		clearRect(0, 0, 240, 320);

		if (transitionComplete) {
			if (Actor.stats[1] <= 0) {
				graphics.setClip(0, 0, 240, 320);
				clearRect(0, 0, 240, 320);
				if (Actor.stats[1] <= 0)
					drawTextLine(0, getString(24), 120, 30, 33);

				drawPanel(1, 70, 120, 100, 4);
				updateResultMenu();

				return;
			} else {
				if (isGameMode()) {
					GloftCAOF.notifyMenuReturn();
					resetToMenu();
					return;
				} else {
					if (frameCounter - introStartTime >= 10) {
						startNewGame(true);
						hasEvent = true;
						hitCombo = 160;
						deathCount = 160;
					}
				}
			}
		}
	}

	private static void updateSlideOut()
			throws Exception {
		boolean isComplete = false;
		if (deathCount >= 160) {
			deathCount = 160;
			isComplete = true;
		}
		if (!isComplete) {
			// The same closing as updateSlideIn, but at 14 pixels per frame, so it closes in 12
			// frames (168).
			hitCombo += 14;
			deathCount = hitCombo;
			introStartTime = frameCounter;
		}

		graphics.setColor(0);
		graphics.setClip(0, 0, 240, deathCount);
		clearRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - hitCombo), 240, deathCount);
		clearRect(0, 0, 240, 320);

		if (isComplete) {
			graphics.setClip(0, 0, 240, 320);
			clearRect(0, 0, 240, 320);
			drawTextLine(0, getString(232), 120, 160, 3);
			if ((frameCounter % 10) > 5) {
				drawWrappedText(graphics, getString(241), 120, 305, 33, 0, 240, 0, 10, 5);
			}
			fxTimer = pollKey();
			if (fxTimer >= 0) {
				if (maxLineWidth >= 0) {
					maxLineWidth = -1;
				}
				// Confirm is ignored once stackTop reaches 10, so pushing onto stateStack stays in
				// bounds.
				if ((fxTimer == 18 || fxTimer == 5) && stackTop < 10) {
					if ( hasNotice ) {
						openEndScreen();
					} else {
						gameState = 13;
						actionCounter = -10;
						loadSprites();
						pendingState = 23;
						stateStack[++stackTop] = 5;
					}
					hitCombo = 0;
					deathCount = 0;
				}
				needsRedraw = true;
				clearKeys();
			}
		}
	}

	private void updateResultMenu() {
		int[] yTable = new int[]{200, 230};
		int pix[] = null;
		graphics.setClip(0, 0, 240, 320);
		drawTextLine(2, getString(235), 120, 160, 17);
		// coins serves as the selected row here and must be 0 or 1; pix is only filled for the
		// selected row.
		for(int i = 0; i < 2; i++)
		{
			if(isPressedIn(50, yTable[i] - 15 + 5, getScreenWidth() - 100, 30))
			{
				// A tap on the selected row confirms it, and a tap on the other row only selects
				// it.
				if(coins == i)
				{
					keyPressed(-5);
					keyReleased(-5);
					pendingCommand_clear();
				}
				else
				{
					coins = i;
				}
			}
			if(coins == i)
			{
				try
				{
					pix = drawCenteredWaveText(coins == i ? 1 : 0, getString(6 + i), 120, yTable[i], 4);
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
		int y2 = yTable[coins] + 5;
		cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getAnimFrameCount(25), cX, y2, 0);
		cursorSprite.paintAnimFrame(graphics, 25, frameCounter % cursorSprite.getAnimFrameCount(25), cX2, y2, 0);

		fxTimer = pollKey();
		if (fxTimer >= 0)
		{
			if ((fxTimer == 18 || fxTimer == 5) && stackTop < 10)
			{
				try
				{
					loadGameState();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				if (coins == 1)
				{
					resetToMenu();
				}
				else
				{
					// A retry raises headerBuffer[1] to at least 3.
					if (headerBuffer[1] < 3)
					{
						headerBuffer[1] = 3;
					}
					gameState = 13;
					actionCounter = -10;
					pendingState = 10;
					introDone = false;
				}

				hitCombo = 0;
				deathCount = 0;
				resultTimer = 0;
				resultTimer = 0;
			}
			if (fxTimer == 1)
			{
				// Up and down both toggle between the two rows.
				coins = (++coins) % 2;
			}
			else if (fxTimer == 2)
			{
				coins = (++coins) % 2;
			}

			needsRedraw = true;

			clearKeys();
		}
	}

	private static void shrinkTransition()
	{
		// Opens the bars 18 pixels per frame; hasEvent clears once they are fully open.
		hitCombo -= 18;
		deathCount = hitCombo;
		if (deathCount <= 0) {
			hitCombo = 0;
			deathCount = 0;
			hasEvent = false;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, deathCount);
		clearRect(0, 0, 240, 320);
		graphics.setClip(0, (320 - hitCombo), 240, deathCount);
		clearRect(0, 0, 240, 320);
	}

	private void updateConfirmScreen()
			throws Exception
	{
		if (isGameMode())
		{
			GloftCAOF.notifyMenuReturn();
			resetToMenu();
			return;
		}

		clearNegativeKeys();
		fillTiledBackground(0, 0, 240, 320, 1759496611);
		int pix[] = new int[3];
		// bestScore is used as the phase of this screen: 0 shows the title, 1 slides in the stat
		// rows and 2 shows everything at rest.
		switch (bestScore)
		{
			case 0:
			{
				fadeSprite.selectPalette(1);
				fxDone = true;
				isLocked = false;
				int unused = 0;
				drawSineTextX(getString(168), fadeSprite, 120, 20, -1, 240, 120, 4);
				if(titleShown)
				{
					++bestScore;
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
					++bestScore;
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
			headerBuffer[1] = (byte) Actor.stats[1];
			headerBuffer[0] = (byte) Actor.player.progress;

			// gameState is restored after the call, so this screen stays active.
			int backBi = gameState;
			advanceStage(true);
			gameState = backBi;
		}

		if (isKeyPressed(5))
		{
			// Pressing before the dialog opens skips to phase 2, with the rows at rest.
			if (!confirmDialogOpen)
			{
				bestScore = 2;
				animOffset = 0;
				fxDone = true;
				clearKeys();
			}
			else
			{
				animOffset = 0;
				fxDone = false;

				isLocked = false;
				bestScore = 0;
				confirmDialogOpen = false;
				advanceStage(true);
				needsInit = true;
				buttonState = 0;
				statsSaved = false;
			}
		}
		if (!fxDone)
			animOffset += 15;
	}

	private static boolean drawStatRows(int y, int[] pix, int typeFace) throws Exception {
		int color = 0;
		int typeFont = 0;
		int numIcons[] = {
				0,
				3,
				2
		};
		// cardValues holds 7 entries per level across 210 slots, so currentLevel must be below 30.
		int numberValues[] = {
				Actor.stats[2],
				Actor.stats[1],
				(3 - cardValues[currentLevel * 7])
		};

		int numbersValues[] = {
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
		int o_pixX[] = new int[cellOffsets.length];
		for(int j = 0; j < cellOffsets.length; j++)
		{
			o_pixX[j] = cellOffsets[j];
		}

		// each row slides in from the right until its cells reach their resting columns
		for(int i = 0; i < 3; i++)
		{
			// With y = 20 the icons sit at 80, 120 and 160, and the text sits 15 pixels higher.
			int row = y + (40 * (i + 1));

			int iconX;
			if (bestScore == 1)
			{
				iconX = pixX[i] - animOffset;
				if (iconX <= o_pixX[0])
				{
					iconX = o_pixX[0];
					// Only the third row reaching its resting column ends the slide.
					if (i == 2)
						fxDone = true;
				}
			}
			else
			{
				iconX = o_pixX[0];
			}
			layers[6].paintAnimFrame(graphics, numIcons[i], frameCounter % layers[6].getAnimFrameCount(numIcons[i]), iconX, row, 0);

			int valueX;
			if (bestScore == 1)
			{
				valueX = pixX[i] - animOffset;
				if (valueX <= o_pixX[1])
					valueX = o_pixX[1];
			}
			else
			{
				valueX = o_pixX[1];
			}

			row -= 15;

			drawTextLine(typeFace, String.valueOf(numberValues[i]), valueX, row, 24);

			int timesX;
			if (bestScore == 1)
			{
				timesX = pixX[i] - animOffset;
				if (timesX <= o_pixX[2])
					timesX = o_pixX[2];
			}
			else
			{
				timesX = o_pixX[2];
			}

			drawTextLine(typeFace, "X", timesX, row, 20);

			int factorX;
			if (bestScore == 1)
			{
				factorX = pixX[i] - animOffset;
				if (factorX <= o_pixX[3])
					factorX = o_pixX[3];
			}
			else
			{
				factorX = o_pixX[3];
			}

			drawTextLine(typeFace, String.valueOf(numbersValues[i]), factorX, row, 24);

			int equalsX;
			if (bestScore == 1)
			{
				equalsX = pixX[i] - animOffset;
				if (equalsX <= o_pixX[4])
					equalsX = o_pixX[4];
			}
			else
			{
				equalsX = o_pixX[4];
			}

			drawTextLine(typeFace, "=", equalsX, row, 20);

			int resultX;
			if (bestScore == 1)
			{
				resultX = pixX[i] - animOffset;
				if (resultX <= o_pixX[5])
					resultX = o_pixX[5];
			}
			else
			{
				resultX = o_pixX[5];
			}

			// For example, a third row with cardValues = 1 gives (3 - 1) * 200 = 400.
			pix[i] = numberValues[i] * numbersValues[i];

			drawTextLine(typeFace, String.valueOf(pix[i]), resultX, row, 24);
		}
		return fxDone;
	}

}
