package com.renteren.cache;

import com.google.a.c;
import com.google.a.d;
import com.google.a.e;
import com.google.a.f;
import com.google.a.g;
import com.google.a.h;
import com.google.a.i;
import com.google.a.j;
import com.google.a.k;
import com.google.a.m;

import java.io.IOException;
import java.util.List;

public final class PageProto {
  public static final class Page extends f {
	private int rank;
	private static final Page DEFAULT_INSTANCE;
	private int bitField0;
	private int views;
	private Object name;
	private Object title;
	private int size;
	private Object path;
	private Object url;
	private Object summary;
	private j items;
	private byte memoizedIsInitialized = -1;
	private com.google.a.b_2 checksum;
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
	public void a(d codedoutputstream) throws IOException {
		b();
		if ((bitField0 & 1) == 1)
			codedoutputstream.a(1, getNameBytes());
		if ((bitField0 & 2) == 2)
			codedoutputstream.a(2, getTitleBytes());
		if ((bitField0 & 4) == 4)
			codedoutputstream.a(3, checksum);
		for (int i = 0; i < items.size(); i++)
			codedoutputstream.a(4, items.c(i));
		if ((bitField0 & 8) == 8)
			codedoutputstream.a(5, getPathBytes());
		if ((bitField0 & 0x10) == 16)
			codedoutputstream.a(6, version);
		if ((bitField0 & 0x20) == 32)
			codedoutputstream.a(7, size);
		if ((bitField0 & 0x40) == 64)
			codedoutputstream.a(8, getAuthorBytes());
		if ((bitField0 & 0x80) == 128)
			codedoutputstream.a(9, getUrlBytes());
		if ((bitField0 & 0x100) == 256)
			codedoutputstream.a(10, getSummaryBytes());
		if ((bitField0 & 0x200) == 512)
			codedoutputstream.a(11, rank);
		if ((bitField0 & 0x400) == 1024)
			codedoutputstream.a(12, views);
	}

	@Override
	public int b() {
		int i = memoizedSerializedSize;
		if (i != -1)
			return i;
		i = 0;
		if ((bitField0 & 1) == 1)
			i += d.b(1, getNameBytes());
		if ((bitField0 & 2) == 2)
			i += d.b(2, getTitleBytes());
		if ((bitField0 & 4) == 4)
			i += d.b(3, checksum);
		int j = 0;
		for (int k = 0; k < items.size(); k++)
			j += d.b(items.c(k));

		// one tag byte per repeated item
		i = i + j + getItemsList().size() * 1;
		if ((bitField0 & 8) == 8)
			i += d.b(5, getPathBytes());
		if ((bitField0 & 0x10) == 16)
			i += d.c(6, version);
		if ((bitField0 & 0x20) == 32)
			i += d.c(7, size);
		if ((bitField0 & 0x40) == 64)
			i += d.b(8, getAuthorBytes());
		if ((bitField0 & 0x80) == 128)
			i += d.b(9, getUrlBytes());
		if ((bitField0 & 0x100) == 256)
			i += d.b(10, getSummaryBytes());
		if ((bitField0 & 0x200) == 512)
			i += d.c(11, rank);
		if ((bitField0 & 0x400) == 1024)
			i += d.c(12, views);
		memoizedSerializedSize = i;
		return i;
	}

	private Page(Builder builder) {
		super(builder);
	}

	private Page(boolean flag) {
	}

	public boolean hasName() {
		return (bitField0 & 1) == 1;
	}

