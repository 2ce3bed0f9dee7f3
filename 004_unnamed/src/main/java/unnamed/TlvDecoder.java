package unnamed;

import com.raltevan.sdk.miura.emv.decoders.DecodeSession;

import java.util.List;

/**
 * Standard interface for EMV tag decoding.
 */
public interface TlvDecoder {
	/**
	 * Creates a list of {@link TlvNode} instances for the given value.
	 * @param tagValue - tag value.
	 * @param startIndex - start index.
	 * @param session - decoding session.
	 * @return - decoded tags.
	 */
	List<TlvNode> decodeTlv(final String tagValue, int startIndex, final DecodeSession session);

	/**
	 * @param value - tag's value.
	 * @return formatted data.
	 */
	String formatValue(final String value);

	/**
	 * @return max length for this data element.
	 */
	int getMaxLength();
}
