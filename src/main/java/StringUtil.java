import java.util.Vector;

/**
 * String helpers that CLDC does not provide.
 */
public final class StringUtil {

	/**
	 * Splits text at every separator; empty pieces are kept.
	 */
	public static String[] split(String separator, String text) {
		Vector pieces = new Vector();
		int start = 0;
		int end;
		
		// split(" ", "a  b") gives {"a", "", "b"}, and split("\n", "") gives {""}. The separator
		// must not be empty.
		while ((end = text.indexOf(separator, start)) != -1) {
			pieces.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));
		
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
