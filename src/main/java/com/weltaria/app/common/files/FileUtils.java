/*
 * Copies streams and byte arrays into files and unpacks zip archives into a directory. The copy
 * methods buffer their writes and close what they open in finally blocks. unzipTo walks the
 * archive one entry at a time and sends each name through entryFile, which compares canonical
 * paths so that no entry lands outside the target directory.
 */
package com.weltaria.app.common.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	/**
	 * Overwrites dstFile with all bytes readable from ins, 5 KB at a time. Closing the
	 * BufferedInputStream also closes ins itself.
	 */
	public static void copyStreamToFile(InputStream ins, File dstFile)
			throws IOException {
		BufferedInputStream bufin = null;
		FileOutputStream fos = null;
		BufferedOutputStream bufout = null;
		
		try {
			bufin = new BufferedInputStream(ins);
			fos = new FileOutputStream(dstFile);
			bufout = new BufferedOutputStream(fos);
			byte[] buf = new byte[1024 * 5];
			
			int len = 0;
			while ((len = bufin.read(buf)) != -1) {
				bufout.write(buf, 0, len);
			}
			bufout.flush();
		} finally {
			if (bufin != null) {
				bufin.close();
			}
			if (bufout != null) {
				bufout.close();
			}
			if (fos != null) {
				fos.close();
			}
		} 
	}

	
	/**
	 * Directory entries get mkdirs, but a file entry only gets createNewFile. Its parent
	 * directories must therefore already exist, which holds when the archive lists them as
	 * directory entries ahead of the file.
	 */
	public static void unzipTo(String zipFile, String toDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zipEntry = null;
		
		try {
			while ((zipEntry = zin.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					// create directory
					// Directory entry names end with '/', which is dropped here; for example,
					// "res/img/" becomes "res/img".
					File dir = entryFile(toDir, entryName.substring(0, entryName.length() - 1));
					dir.mkdirs();
				} else {
					// create file
					File file = entryFile(toDir, entryName);
					file.createNewFile();
					// copy data
					FileOutputStream out = new FileOutputStream(file);
					try {
						int len;
						byte[] buffer = new byte[1024];
						// read on a ZipInputStream returns -1 at the end of the current entry, not
						// of the archive, so this loop copies exactly one entry.
						while ((len = zin.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * Canonical paths resolve ".." before the comparison. With toDir "/data/out", the entry "../x"
	 * resolves to "/data/x", fails the test and throws IOException.
	 */
	private static File entryFile(String toDir, String name) throws IOException {
		String basePath = new File(toDir + File.separator).getCanonicalPath();
		File file = new File(toDir + File.separator + name);
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/outside" from passing as a child
		// of "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return file;
	}
	
	
	/**
	 * mkdir creates only the last level of dirPath, so its parent must exist. The two paths are
	 * joined with no separator: "cache/" plus "a.bin" gives "cache/a.bin", but "cache" plus
	 * "a.bin" gives "cachea.bin".
	 */
	public static void writeBytesToFile(byte[] buf, String dirPath, String filePath) throws IOException {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(dirPath + filePath);
		file.createNewFile();
		
		FileOutputStream fos = null;
		BufferedOutputStream bufout = null;
		try {
			fos = new FileOutputStream(file);
			bufout = new BufferedOutputStream(fos);
			bufout.write(buf);
		} finally {
			if(bufout != null) {
				bufout.close();
			}
			if(fos != null) {
				fos.close();
			}
		}
	}

}
