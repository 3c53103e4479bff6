/*
 * Static helpers that sanitize strings, turning control characters into spaces and reserved
 * symbols into underscores.
 */
package de.is2.sign.util;

public class IOUtil {
		
		public static String makefilename(String filename) {
			 				
			filename = filename.trim();
			filename = filename.replaceAll ("[\\t\\n\\r\\f\\a\\e]", " ");
			// Replaces characters reserved in file paths, for example "a/b:c" becomes "a_b_c".
			filename = filename.replaceAll ("[:\\\\/*?|<>]", "_"); 
			
			return filename;
		}		
		
		public static String cleanVorgangsname(String filename) {
			 				
			// Only <, $ and > are replaced, with no trimming.
			filename = filename.replaceAll ("[<$>]", "_"); 
			
			return filename;
		}		
	}
