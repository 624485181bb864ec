/*
 * Rejects typed or pasted text that contains any character listed in invalidChars.
 */
package com.gn.codebase.droidfiles.util;

import android.text.InputFilter;
import android.text.Spanned;

public class FileNameFilter  implements InputFilter 
{

	private static String invalidChars = "/*\":?\\|<>";


	@Override
	public CharSequence filter( CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) 
	{
		for (int i = start; i < end; i++) 
		{
			CharSequence ch = source.subSequence(i, i + 1);

			// Returning "" replaces the whole inserted range, so a paste with one bad character
			// inserts nothing; returning null keeps the input as typed.
			if ( invalidChars.contains(ch) )
				return "";     
		}      
		return null;
	}

}
