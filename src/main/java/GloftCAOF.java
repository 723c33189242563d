import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * MIDlet entry point: shows the MScreen front screens first and hands the display to the game
 * canvas only after resumeToMIDlet clears suspended.
 */
public class GloftCAOF extends MoMIDlet {
    public static MScreen screen = null;
    public static boolean started = false, suspended = false;
    static GameEngine game = null;
    static GloftCAOF instance = null;

    /**
     * Starts suspended so startApp does not build the game until resumeToMIDlet runs.
     */
    public GloftCAOF() {
        this.instance = this;
        this.screen = new MScreen(this);
        this.started = false;
        this.suspended = true;
    }

    public final void startApp() {
        // The first call only shows the front screen; later calls resume the game only when not
        // suspended.
        if (!this.started) {
            this.started = true;
            this.screen.showFirstScreen();
        }
        else if (!this.suspended) {
            if (this.game == null) {
                this.game = new GameEngine(this, Display.getDisplay(this));
            }
            this.game.onExit();
        }
    }

    public final void pauseApp() {
        if (this.game != null) {
            this.game.onEnter();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (this.game != null) {
            GameCanvas.quit();
        }
    }

    public final void resumeToMIDlet() {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }

        // Clearing suspended here lets later startApp calls restart the game canvas.
        this.suspended = false;
        if (this.game == null) {
            this.game = new GameEngine(this, Display.getDisplay(this));
            ((GameCanvas) this.game).start();
            this.game.onExit();
        }
        // Resets positions from visibleItemIds (indices anchorIndex and anchorIndex+4) only when GameEngine.isGameMode() is false and GameCanvas.gameState is 7.
        if (!GameEngine.isGameMode() && GameCanvas.gameState == 7) {
            GameEngine.promoAvailable = PointerHandler.isEnabled() && GameEngine.canUseSms();
            GameEngine.enterMenu();
            GameEngine.menuCursor[GameEngine.stackTop] = 0;
            GameEngine.anchorIndex = 0;
            GameEngine.listScrollY = 0;
            GameEngine.windowTopItem = GameEngine.visibleItemIds[GameEngine.anchorIndex];
            GameEngine.windowBottomItem = GameEngine.visibleItemIds[GameEngine.anchorIndex + 4];
        }
        // The canvas must be current before full-screen mode is set and onExit runs.
        Display.getDisplay(this).setCurrent(this.game);
        ((Canvas) this.game).setFullScreenMode(true);
        this.game.onExit();
    }

    public static void restart() {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        // Setting suspended keeps startApp from resuming the game while MScreen is shown.
        suspended = true;
        game.onEnter();

        screen.start();
    }

    public static void showScreen(int type) {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        suspended = true;
        game.onEnter();
        screen.show(type);
    }

    public final void eventAction(int type, String data) {
        screen.eventAction(type, data);
    }

    public final void commandAction(Command command) {
        screen.commandAction(command);
    }
}
