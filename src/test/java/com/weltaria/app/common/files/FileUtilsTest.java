/*
 * Tests of FileUtils on files in a JUnit temporary folder. zip writes an archive in which each
 * entry's content is its own name, so a file read back shows which entry produced it.
 */
package com.weltaria.app.common.files;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	String zip(String... names) throws IOException {
		File f = tmp.newFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				z.write(n.getBytes());
			}
		}
		return f.getPath();
	}

	static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath())); }

	@Test
	public void unzipRefusesEntriesOutsideTarget() throws IOException {
		String out = tmp.getRoot() + "/out";
		// Entries are unpacked in order until "../evil", which throws with that name at the end of
		// the message; the earlier entries stay written, and nothing lands outside out.
		IOException e = assertThrows(IOException.class, () -> FileUtils.unzipTo(zip("d/", "d/f.txt", "../evil"), out));
		assertTrue(e.getMessage().endsWith("../evil"));
		assertTrue(new File(out, "d").isDirectory());
		assertEquals("d/f.txt", read(new File(out, "d/f.txt")));
		assertFalse(new File(tmp.getRoot(), "evil").exists());
		// A path that leaves out for a sibling directory is refused before that directory is
		// created.
		assertThrows(IOException.class, () -> FileUtils.unzipTo(zip("../out2/x"), out));
		assertFalse(new File(tmp.getRoot(), "out2").exists());
	}

	@Test
	public void copyAndWriteReplaceContent() throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), "longer".getBytes());
		// Copying "ab" over "longer" must leave exactly "ab", so the old content is truncated;
		// writeBytesToFile then has to create the missing w directory.
		FileUtils.copyStreamToFile(new ByteArrayInputStream("ab".getBytes()), f);
		assertEquals("ab", read(f));
		FileUtils.writeBytesToFile("cd".getBytes(), tmp.getRoot() + "/w/", "b.bin");
		assertEquals("cd", read(new File(tmp.getRoot(), "w/b.bin")));
	}
}
