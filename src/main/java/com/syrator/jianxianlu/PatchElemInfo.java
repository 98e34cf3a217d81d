/*
 * One patch entry, filled from a Patch element's attributes by XMLParser.
 */
package com.syrator.jianxianlu;

class PatchElemInfo {
	public int version;
	public String url;
	public float size;
	public String md5;
	public String patchMd5;
}
