/*
 * Moves and copies files by reading the whole source into a character buffer with readFile and
 * writing it to the destination directory, under the source's own name, with writeFile. moveFile
 * then deletes the source. Every method is static synchronized, so calls serialize on the class
 * object. Text passes through FileReader and PrintStream in the platform default charset.
 */
package ar.com.cyrirel.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

public class FileUtilities {


	/**
	 * Cuts the name at the first dot, so "data.tar.gz" gives "data", and a name without a dot
	 * comes back whole. A null file raises an exception that is printed, and "" is returned.
	 */
	public synchronized static String getFileNameWithoutExtension(File file) {
		String sName = "";
		try {
			sName = file.getName().indexOf('.') < 0 ? file.getName()
					: file.getName().substring(0, file.getName().indexOf('.'));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sName;
	}


	/**
	 * Returns null when the source does not exist, otherwise the written file. writeFile rethrows
	 * failures, so the delete runs only after a successful write. The delete result is only
	 * printed.
	 */
	public synchronized static File moveFile(String fullFileName,
			String pathDestino) throws IOException, Exception {
		StringBuffer sbAux = new StringBuffer("");
		File f = null;
		File fCreated = null;
		f = new File(fullFileName);
		if (f.exists()) {
			// The destination is taken as a directory: "/out" with source "a.txt" becomes
			// "/out/a.txt".
			pathDestino += File.separator;
			pathDestino += f.getName();
			System.out.println("Path origen de move: " + fullFileName);
			System.out.println("Path destino de move: " + pathDestino);
			sbAux = readFile(fullFileName);
			fCreated = writeFile(pathDestino, sbAux);
			System.out.println("Resultado del delete: " + f.delete());
		}
		return fCreated;
	}

	public synchronized static void copyFile(String fullFileName,
			String pathDestino) throws IOException, Exception {
		StringBuffer sbAux = new StringBuffer("");
		File f = null;
		f = new File(fullFileName);
		if (f.exists()) {
			pathDestino += File.separator;
			pathDestino += f.getName();
			System.out.println("Path origen de copy: " + fullFileName);
			System.out.println("Path destino de copy: " + pathDestino);
			sbAux = readFile(fullFileName);
			writeFile(pathDestino, sbAux);
		}
	}


	/**
	 * Creates or truncates the file, writes the buffer's text and returns a File for the same
	 * path.
	 */
	public synchronized static File writeFile(String nameFile,
			StringBuffer txtFile) throws Exception {
		FileOutputStream fout = null;
		PrintStream ps = null;
		try {
			fout = new FileOutputStream(nameFile);
			ps = new PrintStream(fout);
			ps.print(txtFile);
			ps.flush();
			ps.close();
			fout.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return new File(nameFile);
	}

	public synchronized static boolean deleteFile(String nameFile)
			throws Exception {
		try {
			File f = new File(nameFile);
			return f.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public synchronized static StringBuffer readFile(String filename)
			throws IOException {
		StringBuffer sb = new StringBuffer("");
		BufferedReader br = new BufferedReader(new FileReader(filename));
		int nextChar;
		// Reads one character at a time until read returns -1, at end of stream.
		while ((nextChar = br.read()) != -1) {
			sb.append((char) nextChar);
		}
		br.close();
		return sb;
	}
}
