package unnamed;

import com.raltevan.sdk.miura.emv.decoders.TagEditor;
import com.raltevan.sdk.miura.emv.decoders.Visibility;
import com.raltevan.sdk.miura.emv.tlv.EmvTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the {@link TagInfo} for each tag.
 */
public final class TagMetadata {
	private final Map<String, TagInfo> tagInfos = new HashMap<String, TagInfo>();

	/**
	 * Empty constructor for {@link TagMetadata} class.
	 */
	public TagMetadata () {
	}

	/**
	 * Constructor for {@link TagMetadata} class.
	 * 
	 * @param original - tag metadata object.
	 */
	public TagMetadata (final TagMetadata original) {
		// Copies the mappings; the TagInfo objects themselves are shared with the original.
		tagInfos.putAll(original.tagInfos);
	}

	/**
	 * Associates the specified value with the specified key in this {@link TagMetadata} instance. If the tagInfos previously contained a mapping for
	 * the key, an exception is thrown.
	 * 
	 * @param tag - the tag.
	 * @param tagInfo - the TagInfo to add to this object.
	 */
	public final void putTagInfo(final EmvTag tag, final TagInfo tagInfo) {
		// putIfAbsent leaves a registered TagInfo in place, so after the exception the tag still
		// maps to it. Keys are tag strings, so tags with equal strings collide.
		if (tagInfos.putIfAbsent(tag.getTagString(), tagInfo) != null) {
			throw new IllegalArgumentException("Duplicate entry for " + tag.getTagString());
		}
	}

	/**
	 * Returns the {@link TagInfo} for the specified tag, or a placeholder if none is registered.
	 * 
	 * @param tag - the tag to search for within the tagInfos.
	 * @return a {@link TagInfo} instance for the specified tag.
	 */
	public final TagInfo getTagInfo(final EmvTag tag) {
		TagInfo tagInfo = tagInfos.get(tag.getTagString());
		if (tagInfo == null) {
			// A new placeholder is created on each miss and is never stored.
			tagInfo = new TagInfo("?", "?", TagEditor.NullEditor, Visibility.Default);
		}
		return tagInfo;
	}
}