	// String fields hold either a String or its bytes; the decoded form is cached when valid UTF-8
	public String getName() {
		Object obj = name;
		if (!(obj instanceof String)) {
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				name = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getNameBytes() {
		Object obj = name;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			name = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
		}
	}

	public boolean hasTitle() {
		return (bitField0 & 2) == 2;
	}

	public String getTitle() {
		Object obj = title;
		if (!(obj instanceof String)) {
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				title = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getTitleBytes() {
		Object obj = title;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			title = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
		}
	}

	public boolean hasChecksum() {
		return (bitField0 & 4) == 4;
	}

	public com.google.a.b_2 getChecksum() {
		return checksum;
	}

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
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				path = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getPathBytes() {
		Object obj = path;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			path = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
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
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				author = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getAuthorBytes() {
		Object obj = author;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			author = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
		}
	}

	public boolean hasUrl() {
		return (bitField0 & 0x80) == 128;
	}

	public String getUrl() {
		Object obj = url;
		if (!(obj instanceof String)) {
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				url = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getUrlBytes() {
		Object obj = url;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			url = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
		}
	}

	public boolean hasSummary() {
		return (bitField0 & 0x100) == 256;
	}

	public String getSummary() {
		Object obj = summary;
		if (!(obj instanceof String)) {
			com.google.a.b_2 bytestring = (com.google.a.b_2) obj;
			String s = bytestring.c();
			if (g.a(bytestring))
				summary = s;
			return s;
		} else {
			return (String) obj;
		}
	}

	private com.google.a.b_2 getSummaryBytes() {
		Object obj = summary;
		if (obj instanceof String) {
			com.google.a.b_2 bytestring = com.google.a.b_2.a((String) obj);
			summary = bytestring;
			return bytestring;
		} else {
			return (com.google.a.b_2) obj;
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

	private void initFields() {
		name = "";
		title = "";
		checksum = com.google.a.b_2.a;
		items = i.a;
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

	public static Page parseFrom(byte data[]) throws h {
		return ((Builder) newBuilder().a(data)).buildChecked();
	}

	static  {
		DEFAULT_INSTANCE = new Page(true);
		DEFAULT_INSTANCE.initFields();
	}

	public static Page getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static final class Builder extends f.a_2 {
		private int bitField0;
		private int rank;
		private Object name;
		private Object title;
		private int size;
		private com.google.a.b_2 checksum;
		private int views;
		private int version;
		private Object summary;
		private Object url;
		private Object path;
		private j items;
		private Object author;

		private void maybeForceBuilderInitialization() {
		}

		private static Builder create() {
			Builder builder = new Builder();
			return builder;
		}

		@Override
		public Builder clone() {
			return create().mergeFrom(buildPartial());
		}

		// Library entry points that delegate to clone() and mergeFrom()
		@Override
		public com.google.a.a_2.a_3 a() {
			return clone();
		}

		@Override
		public com.google.a.a_2.a_3 a(c codedinputstream,
				e extensionregistrylite) {
			return mergeFrom(codedinputstream, extensionregistrylite);
		}

		@Override
		public f.a_2 b() {
			return clone();
		}

		@Override
		public k.a_2 b(c codedinputstream,
				e extensionregistrylite) {
			return mergeFrom(codedinputstream, extensionregistrylite);
		}

		public Page build() {
			Page page = buildPartial();
			if (!page.isInitialized())
				throw a(page);
			else
				return page;
		}

		private Page buildChecked() throws h {
			Page page = buildPartial();
			if (!page.isInitialized())
				throw a(page).a();
			else
				return page;
		}

		public Page buildPartial() {
			Page page = new Page(this);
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
				items = new m(items);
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

		public Builder mergeFrom(c codedinputstream,
				e extensionregistrylite) {
			parsing:
			while (true) {
				int i = codedinputstream.a();
				switch (i) {
				case 0:
					break parsing;

				default:
					// stop when an unknown field cannot be skipped
					if (!a(codedinputstream, extensionregistrylite, i))
						break parsing;
					break;

				case 10:
					bitField0 = bitField0 | 1;
					name = codedinputstream.f();
					break;

				case 18:
					bitField0 = bitField0 | 2;
					title = codedinputstream.f();
					break;

				case 26:
					bitField0 = bitField0 | 4;
					checksum = codedinputstream.f();
					break;

				case 34:
					ensureItemsIsMutable();
					items.a(codedinputstream.f());
					break;

				case 42:
					bitField0 = bitField0 | 0x10;
					path = codedinputstream.f();
					break;

				case 48:
					bitField0 = bitField0 | 0x20;
					version = codedinputstream.d();
					break;

				case 56:
					bitField0 = bitField0 | 0x40;
					size = codedinputstream.d();
					break;

				case 66:
					bitField0 = bitField0 | 0x80;
					author = codedinputstream.f();
					break;

				case 74:
					bitField0 = bitField0 | 0x100;
					url = codedinputstream.f();
					break;

				case 82:
					bitField0 = bitField0 | 0x200;
					summary = codedinputstream.f();
					break;

				case 88:
					bitField0 = bitField0 | 0x400;
					rank = codedinputstream.d();
					break;

				case 96:
					bitField0 = bitField0 | 0x800;
					views = codedinputstream.d();
					break;
				}
			}

			return this;
		}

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

		public Builder setChecksum(com.google.a.b_2 bytestring) {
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
			if ((bitField0 & 8) != 8) {
				items = new i(items);
				bitField0 = bitField0 | 8;
			}
		}

		public Builder addAllItems(Iterable<String> iterable) {
			ensureItemsIsMutable();
			f.a_2.a(iterable, items);
			return this;
		}

		public Builder clearItems() {
			items = i.a;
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

		private Builder() {
			super();
			name = "";
			title = "";
			checksum = com.google.a.b_2.a;
			items = i.a;
			path = "";
			author = "";
			url = "";
			summary = "";
			maybeForceBuilderInitialization();
		}
	}

  }
}
