package unnamed;

/**
 * Precondition: init() must have run before crc(), or table is still null.
 */
public final class Crc32
{
	private static int[] table;

	/**
	*	Initializes static fields of CRC32 class.
	*/
    public static final void init()
    {
		table = new int[256];
		
		buildTable();
    }
    
    /**
    *	Calculates CRC32 checksum.
    *
    *	@param array Array with data. 
    *	@param from Array offset.
    *	@param len Number of bytes to calculate checksum.
    *
    *	@return The checksum of the given data.
    */
    public static final int crc(byte[] array, int from, int len)
    {
    	// The register starts at all ones and is inverted on return, so len 0 returns 0.
    	int crc = 0xFFFFFFFF;
		
		for (int i = 0; i < len; i++)
		{
			// Unsigned shift by 8, done with a signed shift.
			int index = (crc >= 0 ? crc >> 8 : ((crc ^ 0x80000000) >> 8) | 0x00800000);
			crc = table[(crc ^ array[from + i]) & 0xFF] ^ index;
    	}
		
		return ~crc;
    }
    
    private static void buildTable()
    {
		for (int i = 0; i < 256; i++)
		{
			int crc = i;
			
			for (int b = 0; b < 8; b++)
			{
				if ((crc & 0x00000001) != 0)
				{
					// Clearing the sign bit after >> 1 gives an unsigned shift by one; the
					// polynomial is XORed in only when the low bit was set.
					crc = 0xEDB88320 ^ (crc >> 1 < 0 ? crc >> 1 ^ 0x80000000 : crc >> 1);
				}
				else
				{
					crc = (crc >> 1 < 0 ? crc >> 1 ^ 0x80000000 : crc >> 1);
				}
			}
			
			table[i] = crc;
		}
    }
}
