package com.dn.retail.utils;

/**
 * Helper static functions for preparing parameters of the String.format functions.
 */
public final class StringHelper
{
	private StringHelper()
	{
		// Disable constructor
	}

	/**
	 * Transform the String arguments array to the CharSequence representation
	 *
	 * @param array The array to transform.
	 * @return The CharSequence representation of the String array in the form {"a","b",null}, or "null" for a null array.
	 */
	public static CharSequence toCharSequence(final String[] array)
	{
		if (array == null)
		{
			return "null";
		}

		final StringBuilder sb = new StringBuilder();

		for (final String arg : array)
		{
			// The first element opens the brace and later ones add a comma, e.g. {"a",null}.
			sb.append(sb.length() == 0 ? "{" : ",");
			if (arg == null)
			{
				sb.append("null");
			}
			else
			{
				sb.append("\"").append(arg).append("\"");
			}
		}
		// An empty array never opened the brace, so it gives {}.
		return sb.append(sb.length() == 0 ? "{}" : "}");
	}
}
