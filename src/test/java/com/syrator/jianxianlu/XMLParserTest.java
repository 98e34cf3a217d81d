/*
 * Feeds XMLParser small inline documents to fix how it reads them. Patch and Server elements are
 * collected in document order at any depth. Attributes or texts that are not numbers read as zero.
 * A document that is malformed or cut off gives empty lists or a default VersionInfo.
 */
package com.syrator.jianxianlu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLParserTest {
	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void everyPatchAndServerIsReadInOrder() {
		// The Group element shows that nesting does not matter, and the second Patch parses
		// without md5 attributes.
		PatchFileInfo pi = XMLParser.parserPatchFile(xml("<Root><Patch version='2' url='/a' size='10.5' md5='m2' "
				+ "patchmd5='p2'/><Server>h1:80</Server><Group><Patch version='3' url='/b' size='7'/>"
				+ "<Server>h2:81</Server></Group></Root>"));
		assertEquals(2, pi.patchElemList.size());
		PatchElemInfo first = pi.patchElemList.get(0);
		assertEquals(2, first.version);
		assertEquals("/a", first.url);
		// size is a float, so 10.5 keeps its fraction, and the delta of 0 demands the exact value.
		assertEquals(10.5f, first.size, 0);
		assertEquals("m2", first.md5);
		assertEquals("p2", first.patchMd5);
		assertEquals(3, pi.patchElemList.get(1).version);
		assertEquals("h1:80", pi.serverElemList.get(0).ip);
		assertEquals("h2:81", pi.serverElemList.get(1).ip);
	}

	@Test
	public void attributesThatAreNotNumbersReadZero() {
		PatchElemInfo pe = XMLParser.parserPatchFile(xml("<R><Patch version='x' size='big'/></R>")).patchElemList.get(0);
		assertEquals(0, pe.version);
		assertEquals(0f, pe.size, 0);
		// A Version of 1.2 is not an integer and reads 0. SoMd5 is then expected empty even though
		// it is present, so one bad field resets the whole VersionInfo.
		VersionInfo vi = XMLParser.parserVersionFile(xml("<R><Version>1.2</Version><SoMd5>abc</SoMd5></R>"));
		assertEquals(0, vi.version);
		assertEquals("", vi.soMd5);
	}

	@Test
	public void malformedOrIncompleteXmlGivesTheDefaults() {
		PatchFileInfo pi = XMLParser.parserPatchFile(xml("<R><Patch version='2'>"));
		assertEquals(0, pi.patchElemList.size() + pi.serverElemList.size());
		// A missing closing tag drops even fields already read, and a document with no Version
		// gives an empty SoMd5 too.
		VersionInfo vi = XMLParser.parserVersionFile(xml("<R><Version>2</Version>"));
		assertEquals(0, vi.version);
		assertEquals("", vi.soMd5);
		vi = XMLParser.parserVersionFile(xml("<R><SoMd5>abc</SoMd5></R>"));
		assertEquals(0, vi.version);
		assertEquals("", vi.soMd5);
	}
}
