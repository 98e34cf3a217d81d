/*
 * Result of parsing a patch file: patch entries and server addresses in document order, both lists
 * starting empty.
 */
package com.syrator.jianxianlu;

import java.util.ArrayList;
import java.util.List;

public class PatchFileInfo {
	public List<PatchElemInfo> patchElemList = new ArrayList<PatchElemInfo>();
	public List<ServerElem> serverElemList = new ArrayList<ServerElem>();

	PatchFileInfo() {}
}
