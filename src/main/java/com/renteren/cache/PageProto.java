/*
 * Defines a protocol buffer lite message for a page record with twelve fields. Page stores eleven
 * singular values plus a repeated string list, and is read through has/get methods. Builder
 * collects values from setters, from another Page, or by decoding tagged wire data; buildPartial
 * then copies them into a new Page and translates the builder's presence bits into the message's
 * layout. Page serializes itself with writeTo, after getSerializedSize computes and caches the
 * encoded length. String fields are held as either String or ByteString and converted lazily in
 * whichever direction a caller needs. parseFrom chains newBuilder, the inherited byte-array
 * mergeFrom and buildChecked.
 */
package com.renteren.cache;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.UnmodifiableLazyStringList;

import java.io.IOException;
import java.util.List;

public final class PageProto {
  public static final class Page extends GeneratedMessageLite {
	private int rank;
	private static final Page DEFAULT_INSTANCE;
	/**
	 * Presence bits in field-number order: 0x1 name, 0x2 title, 0x4 checksum, 0x8 path, 0x10
	 * version, and so on up to 0x400 views. items has no bit; writeTo and mergeFrom use its size
	 * instead.
	 */
	private int bitField0;
	private int views;
	private Object name;
	private Object title;
	private int size;
	private Object path;
	private Object url;
	private Object summary;
	private LazyStringList items;
	/**
	 * -1 means not yet computed and 1 means initialized. No field is required, so the first call
	 * to isInitialized stores 1 and later calls return that.
	 */
	private byte memoizedIsInitialized = -1;
	private ByteString checksum;
	/**
	 * -1 means not yet computed. The cache stays valid because no shown Page method changes a
	 * field's bytes after buildPartial; the String/ByteString swaps keep the same encoding.
	 */
	private int memoizedSerializedSize = -1;
	private Object author;
	private int version;

	public int getViews() {
		return views;
	}

	public boolean isInitialized() {
		byte state = memoizedIsInitialized;
		if (state != -1) {
			return state == 1;
		} else {
			memoizedIsInitialized = 1;
			return true;
		}
	}

	@Override
	public void writeTo(CodedOutputStream codedoutputstream) throws IOException {
		// Computed first so the size is cached before writing. Its getXxxBytes calls also turn
		// String fields into ByteStrings, which the writes below reuse without encoding again.
		getSerializedSize();
		if ((bitField0 & 1) == 1)
			codedoutputstream.writeBytes(1, getNameBytes());
		if ((bitField0 & 2) == 2)
			codedoutputstream.writeBytes(2, getTitleBytes());
		if ((bitField0 & 4) == 4)
			codedoutputstream.writeBytes(3, checksum);
		// Items sit between fields 3 and 5 to keep field-number order. Each item becomes its own
		// tag-4 record, and an empty list writes nothing.
		for (int i = 0; i < items.size(); i++)
			codedoutputstream.writeBytes(4, items.getByteString(i));
		if ((bitField0 & 8) == 8)
			codedoutputstream.writeBytes(5, getPathBytes());
		if ((bitField0 & 0x10) == 16)
			codedoutputstream.writeInt32(6, version);
		if ((bitField0 & 0x20) == 32)
			codedoutputstream.writeInt32(7, size);
		if ((bitField0 & 0x40) == 64)
			codedoutputstream.writeBytes(8, getAuthorBytes());
		if ((bitField0 & 0x80) == 128)
			codedoutputstream.writeBytes(9, getUrlBytes());
		if ((bitField0 & 0x100) == 256)
			codedoutputstream.writeBytes(10, getSummaryBytes());
		if ((bitField0 & 0x200) == 512)
			codedoutputstream.writeInt32(11, rank);
		if ((bitField0 & 0x400) == 1024)
			codedoutputstream.writeInt32(12, views);
	}

