package unnamed;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import com.raltevan.sdk.miura.emv.tlv.EmvTag;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A node in a decoded TLV tree structure.
 */
@Getter(AccessLevel.PRIVATE)
public final class TlvNode{
	/**
	 * raw HEX value of tag data.
	 */
	private final String rawData;

	/**
	 * decoded value of tag data.
	 */
	private final String decodedData;

	/**
	 * list of child TLV nodes.
	 */
	private final List<TlvNode> children;

	/** start index of node. */
	@Getter(AccessLevel.PRIVATE)
	private final int startIndex;

	/** end index of node. */
	@Getter(AccessLevel.PRIVATE)
	private final int endIndex;

	/** tag of node. */
	@Getter(AccessLevel.PRIVATE)
	private final EmvTag tag;

	/**
	 * The only mutable field; it stays null until setHexDump is called.
	 */
	private List<HexDumpElement> hexDump;

	public TlvNode(final String rawData, final String decodedData, final int startIndex, final int endIndex) {
		// Leaf node with no tag and an immutable empty child list.
		this(null, rawData, decodedData, startIndex, endIndex, Collections.<TlvNode>emptyList());
	}

	public TlvNode(final String rawData, final String decodedData, final int startIndex, final int endIndex,
	 final List<TlvNode> children) {
		this(null, rawData, decodedData, startIndex, endIndex, children);
	}

	public TlvNode(final EmvTag tag, final String rawData, final String decodedData,
	 final int startIndex, final int endIndex, final List<TlvNode> children) {
		this.tag = tag;
		this.rawData = rawData;
		this.decodedData = decodedData;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.children = children;
	}

	/**
	 * Shortens values of more than 63 characters to their first 56 and last 4 characters.
	 */
	private static String abbreviate(final String decodedData) {
		// Every longer value becomes 63 characters (56 + 3 + 4), so values up to 63 characters
		// are kept whole. decodedData must not be null.
		if (decodedData.length() > 63){
			return decodedData.substring(0, 56) + "..." + StringUtils.right(decodedData, 4);
		}
		return decodedData;
	}

	private String getDisplayText() {
		// Only nodes with children are shortened; leaf values are shown whole.
		if (hasChildren()){
			return abbreviate(decodedData);
		}
		return decodedData;
	}

	private List<TlvNode> getChildren() {
		return children;
	}

	private boolean hasChildren() {
		// A null child list counts as no children, since the full constructor stores it as given.
		return children != null && !children.isEmpty();
	}

	private List<HexDumpElement> getHexDump() {
		return hexDump;
	}

	private void setHexDump(final List<HexDumpElement> hexDump) {
		this.hexDump = hexDump;
	}

	/**
	 * Reflection-based, so every field takes part, including hexDump. Setting hexDump changes the
	 * hash of a node already held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		String asString = String.format("raw=[%s] decoded=[%s] indexes=[%d,%d]", rawData, decodedData, startIndex,
		 endIndex);
		if (hasChildren()){
			// Children are appended recursively, one per line with no indentation, so nesting
			// depth is not shown.
			for (TlvNode child : children){
				asString += "\n" + child;
			}
		}
		return asString;
	}
}
