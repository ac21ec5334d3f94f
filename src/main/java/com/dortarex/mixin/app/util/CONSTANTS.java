/*
 * Holds three integer resolution levels, low 0, medium 1 and high 2.
 */
package com.dortarex.mixin.app.util;

public class CONSTANTS {
	public static final int RESOLUTION_LOW_VALUE=0;
	public static final int RESOLUTION_MEDIUM_VALUE=1;
	public static final int RESOLUTION_HIGH_VALUE=2;
  
}
