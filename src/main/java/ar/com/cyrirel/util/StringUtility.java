/*
 * Pads a string with a filler character to a fixed length, on the left or the right, or cuts it
 * from the end when it is longer.
 */
package ar.com.cyrirel.util;

/**
 * Esta clase se encarga de de rellenar con caracteres una cadena al rigth o al left.
 *
 */
public class StringUtility {
	private static final int PAD_LEFT = 0;
	private static final int PAD_RIGTH = 1;

	private static String pad(String source,int len,char filler,int leftOrRigth) {
		StringBuffer toReturnStringBuffer=new StringBuffer();
		if((len-source.length()) >= 0) {
			// Adds filler until there are len minus source length characters, so
			// padLeft("42",5,'0') gives "00042".
			while(toReturnStringBuffer.length() != len-source.length()) {
				toReturnStringBuffer.append(filler);
			}
			if(leftOrRigth == PAD_LEFT) {
				toReturnStringBuffer.append(source);
			}
			else {
				toReturnStringBuffer.insert(0,source);
			}
		}
		else {
			// A longer source keeps its first len characters: "abcdef" with len 3 gives "abc".
			toReturnStringBuffer.append(source.substring(0,source.length()+(len-source.length())));
		}
		return toReturnStringBuffer.toString();
	}

	public static String padRigth(String source, int len, char filler) {
		return pad(source,len,filler,PAD_RIGTH);
	}

	public static String padLeft(String source, int len, char filler) {
		return pad(source,len,filler,PAD_LEFT);
	}
}
