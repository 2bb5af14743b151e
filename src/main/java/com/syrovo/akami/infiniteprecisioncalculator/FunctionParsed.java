package com.syrovo.akami.infiniteprecisioncalculator;

/**
 * All index fields start at -1, meaning not yet found in the equation.
 */
public class FunctionParsed {//Class for holding any functions in equations during parsing
	String functionName;//The name of the function
	int startIndex=-1;//the index of the start of the function
	int endIndex=-1;//the index of the end of the function, not including whitespace that may be after it
	int startBracket=-1;//where to start the argument of the function
	int endBracket=-1;//where to end the argument of the function
	/**
	 * Argument fields stay null until assigned, so unused arguments read as null.
	 */
	String arg1;//the first argument of the function
	String arg2;//the second argument of the function
	String arg3;//the third argument (if applicable) of the function
}
