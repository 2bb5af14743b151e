package com.syrovo.akami.infiniteprecisioncalculator;

/**
 * Operator kinds kept per parsed number; none goes with opIndex -1.
 */
public enum Operation {
	pow,//^ (power)
	mul,//*
	div,///
	add,//+
	sub,//-
	none//No operation
}
