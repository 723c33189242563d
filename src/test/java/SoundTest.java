import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound and vibration with the project's JAD (MVIBRATE true, VIBRATIONTIME 150). The tests share one
 * game (one JVM per test class) and run in name order, each going on from where the last one left it.
 * This host has no audio output, so a sound shows as SoundManager.started, the sound each channel
 * was last started with.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
	static final List<Integer>	vibrations	= new Vector<>();

	@BeforeClass
	public static void startAtTheSoundQuestion()
	{
		start("GloftCAOF.jad");
	}

	/** Host.play with the given JAD, up to the sound question, recording vibrations. */
	static void start(String jad)
	{
		Host.start("en-US", jad);
		recordVibrations();
		Host.pressFrontScreen();
		Host.waitFor(() -> GameCanvas.gameState == 5, 20000);
	}

	/** Wraps MicroEmulator's device, whose vibrate() does nothing, to record each length asked for. */
	static void recordVibrations()
	{
		Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
	}

	/** Moves the cursor down to the entry of itemTable row `row` and selects it. */
	static void select(int row)
	{
		for (int i = 0; i < 12 && Host.entry() != row; i++)
			Host.key(-2);
		assertEquals(row, Host.entry());
		Host.key(-5);
	}

	@Test
	public void a_yesAtStartPlaysTheMenuMusicAndSelectingPlaysTheEffect()
	{
		assertEquals(12, Host.entry()); // "Yes" is the default answer
		Host.key(-5);
		assertTrue(GameEngine.soundOn);
		assertEquals(9, SoundManager.started[0]);
		Host.waitFor(() -> GameCanvas.gameState == 6, 5000);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 7, 5000);
		select(2); // Options
		assertEquals(18, GameCanvas.gameState);
		assertEquals(3, SoundManager.started[1]);
	}

	@Test
	public void b_soundOffStopsItAndAPauseByTheHostKeepsItOff() throws Exception
	{
		select(16); // "Sound On" becomes "Sound Off"
		assertFalse(GameEngine.soundOn);
		assertEquals(1, GameEngine.musicToggle);
		assertArrayEquals(new int[] { -1, -1 }, SoundManager.started);

		MIDletAccess host = MIDletBridge.getMIDletAccess(GloftCAOF.instance);
		host.pauseApp();
		host.startApp();
		Host.frames(5);
		select(10); // Reset progress: a menu entry that plays no effect now
		assertEquals(25, GameCanvas.gameState);
		select(11); // No: back to the options
		assertEquals(18, GameCanvas.gameState);
		assertArrayEquals(new int[] { -1, -1 }, SoundManager.started);
	}

	@Test
	public void c_vibrationEntryTogglesIsSavedAndVibratesWhenSwitchedOn() throws Exception
	{
		assertEquals("Vibration", GameEngine.itemLabels[1]);
		vibrations.clear();
		select(46); // "Vibration On" becomes "Vibration Off"
		assertEquals(1, GameEngine.vibrationToggle);
		assertEquals(1, GameCanvas.loadRecord("SCOMSAV")[3]);
		assertTrue(vibrations.isEmpty());

		Host.key(-5); // and "Vibration On" again
		assertEquals(0, GameEngine.vibrationToggle);
		assertEquals(0, GameCanvas.loadRecord("SCOMSAV")[3]);
		assertEquals(Arrays.asList(150), vibrations);
	}

	@Test
	public void d_aTouchVibratesWhileVibrationIsOn()
	{
		vibrations.clear();
		Host.touch(5, 5);
		assertEquals(Arrays.asList(150), vibrations);
	}
}
