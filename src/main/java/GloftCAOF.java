/*
 * Connects the MIDlet lifecycle to two views: an MScreen created in the constructor and a
 * GameEngine canvas created on first need. The static flags started and suspended decide which
 * view startApp revives. resumeToMIDlet hands control to the engine and clears suspended. restart
 * and showScreen pause the engine, set suspended, and give control back to the screen.
 */
import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class GloftCAOF extends MoMIDlet {
    public static MScreen screen = null;
    public static boolean started = false, suspended = false;
    static GameEngine game = null;
    static GloftCAOF instance = null;

    public GloftCAOF() {
        instance = this;
        screen = new MScreen(this);
        started = false;
        suspended = true;
    }

    /**
     * The first call only shows the first screen. Later calls resume the engine only when not
     * suspended, creating it if it is still null; while suspended they do nothing.
     */
    public final void startApp() {
        if (!started) {
            started = true;
            screen.showFirstScreen();
        }
        else if (!suspended) {
            if (game == null) {
                game = new GameEngine(this, Display.getDisplay(this));
            }
            game.onResume();
        }
    }

    public final void pauseApp() {
        if (game != null) {
            game.onPause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // GameCanvas.quit runs only if an engine was created.
        if (game != null) {
            GameCanvas.quit();
        }
    }

    public final void resumeToMIDlet() {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }

        suspended = false;
        // On the first hand-back the engine is created, started and resumed here, then resumed
        // again below.
        if (game == null) {
            game = new GameEngine(this, Display.getDisplay(this));
            game.start();
            game.onResume();
        }
        // Resets positions from visibleItemIds (indices anchorIndex and anchorIndex+4) only when GameEngine.isGameMode() is false and GameCanvas.gameState is 7.
        if (!GameEngine.isGameMode() && GameCanvas.gameState == 7) {
            GameEngine.promoAvailable = PointerHandler.isEnabled() && GameEngine.canUseSms();
            GameEngine.enterMenu();
            GameEngine.menuCursor[GameEngine.stackTop] = 0;
            // anchorIndex is set to 0, so the next lines read entries 0 and 4, and visibleItemIds
            // needs at least five entries.
            GameEngine.anchorIndex = 0;
            GameEngine.listScrollY = 0;
            GameEngine.windowTopItem = GameEngine.visibleItemIds[GameEngine.anchorIndex];
            GameEngine.windowBottomItem = GameEngine.visibleItemIds[GameEngine.anchorIndex + 4];
        }
        // The canvas must be current before full-screen mode is set and onResume runs.
        Display.getDisplay(this).setCurrent(game);
        game.setFullScreenMode(true);
        game.onResume();
    }

    public static void restart() {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        // Setting suspended stops startApp from resuming the engine while the screen is shown;
        // game must already be non-null or onPause throws.
        suspended = true;
        game.onPause();

        screen.start();
    }

    public static void showScreen(int type) {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        suspended = true;
        game.onPause();
        screen.show(type);
    }

    /**
     * Events and commands are forwarded to the screen.
     */
    public final void eventAction(int type, String data) {
        screen.eventAction(type, data);
    }

    public final void commandAction(Command command) {
        screen.commandAction(command);
    }
}
