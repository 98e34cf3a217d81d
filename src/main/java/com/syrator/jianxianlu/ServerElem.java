/*
 * Holds one server address taken from a Server element's text.
 */
package com.syrator.jianxianlu;

class ServerElem {
	public String ip;
}
