package com.syrovo.akami.infiniteprecisioncalculator;

public class NumberParsed {//Class for holding the number extracted from the equation by the parser
	/**
	 * Starts empty rather than null, so it can be appended to before any digit is found.
	 */
	String sNumber="";//Holds the number itself
	int sNumberStartIndex=-1;//Holds the first character of the number
	int sNumberEndIndex=-1;//Holds the last character of the number before any special characters or special format characters
	/**
	 * Stays decimal unless the parser sets another base.
	 */
	int base=10;//Holds the base of the number
	Operation op=Operation.none;//Holds the operation for the number
	int opIndex=-1;//Holds the index of the operation, -1 if there is none
}
