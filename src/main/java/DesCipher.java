import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES encryption of 8-byte blocks (ECB) for the VNC password challenge, on Bouncy Castle's
 * DESEngine.
 */
class DesCipher
{
	private DESEngine engine = new DESEngine();

	DesCipher(byte[] key)
	{
		// VNC uses each password byte with its bits in reverse order: bit 0 becomes bit 7.
		byte[] mirrored = new byte[8];
		for(int i=0;i<8;i++)
		{
			int bits = 0;
			for(int j=0;j<8;j++)
			{
				bits = (bits<<1) | ((key[i]>>j) & 1);
			}
			mirrored[i] = (byte)bits;
		}
		engine.init(true, new KeyParameter(mirrored));
	}

	void encrypt(byte[] in, int inOffset, byte[] out, int outOffset)
	{
		engine.processBlock(in, inOffset, out, outOffset);
	}
}
