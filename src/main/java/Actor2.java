/**
 * One of the three colour objects of pack /2 (GameEngine.actorList). Actor draws the level's
 * ground lines in colour 1 of the first one while its state is 1.
 */
public class Actor2
{
	int		state;
	int[]	colors	= new int[3];

	// Format: u8 n, then n x s32 rgb; short or empty data leaves the rest at 0.
	void load( byte[] data, int offset )
	{
		int n = offset < data.length ? data[offset++] & 255 : 0;
		for ( int i = 0; i < n && i < colors.length && offset + 4 <= data.length; i++, offset += 4 )
			colors[i] = GameCanvas.readInt( data, offset );
	}

	void setColor( int i, int rgb )
	{
		colors[i] = rgb;
	}
}
