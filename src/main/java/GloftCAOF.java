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
    static g game = null;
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
                this.game = new g(this, Display.getDisplay(this));
            }
            this.game.b_2();
        }
    }

    public final void pauseApp() {
        if (this.game != null) {
            this.game.a_2();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (this.game != null) {
            i.i();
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
            this.game = new g(this, Display.getDisplay(this));
            ((i) this.game).f();
            this.game.b_2();
        }
        // Resets positions from f_7 (indices M and M+4) only when g.b_10() is false and i.bi is 7.
        if (!g.b_10() && i.bi == 7) {
            g.b_16 = e.a_6() && g.c_9();
            g.d_3();
            g.e_7[g.F] = 0;
            g.M = 0;
            g.Q = 0;
            g.N = g.f_7[g.M];
            g.O = g.f_7[g.M + 4];
        }
        // The canvas must be current before full-screen mode is set and b_2 runs.
        Display.getDisplay(this).setCurrent(this.game);
        ((Canvas) this.game).setFullScreenMode(true);
        this.game.b_2();
    }

    public static void restart() {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        // Setting suspended keeps startApp from resuming the game while MScreen is shown.
        suspended = true;
        game.a_2();

        screen.start();
    }

    public static void showScreen(int type) {
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        suspended = true;
        game.a_2();
        screen.show(type);
    }

    public final void eventAction(int type, String data) {
        screen.eventAction(type, data);
    }

    public final void commandAction(Command command) {
        screen.commandAction(command);
    }
}