	/**
	 * Each present field costs its tag, plus for bytes a length prefix and the payload. For
	 * example, name "ab" gives computeBytesSize(1, ...) = 1 tag + 1 length + 2 bytes = 4.
	 */
	@Override
	public int getSerializedSize() {
		int i = memoizedSerializedSize;
		if (i != -1)
			return i;
		i = 0;
		if ((bitField0 & 1) == 1)
			i += CodedOutputStream.computeBytesSize(1, getNameBytes());
		if ((bitField0 & 2) == 2)
			i += CodedOutputStream.computeBytesSize(2, getTitleBytes());
		if ((bitField0 & 4) == 4)
			i += CodedOutputStream.computeBytesSize(3, checksum);
		// j sums only each item's length prefix and payload. For items ["x", "yz"], j = 2 + 3 = 5,
		// and adding two tag bytes gives 7.
		int j = 0;
		for (int k = 0; k < items.size(); k++)
			j += CodedOutputStream.computeBytesSizeNoTag(items.getByteString(k));

		// one tag byte per repeated item
		i = i + j + getItemsList().size() * 1;
		if ((bitField0 & 8) == 8)
			i += CodedOutputStream.computeBytesSize(5, getPathBytes());
		if ((bitField0 & 0x10) == 16)
			i += CodedOutputStream.computeInt32Size(6, version);
		if ((bitField0 & 0x20) == 32)
			i += CodedOutputStream.computeInt32Size(7, size);
		if ((bitField0 & 0x40) == 64)
			i += CodedOutputStream.computeBytesSize(8, getAuthorBytes());
		if ((bitField0 & 0x80) == 128)
			i += CodedOutputStream.computeBytesSize(9, getUrlBytes());
		if ((bitField0 & 0x100) == 256)
			i += CodedOutputStream.computeBytesSize(10, getSummaryBytes());
		if ((bitField0 & 0x200) == 512)
			i += CodedOutputStream.computeInt32Size(11, rank);
		if ((bitField0 & 0x400) == 1024)
			i += CodedOutputStream.computeInt32Size(12, views);
		memoizedSerializedSize = i;
		return i;
	}

	/**
	 * Used only by buildPartial, which then copies every field and the remapped presence bits into
	 * the new Page.
	 */
	private Page(Builder builder) {
		super(builder);
	}

	/**
	 * Used only for the default instance, whose fields are filled afterwards by initFields.
	 */
	private Page(boolean flag) {
	}

	public boolean hasName() {
		return (bitField0 & 1) == 1;
	}

