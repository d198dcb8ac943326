package com.solledor.util;

public class BaseEncoder 
{
	protected String alphabetString;
	protected char[] alphabet;
	protected int base_count;

	/**
	 * String that contains alphabet for decoding, ie. DEC-0123456789 or
	 * BidiNumeric-0123456789+-.,
	 */

	public BaseEncoder(String alphabet_) 
	{
		alphabetString = alphabet_;
		alphabet = alphabetString.toCharArray();
		base_count = alphabet.length;
	}

	/**
	 * Decode a string into a long, using the alphabet
	 * 
	 * @param hash -
	 *          String containing an number in this encoding
	 * @return long - The value of the number
	 * 
	 */
	public long decode(String hash) 
	{
		long result = 0;
		long multi = 1;
		// An empty string decodes to 0; long values wrap silently on overflow.
		while (hash.length() > 0) 
		{
			String digit = hash.substring(hash.length() - 1);
			// Characters outside the alphabet give index -1 and subtract rather than fail; the
			// rightmost character has weight 1, each next one base_count times more.
			result += multi * (alphabetString.lastIndexOf(digit));
			multi = multi * base_count;
			hash = hash.substring(0, hash.length() - 1);
		}
		return result;
	}
}
