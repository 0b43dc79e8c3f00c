/*
 * A command-line helper that prints a Java String constant declaration for each entry of a
 * directory, turning each name into an upper-case identifier. With three arguments, the second and
 * third limit the output to directories only or files only; otherwise only the path is used and
 * all entries are printed.
 */
package com.ixtenix.util;

import java.io.File;

public class Scripts {
	public static void main(String[] args) {
		if (args.length == 3) {
			outputFileNames(args[0],
					Boolean.parseBoolean(args[1]), Boolean.parseBoolean(args[2]));
		} else {
			outputFileNames(args[0]);
		}
	}

	public static void outputFileNames(String path) {
		outputFileNames(path, false, false);
	}

	public static void outputFileNames(String path, boolean outputDirs, boolean outputFiles) {
		File f = new File(path);
		if (!f.exists()) {
			System.out.println("The given path does not exist!");
			return;
		}

		for (File file : f.isDirectory() ? f.listFiles() : new File[0]) {
			if ((outputDirs && !file.isDirectory()) || (outputFiles && !file.isFile())) {
				continue;
			}

			String name = file.getName();
			
			char previousChar = name.charAt(0);
			StringBuffer result = new StringBuffer("String ");
			result.append(Character.toUpperCase(name.charAt(0)));
			
			// File names lose their last four characters, such as ".png", and max keeps at least
			// the first character. For example, bgImage2.png prints String BG_IMAGE_2 =
			// "bgImage2";.
			int end = file.isFile() ? Math.max(1, name.length()-4) : name.length(); 
			for (int i = 1; i < end; i++) {
				char currentChar = name.charAt(i);
				if (Character.isLetter(previousChar) && Character.isDigit(currentChar)) {
					result.append("_");
				} else if (Character.isLetter(currentChar) && Character.isLetter(previousChar) && Character.isUpperCase(currentChar)) {
					result.append("_");
				}
				previousChar = currentChar;
				result.append(Character.toUpperCase(currentChar));
			}
			
			result.append(" = \"" + name.substring(0, end) + "\";");
			
			System.out.println(result.toString());
		}
	}
}