	// String fields hold either a String or its bytes; the decoded form is cached when valid UTF-8
	public String getName() {
		Object obj = name;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			// Bytes that are not valid UTF-8 stay cached as the ByteString, so writeTo keeps
			// sending the exact received bytes. Each getName call then decodes them again.
			if (Internal.isValidUtf8(bytestring))
				name = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getNameBytes() {
		Object obj = name;
		if (obj instanceof String) {
			// Caches the encoded form in place of the String, so a later getName decodes it once
			// more.
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			name = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasTitle() {
		return (bitField0 & 2) == 2;
	}

	public String getTitle() {
		Object obj = title;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			if (Internal.isValidUtf8(bytestring))
				title = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getTitleBytes() {
		Object obj = title;
		if (obj instanceof String) {
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			title = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasChecksum() {
		return (bitField0 & 4) == 4;
	}

	public ByteString getChecksum() {
		return checksum;
	}

	/**
	 * Returns the stored list itself, with no copy. For a built page this is the list buildPartial
	 * handed over.
	 */
	public List<String> getItemsList() {
		return items;
	}

	public int getItemsCount() {
		return items.size();
	}

	public boolean hasPath() {
		return (bitField0 & 8) == 8;
	}

	public String getPath() {
		Object obj = path;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			if (Internal.isValidUtf8(bytestring))
				path = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getPathBytes() {
		Object obj = path;
		if (obj instanceof String) {
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			path = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasVersion() {
		return (bitField0 & 0x10) == 16;
	}

	public int getVersion() {
		return version;
	}

	public boolean hasSize() {
		return (bitField0 & 0x20) == 32;
	}

	public int getSize() {
		return size;
	}

	public boolean hasAuthor() {
		return (bitField0 & 0x40) == 64;
	}

	public String getAuthor() {
		Object obj = author;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			if (Internal.isValidUtf8(bytestring))
				author = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getAuthorBytes() {
		Object obj = author;
		if (obj instanceof String) {
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			author = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasUrl() {
		return (bitField0 & 0x80) == 128;
	}

	public String getUrl() {
		Object obj = url;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			if (Internal.isValidUtf8(bytestring))
				url = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getUrlBytes() {
		Object obj = url;
		if (obj instanceof String) {
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			url = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasSummary() {
		return (bitField0 & 0x100) == 256;
	}

	public String getSummary() {
		Object obj = summary;
		if (!(obj instanceof String)) {
			ByteString bytestring = (ByteString) obj;
			String s = bytestring.toStringUtf8();
			if (Internal.isValidUtf8(bytestring))
				summary = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private ByteString getSummaryBytes() {
		Object obj = summary;
		if (obj instanceof String) {
			ByteString bytestring = ByteString.copyFromUtf8((String) obj);
			summary = bytestring;
			return bytestring;
		} else {
			return (ByteString) obj;
		}
	}

	public boolean hasRank() {
		return (bitField0 & 0x200) == 512;
	}

	public int getRank() {
		return rank;
	}

	public boolean hasViews() {
		return (bitField0 & 0x400) == 1024;
	}

	/**
	 * Called only from the static initializer. The default instance never goes through the
	 * Builder, so its object fields would otherwise stay null.
	 */
	private void initFields() {
		name = "";
		title = "";
		checksum = ByteString.EMPTY;
		items = LazyStringArrayList.EMPTY;
		path = "";
		version = 0;
		size = 0;
		author = "";
		url = "";
		summary = "";
		rank = 0;
		views = 0;
	}

	public static Builder newBuilder() {
		return Builder.create();
	}

	/**
	 * Malformed input throws InvalidProtocolBufferException. buildChecked uses the same exception
	 * type for an uninitialized result, which cannot occur here because isInitialized is always
	 * true.
	 */
	public static Page parseFrom(byte data[]) throws InvalidProtocolBufferException {
		return newBuilder().mergeFrom(data).buildChecked();
	}

	static  {
		// bitField0 stays 0, so every has method on the default instance returns false.
		DEFAULT_INSTANCE = new Page(true);
		DEFAULT_INSTANCE.initFields();
	}

	public static Page getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}
	public Page getDefaultInstanceForType() { return getDefaultInstance(); }
	public Builder newBuilderForType() { return newBuilder(); }
	/**
	 * Copies only the fields whose presence bits are set, plus any items.
	 */
	public Builder toBuilder() { return newBuilder().mergeFrom(this); }

	/**
	 * The builder's bitField0 differs from Page's: 0x8 means "items is a private mutable copy",
	 * and path through views move up one bit to 0x10 through 0x800. buildPartial maps them back.
	 */
	public static final class Builder extends GeneratedMessageLite.Builder<Page, Builder> {
		private int bitField0;
		private int rank;
		private Object name;
		private Object title;
		private int size;
		private ByteString checksum;
		private int views;
		private int version;
		private Object summary;
		private Object url;
		private Object path;
		private LazyStringList items;
		private Object author;

		private void maybeForceBuilderInitialization() {
		}

		private static Builder create() {
			Builder builder = new Builder();
			return builder;
		}

		@Override
		public Builder clone() {
			// Goes through buildPartial, which hands the item list to the snapshot, so both
			// builders copy it again before their next change.
			return create().mergeFrom(buildPartial());
		}

		public Page getDefaultInstanceForType() { return Page.getDefaultInstance(); }
		/**
		 * Builds a throwaway partial Page on every call.
		 */
		public boolean isInitialized() { return buildPartial().isInitialized(); }

		public Page build() {
			Page page = buildPartial();
			if (!page.isInitialized())
				throw newUninitializedMessageException(page);
			else
				return page;
		}

		/**
		 * Used by parseFrom, so a failed check surfaces as the parse exception type rather than an
		 * unchecked one.
		 */
		private Page buildChecked() throws InvalidProtocolBufferException {
			Page page = buildPartial();
			if (!page.isInitialized())
				throw newUninitializedMessageException(page).asInvalidProtocolBufferException();
			else
				return page;
		}

		public Page buildPartial() {
			Page page = new Page(this);
			// i snapshots the bits before the items bit is cleared below; the remapping reads only
			// i. Example: builder bits 0x11 (name and path) become j = 0x1 | 0x8 = 0x9.
			int i = bitField0;
			int j = 0;
			if ((i & 1) == 1)
				j = 0 | 1;
			page.name = name;
			if ((i & 2) == 2)
				j |= 2;
			page.title = title;
			if ((i & 4) == 4)
				j |= 4;
			page.checksum = checksum;
			// hand over an unmodifiable view of the items
			if ((bitField0 & 8) == 8) {
				// Clearing bit 0x8 (-9 is ~8) marks the list as shared with the new Page, so a
				// later add goes through ensureItemsIsMutable and copies first.
				items = new UnmodifiableLazyStringList(items);
				bitField0 = bitField0 & -9;
			}
			page.items = items;
			if ((i & 0x10) == 16)
				j |= 8;
			page.path = path;
			if ((i & 0x20) == 32)
				j |= 0x10;
			page.version = version;
			if ((i & 0x40) == 64)
				j |= 0x20;
			page.size = size;
			if ((i & 0x80) == 128)
				j |= 0x40;
			page.author = author;
			if ((i & 0x100) == 256)
				j |= 0x80;
			page.url = url;
			if ((i & 0x200) == 512)
				j |= 0x100;
			page.summary = summary;
			if ((i & 0x400) == 1024)
				j |= 0x200;
			page.rank = rank;
			if ((i & 0x800) == 2048)
				j |= 0x400;
			page.views = views;
			page.bitField0 = j;
			return page;
		}

		/**
		 * Present singular fields overwrite this builder's values, while items are appended.
		 * Passing the default instance is a no-op shortcut.
		 */
		public Builder mergeFrom(Page page) {
			if (page == Page.getDefaultInstance())
				return this;
			if (page.hasName())
				setName(page.getName());
			if (page.hasTitle())
				setTitle(page.getTitle());
			if (page.hasChecksum())
				setChecksum(page.getChecksum());
			if (!page.items.isEmpty())
				if (items.isEmpty()) {
					items = page.items;
					bitField0 = bitField0 & -9;
				} else {
					ensureItemsIsMutable();
					items.addAll(page.items);
				}
			if (page.hasPath())
				setPath(page.getPath());
			if (page.hasVersion())
				setVersion(page.getVersion());
			if (page.hasSize())
				setSize(page.getSize());
			if (page.hasAuthor())
				setAuthor(page.getAuthor());
			if (page.hasUrl())
				setUrl(page.getUrl());
			if (page.hasSummary())
				setSummary(page.getSummary());
			if (page.hasRank())
				setRank(page.getRank());
			if (page.hasViews())
				setViews(page.getViews());
			return this;
		}

		/**
		 * Each tag is fieldNumber << 3 | wireType. For example, 10 = 1 << 3 | 2 is name as
		 * length-delimited bytes, and 48 = 6 << 3 | 0 is version as a varint. A tag of 0 means the
		 * input is exhausted.
		 */
		public Builder mergeFrom(CodedInputStream codedinputstream,
				ExtensionRegistryLite extensionregistrylite) throws IOException {
			parsing:
			while (true) {
				int i = codedinputstream.readTag();
				switch (i) {
				case 0:
					break parsing;

				default:
					// stop when an unknown field cannot be skipped
					if (!codedinputstream.skipField(i))
						break parsing;
					// Unknown fields are skipped and not kept, so re-serializing drops them.
					break;

				case 10:
					// String fields are kept as raw ByteString here and decoded only when a getter
					// asks for them.
					bitField0 = bitField0 | 1;
					name = codedinputstream.readBytes();
					break;

				case 18:
					bitField0 = bitField0 | 2;
					title = codedinputstream.readBytes();
					break;

				case 26:
					bitField0 = bitField0 | 4;
					checksum = codedinputstream.readBytes();
					break;

				case 34:
					// The list may be the shared EMPTY list or one adopted from a built page, so
					// it is copied before adding.
					ensureItemsIsMutable();
					items.add(codedinputstream.readBytes());
					break;

				case 42:
					// path uses builder bit 0x10 because 0x8 belongs to items.
					bitField0 = bitField0 | 0x10;
					path = codedinputstream.readBytes();
					break;

				case 48:
					bitField0 = bitField0 | 0x20;
					version = codedinputstream.readInt32();
					break;

				case 56:
					bitField0 = bitField0 | 0x40;
					size = codedinputstream.readInt32();
					break;

				case 66:
					bitField0 = bitField0 | 0x80;
					author = codedinputstream.readBytes();
					break;

				case 74:
					bitField0 = bitField0 | 0x100;
					url = codedinputstream.readBytes();
					break;

				case 82:
					bitField0 = bitField0 | 0x200;
					summary = codedinputstream.readBytes();
					break;

				case 88:
					bitField0 = bitField0 | 0x400;
					rank = codedinputstream.readInt32();
					break;

				case 96:
					// views takes the highest builder bit, 0x800, which buildPartial maps to
					// Page's 0x400.
					bitField0 = bitField0 | 0x800;
					views = codedinputstream.readInt32();
					break;
				}
			}

			return this;
		}

		/**
		 * Null throws NullPointerException. Any other value, including "", sets the presence bit,
		 * so hasName becomes true and writeTo emits the field.
		 */
		public Builder setName(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 1;
				name = s;
				return this;
			}
		}

		public Builder setTitle(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 2;
				title = s;
				return this;
			}
		}

		public Builder setChecksum(ByteString bytestring) {
			if (bytestring == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 4;
				checksum = bytestring;
				return this;
			}
		}

		// replaces a shared item list with a private copy before changing it
		private void ensureItemsIsMutable() {
			// A clear bit means items may be shared with EMPTY, a built page or a merged page, so
			// it is copied before the bit is set.
			if ((bitField0 & 8) != 8) {
				items = new LazyStringArrayList(items);
				bitField0 = bitField0 | 8;
			}
		}

		public Builder addAllItems(Iterable<String> iterable) {
			ensureItemsIsMutable();
			// The inherited addAll appends each element of the iterable to the now-private list.
			addAll(iterable, items);
			return this;
		}

		public Builder clearItems() {
			// Resets to the shared EMPTY list. The bit is cleared so the next add copies it
			// instead of mutating it.
			items = LazyStringArrayList.EMPTY;
			bitField0 = bitField0 & -9;
			return this;
		}

		public Builder setPath(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 0x10;
				path = s;
				return this;
			}
		}

		/**
		 * Accepts any int, including negatives, and marks the field present even when the value is
		 * 0.
		 */
		public Builder setVersion(int i) {
			bitField0 = bitField0 | 0x20;
			version = i;
			return this;
		}

		public Builder setSize(int i) {
			bitField0 = bitField0 | 0x40;
			size = i;
			return this;
		}

		public Builder setAuthor(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 0x80;
				author = s;
				return this;
			}
		}

		public Builder setUrl(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 0x100;
				url = s;
				return this;
			}
		}

		public Builder setSummary(String s) {
			if (s == null) {
				throw new NullPointerException();
			} else {
				bitField0 = bitField0 | 0x200;
				summary = s;
				return this;
			}
		}

		public Builder setRank(int i) {
			bitField0 = bitField0 | 0x400;
			rank = i;
			return this;
		}

		public Builder setViews(int i) {
			bitField0 = bitField0 | 0x800;
			views = i;
			return this;
		}

		/**
		 * Starts with no presence bits and the same empty values as initFields; the int fields
		 * rely on Java's default of 0.
		 */
		private Builder() {
			super();
			name = "";
			title = "";
			checksum = ByteString.EMPTY;
			items = LazyStringArrayList.EMPTY;
			path = "";
			author = "";
			url = "";
			summary = "";
			maybeForceBuilderInitialization();
		}
	}

  }
}
