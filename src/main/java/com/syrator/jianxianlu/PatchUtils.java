/*
 * Exposes a native patch routine, and the library loads when the class initialises.
 */
package com.syrator.jianxianlu;

public class PatchUtils {
	static {
		System.loadLibrary("PatchUtils");
	}
	
	public native static int patch(String oldPath, String newPath, String patchPath);
}
