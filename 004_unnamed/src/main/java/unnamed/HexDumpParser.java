package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a list of HexDumpElements
 */
public final class HexDumpParser {

	/**
	 * Creates a list of {@link HexDumpElement} instances from the hexDump input string
	 * @param hexDump - input string with spaces and line breaks
	 * @param startIndexInBytes - offset index
	 * @return - List of {@link HexDumpElement} instances
	 */
	private static List<HexDumpElement> parseHexDump(final String hexDump, final int startIndexInBytes) {
		List<HexDumpElement> hexDumpElements = new ArrayList<HexDumpElement>();
		int index = 0;
		int meaningfulIndex = startIndexInBytes;
		// Each space becomes a line break without advancing meaningfulIndex. Every other position
		// starts a two-character byte, so an odd trailing character makes substring throw. For
		// example, "9F 02" starting at 10 gives byte 10, a break, then byte 11.
		while (index < hexDump.length()) {
			if (hexDump.charAt(index) == ' ') { // blank is replaced with <br>
				hexDumpElements.add(new LineBreakElement("<br>"));
				index ++;
			} else {
				hexDumpElements.add(new HexByteElement(hexDump.substring(index, index + 2), meaningfulIndex ++));
				index += 2;
				}
			}
		return hexDumpElements;
	}

}
