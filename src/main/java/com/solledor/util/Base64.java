/*
 * Encodes bytes as Base64 text with the standard alphabet and '=' padding, reading three input
 * bytes at a time and writing four characters for each group.
 */
package com.solledor.util;

/*
 *	Base64 encoder
 *	Alphabet: MIME Only (A-Z,a-z,0-9,+,/,=)
 *	Padding used 
 */

public class Base64 
{
	private static char [] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	public static String encode(byte in[])
	{
		return new String(encode(in, in.length)); 
	}
	
	public static char [] encode(byte in[], int iLen)
	{
		
		int oDataLen = (iLen*4+2)/3;       // output length without padding
        int oLen = ((iLen+2)/3)*4;         // output length including padding
        char out[] = new char[oLen];
        int ip = 0;
        int op = 0;
        
        while (ip < iLen) 
        {
            int i0 = in[ip++] & 0xff;
            // Bytes past iLen are read as zero, and padding then replaces the characters they
            // would feed.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            // For iLen 4, oDataLen is 6 and oLen is 8, so positions 6 and 7 of the last group
            // become '='.
            out[op] = op < oDataLen ? alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ? alphabet[o3] : '=';
            op++;
        }

        return out;
	}
	
}
