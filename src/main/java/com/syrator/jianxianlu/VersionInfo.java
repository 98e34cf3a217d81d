/*
 * Version number and soMd5 string, whose defaults 0 and empty remain when parsing fails.
 */
package com.syrator.jianxianlu;

class VersionInfo {
	public int version = 0;
	public String soMd5 = "";
	
	public VersionInfo() {
		version = 0;
		soMd5 = "";
	}
}
