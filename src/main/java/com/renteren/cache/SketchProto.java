/*
 * Defines a tree of Protocol Buffers lite messages rooted at Cache. Each message is an immutable
 * value with a mutable builder, and together they read and write the protobuf wire format. Bytes
 * enter through Cache.parseFrom, which feeds a CacheBuilder whose tag loop switches on each field
 * key. For each nested record it hands a child builder to readMessage, so the same kind of loop
 * runs one level down in Section, Page, Floats, Bounds, Tab, Group or Widths. During parsing,
 * children are finished with buildPartial and only the top level checks required fields, so a
 * field missing anywhere in the tree surfaces once, from parseFrom. Every message and builder
 * class tracks field presence in a private bitField0; builders that hold repeated lists use extra
 * bits to mark lists they own, and buildPartial remaps the bits into the message layout. Output
 * runs the other way: writeTo first calls getSerializedSize so sizes are memoized, then writes
 * fields in ascending field-number order.
 */
package com.renteren.cache;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Holds no state of its own and only namespaces Cache, whose nested types make up the whole
 * message tree.
 */
public final class SketchProto {
  /**
   * Root record: a key, a lazily decoded label, an optional header Widths, repeated sections and
   * rows, an optional bounds, four int32 scalars and repeated groups. Instances come only from
   * CacheBuilder or from parsing, and their fields are not reassigned afterward except for the
   * label's cached representation. That is why isInitialized and getSerializedSize can memoize
   * their answers.
   */
  public static final class Cache extends
              GeneratedMessageLite {
    /**
     * buildPartial assigns every field, including bitField0, right after this call returns, so the
     * object is incomplete until that method finishes.
     */
    private Cache(CacheBuilder b) { super(b); }
    /**
     * Creates the shared default instance, whose fields stay null until the static block below
     * runs initFields.
     */
    private Cache(boolean noInit) { }

    public static CacheBuilder newBuilder() { return CacheBuilder.create(); }

    /**
     * Merges the whole array into a new builder through the library's byte-array merge, which
     * drives the tag loop below; buildParsed then rejects a tree with a missing required field.
     * For example, a Section whose only Page lacks field 1 parses field by field without complaint
     * and fails here, as InvalidProtocolBufferException rather than the unchecked exception that
     * build would throw.
     */
    public static Cache parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }

    /**
     * Shared empty value: bitField0 is 0, so every has method returns false and every list is
     * empty. Builders and mergeFrom compare against it by identity to skip work, so it must stay a
     * single unchanged object.
     */
    private static final Cache defaultInstance = new Cache(true);
    static {
      defaultInstance.initFields();
    }

    public static Cache getDefaultInstance() { return defaultInstance; }
    public Cache getDefaultInstanceForType() { return getDefaultInstance(); }
    public CacheBuilder newBuilderForType() { return newBuilder(); }
    /**
     * Copies this message into a fresh builder via mergeFrom, which adopts the message's repeated
     * lists by reference with the builder's ownership bits cleared. The first add on the new
     * builder therefore copies the list instead of touching this message's list.
     */
    public CacheBuilder toBuilder() { return newBuilder().mergeFrom(this); }

    /**
     * Message presence bits: 0x01 key, 0x02 label, 0x04 header, 0x08 bounds, 0x10 pageCount, 0x20
     * version, 0x40 flags, 0x80 weight. From bounds onward they differ from the builder's layout,
     * because the repeated fields carry ownership bits in the builder and nothing here.
     */
    private int bitField0;

    /**
     * Bytes field 1. An empty ByteString that was set explicitly still marks the field present,
     * and it is written as a tag plus a zero length, 2 bytes in all.
     */
    private ByteString key;
    public boolean hasKey() { return (bitField0 & 0x00000001) == 0x00000001; }
    public ByteString getKey() { return key; }

    // Holds either a String or the raw bytes; converted lazily in both directions.
    private Object label;
    public boolean hasLabel() { return (bitField0 & 0x00000002) == 0x00000002; }
    /**
     * Returns the cached String when there is one. Otherwise it decodes the UTF-8 bytes and caches
     * the String only when those bytes are valid UTF-8, so invalid bytes are decoded again on
     * every call while getLabelBytes keeps returning exactly the bytes that were read.
     */
    public String getLabel() {
      Object ref = label;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (Internal.isValidUtf8(bs)) {
          label = s;
        }
        return s;
      }
    }
    /**
     * Inverse of getLabel: a String is encoded once and the ByteString replaces it in the field,
     * so serialization after the first call reuses the bytes. The swap changes only the
     * representation, not the encoded content, which keeps the memoized size valid.
     */
    private ByteString
            getLabelBytes() {
      Object ref = label;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Singular message field 3, merged rather than replaced when it appears more than once in a
     * stream. The default instance holds the shared empty Widths here.
     */
    private Widths header;
    public boolean hasHeader() { return (bitField0 & 0x00000004) == 0x00000004; }
    public Widths getHeader() { return header; }

    /**
     * Repeated field 4; every element is checked by isInitialized. The list comes from the
     * builder, and buildPartial wraps a builder-owned list as unmodifiable before handing it over.
     */
    private java.util.List<Section> sections;
    public java.util.List<Section> getSectionsList() { return sections; }
    public int getSectionsCount() { return sections.size(); }
    public Section getSections(int index) {
      return sections.get(index);
    }

    /**
     * Repeated Widths for field 5, written and sized element by element. isInitialized skips it
     * because a Widths has no required fields.
     */
    private java.util.List<Widths> rows;

    private Bounds bounds;
    public boolean hasBounds() { return (bitField0 & 0x00000008) == 0x00000008; }
    public Bounds getBounds() { return bounds; }

    /**
     * int32 field 7, written as a varint. A value such as 300 takes 2 bytes plus a 1-byte tag,
     * while a negative value takes the full 10-byte varint.
     */
    private int pageCount;
    public boolean hasPageCount() { return (bitField0 & 0x00000010) == 0x00000010; }
    public int getPageCount() { return pageCount; }

    private int version;
    public boolean hasVersion() { return (bitField0 & 0x00000020) == 0x00000020; }
    public int getVersion() { return version; }

    /**
     * Repeated field 9; each Group is checked recursively by isInitialized, which in turn checks
     * its Sections and their Pages.
     */
    private java.util.List<Group> groups;
    public java.util.List<Group> getGroupsList() { return groups; }
    public int getGroupsCount() { return groups.size(); }
    public Group getGroups(int index) {
      return groups.get(index);
    }

    private int flags;
    public boolean hasFlags() { return (bitField0 & 0x00000040) == 0x00000040; }
    public int getFlags() { return flags; }

    private int weight;
    public boolean hasWeight() { return (bitField0 & 0x00000080) == 0x00000080; }
    public int getWeight() { return weight; }

    /**
     * Runs only from the static block, for the default instance. The values match the builder's
     * field defaults, so a message built from an untouched builder reads the same as the default
     * instance. They are still different objects, and only the default one passes the identity
     * checks in mergeFrom.
     */
    private void initFields() {
      key = ByteString.EMPTY;
      label = "";
      header = Widths.getDefaultInstance();
      sections = java.util.Collections.emptyList();
      rows = java.util.Collections.emptyList();
      bounds = Bounds.getDefaultInstance();
      pageCount = 0;
      version = 0;
      groups = java.util.Collections.emptyList();
      flags = 0;
      weight = 0;
    }

    /**
     * -1 means not yet computed, 0 means false and 1 means true. Caching is valid because a built
     * message's fields are not reassigned after buildPartial returns.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Cache has no required fields of its own, so the answer depends only on its children: every
     * Section, the bounds when present, and every Group. Header and rows are not visited because a
     * Widths is always initialized. The first failing child ends the scan and caches 0.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      for (int i = 0; i < getSectionsCount(); i++) {
        if (!getSections(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (hasBounds()) {
        if (!getBounds().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getGroupsCount(); i++) {
        if (!getGroups(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Called for its side effect: it memoizes this message's size and, through
      // computeMessageSize, the sizes of every nested message. The length prefixes that
      // writeMessage emits below then reuse those cached values instead of walking the tree again.
      getSerializedSize();
      // Each optional field is written only when its presence bit is set, so a field explicitly
      // set to its default value still appears on the wire while an unset one does not.
      if (((bitField0 & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, key);
      }
      if (((bitField0 & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLabelBytes());
      }
      if (((bitField0 & 0x00000004) == 0x00000004)) {
        output.writeMessage(3, header);
      }
      // Repeated fields have no presence bit, so an empty list writes nothing. Each element
      // becomes its own length-delimited record under tag 34, that is field 4 shifted left 3
      // places, OR wire type 2.
      for (int i = 0; i < sections.size(); i++) {
        output.writeMessage(4, sections.get(i));
      }
      for (int i = 0; i < rows.size(); i++) {
        output.writeMessage(5, rows.get(i));
      }
      if (((bitField0 & 0x00000008) == 0x00000008)) {
        output.writeMessage(6, bounds);
      }
      if (((bitField0 & 0x00000010) == 0x00000010)) {
        output.writeInt32(7, pageCount);
      }
      if (((bitField0 & 0x00000020) == 0x00000020)) {
        output.writeInt32(8, version);
      }
      for (int i = 0; i < groups.size(); i++) {
        output.writeMessage(9, groups.get(i));
      }
      if (((bitField0 & 0x00000040) == 0x00000040)) {
        output.writeInt32(10, flags);
      }
      if (((bitField0 & 0x00000080) == 0x00000080)) {
        output.writeInt32(11, weight);
      }
    }

    /**
     * -1 until the first computation. The cached total must equal what writeTo emits, so any
     * change to the field list has to be made in both methods together.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums the same fields under the same presence tests, in the same order, as writeTo.
     * computeMessageSize adds the child's own size plus its tag and a varint length, recursing
     * into and memoizing each child. For instance, a present pageCount of 300 adds 1 tag byte and
     * 2 varint bytes, 3 in all.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0 & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, key);
      }
      if (((bitField0 & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, getLabelBytes());
      }
      if (((bitField0 & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeMessageSize(3, header);
      }
      for (int i = 0; i < sections.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(4, sections.get(i));
      }
      for (int i = 0; i < rows.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(5, rows.get(i));
      }
      if (((bitField0 & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeMessageSize(6, bounds);
      }
      if (((bitField0 & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeInt32Size(7, pageCount);
      }
      if (((bitField0 & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeInt32Size(8, version);
      }
      for (int i = 0; i < groups.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(9, groups.get(i));
      }
      if (((bitField0 & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeInt32Size(10, flags);
      }
      if (((bitField0 & 0x00000080) == 0x00000080)) {
        size += CodedOutputStream
          .computeInt32Size(11, weight);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Mutable accumulator for a Cache. Its bitField0 holds presence bits for the optional fields
     * plus ownership bits for the three repeated lists. A cleared ownership bit means the list may
     * be shared with a built message or be the immutable empty list, so it must be copied before
     * any add.
     */
    public static final class CacheBuilder extends
                GeneratedMessageLite.Builder<Cache, CacheBuilder> {
      private CacheBuilder() { initBuilder(); }
      private void initBuilder() {}

      private static CacheBuilder create() {
        return new CacheBuilder();
      }
      /**
       * Convenience names that forward to the field methods. addGroup goes to addGroups with a
       * builder, setTransform to setHeader with a builder, setWidth to pageCount, setHeight to
       * version and setPosition to weight. addGroup finishes the child with build, so a Group
       * holding an incomplete Section throws at this call instead of at a later build.
       */
      public CacheBuilder addGroup(Group.GroupBuilder b) { return addGroups(b); }
      public CacheBuilder setTransform(Widths.WidthsBuilder b) { return setHeader(b); }
      public CacheBuilder setWidth(int v) { return setPageCount(v); }
      public CacheBuilder setHeight(int v) { return setVersion(v); }
      public CacheBuilder setPosition(int v) { return setWeight(v); }

      /**
       * Runs the same check as build, but rethrows the failure as InvalidProtocolBufferException.
       * parseFrom thereby reports a missing required field as malformed input, not as an unchecked
       * error.
       */
      private Cache buildParsed() throws InvalidProtocolBufferException {
        Cache result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
        }
        return result;
      }

      @Override
      public CacheBuilder clone() {
        return copy();
      }

      public Cache getDefaultInstanceForType() { return Cache.getDefaultInstance(); }
      /**
       * Answers by building a throwaway partial message. That call freezes the builder's owned
       * lists, so the next add to each list copies it once.
       */
      public boolean isInitialized() { return buildPartial().isInitialized(); }

      /**
       * Duplicates the builder by building a partial message and merging it into a fresh builder.
       * The buildPartial call also freezes this builder's lists, so both builders copy on their
       * next add and neither sees the other's later changes.
       */
      public CacheBuilder copy() {
        return create().mergeFrom(buildPartial());
      }

      /**
       * Throws the library's unchecked UninitializedMessageException when any child is incomplete.
       * The partial result is discarded, but by then buildPartial has already frozen the builder's
       * lists.
       */
      public Cache build() {
        Cache result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every field reference into a new Cache and translates presence bits from the
       * builder layout to the message layout, dropping the list-ownership bits. For example, a
       * builder with bounds (0x20) and weight (0x400) set yields message bits 0x08 | 0x80 = 0x88.
       * No required-field check happens here.
       */
      public Cache buildPartial() {
        Cache result = new Cache(this);
        int from_bitField0 = bitField0;
        int to_bitField0 = 0;
        if (((from_bitField0 & 0x00000001) == 0x00000001)) {
          to_bitField0 |= 0x00000001;
        }
        result.key = key;
        if (((from_bitField0 & 0x00000002) == 0x00000002)) {
          to_bitField0 |= 0x00000002;
        }
        result.label = label;
        if (((from_bitField0 & 0x00000004) == 0x00000004)) {
          to_bitField0 |= 0x00000004;
        }
        result.header = header;
        // An owned list is wrapped unmodifiable and its ownership bit cleared, so the message and
        // the builder share one list that neither can change. The builder's next add copies it
        // through ensureSectionsMutable.
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          sections = java.util.Collections.unmodifiableList(sections);
          bitField0 = (bitField0 & ~0x00000008);
        }
        result.sections = sections;
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          rows = java.util.Collections.unmodifiableList(rows);
          bitField0 = (bitField0 & ~0x00000010);
        }
        result.rows = rows;
        // Builder bit 0x20 (bounds) becomes message bit 0x08. From here on, each optional bit maps
        // to a lower one because the three list bits have no message counterpart.
        if (((from_bitField0 & 0x00000020) == 0x00000020)) {
          to_bitField0 |= 0x00000008;
        }
        result.bounds = bounds;
        if (((from_bitField0 & 0x00000040) == 0x00000040)) {
          to_bitField0 |= 0x00000010;
        }
        result.pageCount = pageCount;
        if (((from_bitField0 & 0x00000080) == 0x00000080)) {
          to_bitField0 |= 0x00000020;
        }
        result.version = version;
        if (((bitField0 & 0x00000100) == 0x00000100)) {
          groups = java.util.Collections.unmodifiableList(groups);
          bitField0 = (bitField0 & ~0x00000100);
        }
        result.groups = groups;
        if (((from_bitField0 & 0x00000200) == 0x00000200)) {
          to_bitField0 |= 0x00000040;
        }
        result.flags = flags;
        if (((from_bitField0 & 0x00000400) == 0x00000400)) {
          to_bitField0 |= 0x00000080;
        }
        result.weight = weight;
        result.bitField0 = to_bitField0;
        return result;
      }

      /**
       * Scalars and bytes that are set in other overwrite this builder's values, singular messages
       * merge field by field through mergeHeader and mergeBounds, and repeated lists are appended.
       * An identity match with the default instance returns at once, since it has nothing set.
       */
      public CacheBuilder mergeFrom(Cache other) {
        if (other == Cache.getDefaultInstance()) return this;
        if (other.hasKey()) {
          setKey(other.getKey());
        }
        // Goes through getLabel, so the builder ends up holding a String here even when other
        // holds raw bytes.
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        if (other.hasHeader()) {
          mergeHeader(other.getHeader());
        }
        // When this builder's list is empty, the other message's list is adopted by reference with
        // the ownership bit cleared, which avoids a copy. Otherwise the list is made owned and
        // other's elements are appended after the existing ones, so sections [a] merged with [b,
        // c] become [a, b, c].
        if (!other.sections.isEmpty()) {
          if (sections.isEmpty()) {
            sections = other.sections;
            bitField0 = (bitField0 & ~0x00000008);
          } else {
            ensureSectionsMutable();
            sections.addAll(other.sections);
          }
        }
        if (!other.rows.isEmpty()) {
          if (rows.isEmpty()) {
            rows = other.rows;
            bitField0 = (bitField0 & ~0x00000010);
          } else {
            ensureRowsMutable();
            rows.addAll(other.rows);
          }
        }
        if (other.hasBounds()) {
          mergeBounds(other.getBounds());
        }
        if (other.hasPageCount()) {
          setPageCount(other.getPageCount());
        }
        if (other.hasVersion()) {
          setVersion(other.getVersion());
        }
        if (!other.groups.isEmpty()) {
          if (groups.isEmpty()) {
            groups = other.groups;
            bitField0 = (bitField0 & ~0x00000100);
          } else {
            ensureGroupsMutable();
            groups.addAll(other.groups);
          }
        }
        if (other.hasFlags()) {
          setFlags(other.getFlags());
        }
        if (other.hasWeight()) {
          setWeight(other.getWeight());
        }
        return this;
      }

      /**
       * Reads tags until readTag returns 0 at end of input or skipField reports an end-group tag.
       * Each tag packs field number and wire type as number << 3 | type, so 10 is field 1
       * length-delimited, 56 is field 7 varint and 74 is field 9 length-delimited. A repeated
       * occurrence of a scalar overwrites the earlier value; one of a singular message merges into
       * it.
       */
      public CacheBuilder mergeFrom(
                  CodedInputStream input,
                  ExtensionRegistryLite extensionRegistry)
                  throws java.io.IOException {

        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              return this;
            // Its place before the cases does not matter in a Java switch; it runs only for tags
            // that no case names. skipField discards the value, so unknown fields are dropped
            // rather than kept.
            default: {
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            case 10: {
              bitField0 |= 0x00000001;
              key = input.readBytes();
              break;
            }
            case 18: {
              bitField0 |= 0x00000002;
              // Keeps the raw bytes and leaves decoding to String to getLabel on the built
              // message, so invalid UTF-8 does not fail the parse.
              label = input.readBytes();
              break;
            }
            // A second header record in the stream merges into the first: the existing value seeds
            // the sub-builder before readMessage. Widths lists therefore concatenate, and a later
            // unit overwrites an earlier one.
            case 26: {
              Widths.WidthsBuilder subBuilder = Widths.newBuilder();
              if (hasHeaderSet()) {
                subBuilder.mergeFrom(getHeaderValue());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setHeader(subBuilder.buildPartial());
              break;
            }
            // Each occurrence adds a new Section. buildPartial is used so that a missing required
            // field deep inside does not throw until buildParsed checks the whole tree.
            case 34: {
              Section.SectionBuilder subBuilder = Section.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addSections(subBuilder.buildPartial());
              break;
            }
            case 42: {
              Widths.WidthsBuilder subBuilder = Widths.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addRows(subBuilder.buildPartial());
              break;
            }
            // Merged the same way as the header, so x from one bounds record and width from a
            // later one both survive in the result.
            case 50: {
              Bounds.BoundsBuilder subBuilder = Bounds.newBuilder();
              if (hasBoundsSet()) {
                subBuilder.mergeFrom(getBoundsValue());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setBounds(subBuilder.buildPartial());
              break;
            }
            // Bit 0x40 is this builder's pageCount bit, which buildPartial maps to message bit
            // 0x10.
            case 56: {
              bitField0 |= 0x00000040;
              pageCount = input.readInt32();
              break;
            }
            case 64: {
              bitField0 |= 0x00000080;
              version = input.readInt32();
              break;
            }
            case 74: {
              Group.GroupBuilder subBuilder = Group.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addGroups(subBuilder.buildPartial());
              break;
            }
            // Field 10 as a varint; builder bit 0x200 becomes message bit 0x40.
            case 80: {
              bitField0 |= 0x00000200;
              flags = input.readInt32();
              break;
            }
            case 88: {
              bitField0 |= 0x00000400;
              weight = input.readInt32();
              break;
            }
          }
        }
      }

      /**
       * Builder layout: 0x01 key, 0x02 label, 0x04 header, 0x08 sections owned, 0x10 rows owned,
       * 0x20 bounds, 0x40 pageCount, 0x80 version, 0x100 groups owned, 0x200 flags, 0x400 weight.
       */
      private int bitField0;

      private ByteString key = ByteString.EMPTY;
      /**
       * Rejects null before touching any state, so a failed call leaves the builder unchanged. An
       * empty ByteString is accepted and still marks the field present.
       */
      public CacheBuilder setKey(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0 |= 0x00000001;
        key = value;

        return this;
      }

      /**
       * Holds a String from setLabel or raw bytes from parsing. buildPartial passes whichever it
       * is to the message, which converts lazily in either direction.
       */
      private Object label = "";
      public CacheBuilder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0 |= 0x00000002;
        label = value;

        return this;
      }

      private Widths header = Widths.getDefaultInstance();
      public boolean hasHeaderSet() {
        return (bitField0 & 0x00000004) == 0x00000004;
      }
      public Widths getHeaderValue() { return header; }
      /**
       * Replaces any existing header outright, unlike mergeHeader, which combines fields.
       */
      public CacheBuilder setHeader(Widths value) {
        if (value == null) {
          throw new NullPointerException();
        }
        header = value;
        bitField0 |= 0x00000004;

        return this;
      }
      /**
       * Has no null check of its own; the child is finished with build, which cannot fail for
       * Widths because it has no required fields.
       */
      public CacheBuilder setHeader(
                  Widths.WidthsBuilder builderForValue) {
        header = builderForValue.build();
        bitField0 |= 0x00000004;

        return this;
      }
      /**
       * Merges field by field only when a header is already set and is not the shared default;
       * otherwise the value is taken as it is. Merging through a new builder leaves the current
       * header object unchanged, and buildPartial means no required-field check runs here.
       */
      public CacheBuilder mergeHeader(Widths value) {
        if (((bitField0 & 0x00000004) == 0x00000004) &&
            this.header != Widths.getDefaultInstance()) {
          this.header =
            Widths.newBuilder(this.header).mergeFrom(value).buildPartial();
        } else {
          this.header = value;
        }
        bitField0 |= 0x00000004;

        return this;
      }

      private java.util.List<Section> sections = java.util.Collections.emptyList();
      /**
       * Copy-on-write guard. When the ownership bit is clear, the list may be the immutable empty
       * list or one shared with a built message, so it is copied into a new ArrayList and the bit
       * is set. Later adds then change the owned copy directly.
       */
      private void ensureSectionsMutable() {
        if (!((bitField0 & 0x00000008) == 0x00000008)) {
          sections = new java.util.ArrayList<Section>(sections);
          bitField0 |= 0x00000008;
        }
      }
      /**
       * Null is rejected before the list is copied, so a failed add does not change ownership.
       */
      public CacheBuilder addSections(Section value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSectionsMutable();
        sections.add(value);

        return this;
      }

      private java.util.List<Widths> rows = java.util.Collections.emptyList();
      private void ensureRowsMutable() {
        if (!((bitField0 & 0x00000010) == 0x00000010)) {
          rows = new java.util.ArrayList<Widths>(rows);
          bitField0 |= 0x00000010;
        }
      }
      /**
       * Appends to field 5. Order is kept on the wire, since writeTo emits elements by index.
       */
      public CacheBuilder addRows(Widths value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRowsMutable();
        rows.add(value);

        return this;
      }

      private Bounds bounds = Bounds.getDefaultInstance();
      public boolean hasBoundsSet() {
        return (bitField0 & 0x00000020) == 0x00000020;
      }
      public Bounds getBoundsValue() { return bounds; }
      public CacheBuilder setBounds(Bounds value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bounds = value;
        bitField0 |= 0x00000020;

        return this;
      }
      /**
       * For example, a set bounds of x 1, y 2 merged with a value holding only width 5 becomes x
       * 1, y 2, width 5, with height still absent. If bounds is unset, or still the shared
       * default, the value replaces it.
       */
      public CacheBuilder mergeBounds(Bounds value) {
        if (((bitField0 & 0x00000020) == 0x00000020) &&
            this.bounds != Bounds.getDefaultInstance()) {
          this.bounds =
            Bounds.newBuilder(this.bounds).mergeFrom(value).buildPartial();
        } else {
          this.bounds = value;
        }
        bitField0 |= 0x00000020;

        return this;
      }

      private int pageCount ;
      /**
       * Accepts any int, zero included, and marks the field present, so the value is written even
       * when it equals the default.
       */
      public CacheBuilder setPageCount(int value) {
        bitField0 |= 0x00000040;
        pageCount = value;

        return this;
      }

      private int version ;
      public CacheBuilder setVersion(int value) {
        bitField0 |= 0x00000080;
        version = value;

        return this;
      }

      private java.util.List<Group> groups = java.util.Collections.emptyList();
      private void ensureGroupsMutable() {
        if (!((bitField0 & 0x00000100) == 0x00000100)) {
          groups = new java.util.ArrayList<Group>(groups);
          bitField0 |= 0x00000100;
        }
      }
      public CacheBuilder addGroups(Group value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureGroupsMutable();
        groups.add(value);

        return this;
      }
      /**
       * Builds the child with build, so an incomplete Group throws UninitializedMessageException
       * and nothing is appended. ensureGroupsMutable runs first, though, so ownership may already
       * have switched to a fresh copy with the same contents.
       */
      public CacheBuilder addGroups(
                  Group.GroupBuilder builderForValue) {
        ensureGroupsMutable();
        groups.add(builderForValue.build());

        return this;
      }

      private int flags ;
      public CacheBuilder setFlags(int value) {
        bitField0 |= 0x00000200;
        flags = value;

        return this;
      }

      private int weight ;
      /**
       * Stored under builder bit 0x400, the highest bit this builder uses, which buildPartial maps
       * to message bit 0x80.
       */
      public CacheBuilder setWeight(int value) {
        bitField0 |= 0x00000400;
        weight = value;

        return this;
      }
    }

    /**
     * Leaf-level record with a required bytes name, a Layer enum, a float scale, six int32 values,
     * optional bounds and clip, and repeated Floats points. isInitialized fails without a name, or
     * when any nested Bounds or Floats is incomplete.
     */
    public static final class Page extends
                GeneratedMessageLite {
      private Page(PageBuilder b) { super(b); }
      private Page(boolean noInit) { }

      public static PageBuilder newBuilder() { return PageBuilder.create(); }

      /**
       * Starts a builder preloaded with t. TabBuilder.mergePage uses it to merge a second Page
       * into an existing one.
       */
      public static PageBuilder newBuilder(Page t) {
        return newBuilder().mergeFrom(t);
      }

      private static final Page defaultInstance = new Page(true);
      static {
        defaultInstance.initFields();
      }

      public static Page getDefaultInstance() { return defaultInstance; }
      public Page getDefaultInstanceForType() { return getDefaultInstance(); }
      public PageBuilder newBuilderForType() { return newBuilder(); }
      public PageBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      /**
       * Alternate accessors over the same storage: data is name, strokeWidth is scale, points are
       * pages, startTime is left, endTime is top, cutoff is right, fillColor presence is bottom's
       * presence, and type is alpha.
       */
      public ByteString getData() { return name; }
      public boolean hasStrokeWidth() { return hasScale(); }
      public float getStrokeWidth() { return scale; }
      public int getPointsCount() { return getPagesCount(); }
      public Floats getPoints(int index) { return getPages(index); }
      public boolean hasStartTime() { return hasLeft(); }
      public int getStartTime() { return left; }
      public boolean hasEndTime() { return hasTop(); }
      public int getEndTime() { return top; }
      public boolean hasCutoff() { return hasRight(); }
      public int getCutoff() { return right; }
      public boolean hasFillColor() { return hasBottom(); }
      public boolean hasType() { return hasAlpha(); }
      public int getType() { return alpha; }

      /**
       * 0x001 name, 0x002 layer, 0x004 scale, 0x008 left, 0x010 top, 0x020 right, 0x040 bottom,
       * 0x080 color, 0x100 alpha, 0x200 bounds, 0x400 clip. The layer bit comes second even though
       * layer is field 5.
       */
      private int bitField0;

      private ByteString name;
      public boolean hasName() { return (bitField0 & 0x00000001) == 0x00000001; }
      public ByteString getName() { return name; }

      /**
       * Defaults to FORE, number 0. An unknown number on the wire leaves the builder's layer and
       * its presence bit as they were.
       */
      private Layer layer;
      public boolean hasLayer() { return (bitField0 & 0x00000002) == 0x00000002; }
      public Layer getLayer() { return layer; }

      /**
       * Written with wire type 5 as a fixed 4-byte float, so a present scale always costs 5 bytes
       * including its tag.
       */
      private float scale;
      public boolean hasScale() { return (bitField0 & 0x00000004) == 0x00000004; }
      public float getScale() { return scale; }

      private int left;
      public boolean hasLeft() { return (bitField0 & 0x00000008) == 0x00000008; }
      public int getLeft() { return left; }

      private int top;
      public boolean hasTop() { return (bitField0 & 0x00000010) == 0x00000010; }
      public int getTop() { return top; }

      private int right;
      public boolean hasRight() { return (bitField0 & 0x00000020) == 0x00000020; }
      public int getRight() { return right; }

      private int bottom;
      public boolean hasBottom() { return (bitField0 & 0x00000040) == 0x00000040; }
      public int getBottom() { return bottom; }

      private int color;
      public boolean hasColor() { return (bitField0 & 0x00000080) == 0x00000080; }
      public int getColor() { return color; }

      private int alpha;
      public boolean hasAlpha() { return (bitField0 & 0x00000100) == 0x00000100; }
      public int getAlpha() { return alpha; }

      private Bounds bounds;
      public boolean hasBounds() { return (bitField0 & 0x00000200) == 0x00000200; }
      public Bounds getBounds() { return bounds; }

      /**
       * Repeated Floats for field 11. Every element must have both x and y for the page to count
       * as initialized.
       */
      private java.util.List<Floats> pages;
      public int getPagesCount() { return pages.size(); }
      public Floats getPages(int index) {
        return pages.get(index);
      }

      private Bounds clip;
      public boolean hasClip() { return (bitField0 & 0x00000400) == 0x00000400; }
      public Bounds getClip() { return clip; }

      private void initFields() {
        name = ByteString.EMPTY;
        layer = Layer.FORE;
        scale = 0F;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        color = 0;
        alpha = 0;
        bounds = Bounds.getDefaultInstance();
        pages = java.util.Collections.emptyList();
        clip = Bounds.getDefaultInstance();
      }

      private byte memoizedIsInitialized = -1;
      /**
       * Name is the one required field here. With it present, bounds and clip are checked only
       * when set, and every point must be complete. For example, a page with a name and one point
       * that lacks y caches 0 and returns false.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        if (!hasName()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (hasBounds()) {
          if (!getBounds().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        for (int i = 0; i < getPagesCount(); i++) {
          if (!getPages(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasClip()) {
          if (!getClip().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        // Sizes the tree first, so writeMessage for bounds, points and clip reuses each child's
        // cached size for its length prefix.
        getSerializedSize();
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, name);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          output.writeFloat(2, scale);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          output.writeInt32(3, left);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          output.writeInt32(4, top);
        }
        // Layer is written as its enum number under field 5. It sits here to keep field numbers
        // ascending, even though its presence bit is 0x002.
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeEnum(5, layer.getNumber());
        }
        if (((bitField0 & 0x00000020) == 0x00000020)) {
          output.writeInt32(6, right);
        }
        if (((bitField0 & 0x00000040) == 0x00000040)) {
          output.writeInt32(7, bottom);
        }
        if (((bitField0 & 0x00000080) == 0x00000080)) {
          output.writeInt32(8, color);
        }
        if (((bitField0 & 0x00000100) == 0x00000100)) {
          output.writeInt32(9, alpha);
        }
        if (((bitField0 & 0x00000200) == 0x00000200)) {
          output.writeMessage(10, bounds);
        }
        for (int i = 0; i < pages.size(); i++) {
          output.writeMessage(11, pages.get(i));
        }
        if (((bitField0 & 0x00000400) == 0x00000400)) {
          output.writeMessage(12, clip);
        }
      }

      private int memoizedSerializedSize = -1;
      /**
       * Mirrors writeTo field for field and in the same order. The enum costs a tag byte plus the
       * varint of its number, so a present layer adds 2 bytes whether it is FORE or BACK, since 0
       * still encodes as one byte.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeBytesSize(1, name);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeFloatSize(2, scale);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeInt32Size(3, left);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream
            .computeInt32Size(4, top);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeEnumSize(5, layer.getNumber());
        }
        if (((bitField0 & 0x00000020) == 0x00000020)) {
          size += CodedOutputStream
            .computeInt32Size(6, right);
        }
        if (((bitField0 & 0x00000040) == 0x00000040)) {
          size += CodedOutputStream
            .computeInt32Size(7, bottom);
        }
        if (((bitField0 & 0x00000080) == 0x00000080)) {
          size += CodedOutputStream
            .computeInt32Size(8, color);
        }
        if (((bitField0 & 0x00000100) == 0x00000100)) {
          size += CodedOutputStream
            .computeInt32Size(9, alpha);
        }
        if (((bitField0 & 0x00000200) == 0x00000200)) {
          size += CodedOutputStream
            .computeMessageSize(10, bounds);
        }
        for (int i = 0; i < pages.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(11, pages.get(i));
        }
        if (((bitField0 & 0x00000400) == 0x00000400)) {
          size += CodedOutputStream
            .computeMessageSize(12, clip);
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * Builder layout matches the message for bits 0x001 to 0x200. 0x400 marks the points list as
       * owned and 0x800 is clip presence, which buildPartial moves down to 0x400.
       */
      public static final class PageBuilder extends
                  GeneratedMessageLite.Builder<Page, PageBuilder> {
        private PageBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static PageBuilder create() {
          return new PageBuilder();
        }
        /**
         * Setter aliases matching the message's alternate getters. addPoints finishes the Floats
         * child with build, so a point missing x or y throws at this call.
         */
        public PageBuilder setData(ByteString v) { return setName(v); }
        public PageBuilder setStrokeWidth(float v) { return setScale(v); }
        public PageBuilder addPoints(Floats.FloatsBuilder b) { return addPages(b); }
        public PageBuilder setStartTime(int v) { return setLeft(v); }
        public PageBuilder setEndTime(int v) { return setTop(v); }
        public PageBuilder setCutoff(int v) { return setRight(v); }
        public PageBuilder setFillColor(int v) { return setBottom(v); }
        public PageBuilder setType(int v) { return setAlpha(v); }

        @Override
        public PageBuilder clone() {
          return copy();
        }

        public Page getDefaultInstanceForType() { return Page.getDefaultInstance(); }
        /**
         * Answers from a throwaway partial message. The call freezes the points list, so the next
         * add copies it.
         */
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public PageBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Page build() {
          Page result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Presence bits pass through unchanged up to bounds. The points ownership bit is dropped
         * and clip moves from 0x800 to 0x400, so a builder with name and clip set (0x801) yields
         * message bits 0x401.
         */
        public Page buildPartial() {
          Page result = new Page(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((from_bitField0 & 0x00000001) == 0x00000001)) {
            to_bitField0 |= 0x00000001;
          }
          result.name = name;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000002;
          }
          result.layer = layer;
          if (((from_bitField0 & 0x00000004) == 0x00000004)) {
            to_bitField0 |= 0x00000004;
          }
          result.scale = scale;
          if (((from_bitField0 & 0x00000008) == 0x00000008)) {
            to_bitField0 |= 0x00000008;
          }
          result.left = left;
          if (((from_bitField0 & 0x00000010) == 0x00000010)) {
            to_bitField0 |= 0x00000010;
          }
          result.top = top;
          if (((from_bitField0 & 0x00000020) == 0x00000020)) {
            to_bitField0 |= 0x00000020;
          }
          result.right = right;
          if (((from_bitField0 & 0x00000040) == 0x00000040)) {
            to_bitField0 |= 0x00000040;
          }
          result.bottom = bottom;
          if (((from_bitField0 & 0x00000080) == 0x00000080)) {
            to_bitField0 |= 0x00000080;
          }
          result.color = color;
          if (((from_bitField0 & 0x00000100) == 0x00000100)) {
            to_bitField0 |= 0x00000100;
          }
          result.alpha = alpha;
          if (((from_bitField0 & 0x00000200) == 0x00000200)) {
            to_bitField0 |= 0x00000200;
          }
          result.bounds = bounds;
          if (((bitField0 & 0x00000400) == 0x00000400)) {
            pages = java.util.Collections.unmodifiableList(pages);
            bitField0 = (bitField0 & ~0x00000400);
          }
          result.pages = pages;
          if (((from_bitField0 & 0x00000800) == 0x00000800)) {
            to_bitField0 |= 0x00000400;
          }
          result.clip = clip;
          result.bitField0 = to_bitField0;
          return result;
        }

        /**
         * Every scalar present in other overwrites, layer included. Bounds and clip merge field by
         * field, and points append after existing ones, or the builder adopts other's list when it
         * has none.
         */
        public PageBuilder mergeFrom(Page other) {
          if (other == Page.getDefaultInstance()) return this;
          if (other.hasName()) {
            setName(other.getName());
          }
          if (other.hasLayer()) {
            setLayer(other.getLayer());
          }
          if (other.hasScale()) {
            setScale(other.getScale());
          }
          if (other.hasLeft()) {
            setLeft(other.getLeft());
          }
          if (other.hasTop()) {
            setTop(other.getTop());
          }
          if (other.hasRight()) {
            setRight(other.getRight());
          }
          if (other.hasBottom()) {
            setBottom(other.getBottom());
          }
          if (other.hasColor()) {
            setColor(other.getColor());
          }
          if (other.hasAlpha()) {
            setAlpha(other.getAlpha());
          }
          if (other.hasBounds()) {
            mergeBounds(other.getBounds());
          }
          if (!other.pages.isEmpty()) {
            if (pages.isEmpty()) {
              pages = other.pages;
              bitField0 = (bitField0 & ~0x00000400);
            } else {
              ensurePagesMutable();
              pages.addAll(other.pages);
            }
          }
          if (other.hasClip()) {
            mergeClip(other.getClip());
          }
          return this;
        }

        /**
         * Tag 21 is field 2 with wire type 5, a 4-byte float, and 82, 90 and 98 are fields 10, 11
         * and 12, length-delimited. Each case matches the whole tag, so a known field number sent
         * under a different wire type falls to default and is skipped.
         */
        public PageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 10: {
                bitField0 |= 0x00000001;
                name = input.readBytes();
                break;
              }
              case 21: {
                bitField0 |= 0x00000004;
                scale = input.readFloat();
                break;
              }
              case 24: {
                bitField0 |= 0x00000008;
                left = input.readInt32();
                break;
              }
              case 32: {
                bitField0 |= 0x00000010;
                top = input.readInt32();
                break;
              }
              case 40: {
                // readEnum consumes the varint even when forNumber rejects it, so the stream stays
                // aligned on the next tag while the value is dropped.
                int rawValue = input.readEnum();
                Layer value = Layer.forNumber(rawValue);
                // unknown layer numbers are ignored
                if (value != null) {
                  bitField0 |= 0x00000002;
                  layer = value;
                }
                break;
              }
              case 48: {
                bitField0 |= 0x00000020;
                right = input.readInt32();
                break;
              }
              case 56: {
                bitField0 |= 0x00000040;
                bottom = input.readInt32();
                break;
              }
              case 64: {
                bitField0 |= 0x00000080;
                color = input.readInt32();
                break;
              }
              case 72: {
                bitField0 |= 0x00000100;
                alpha = input.readInt32();
                break;
              }
              // Uses this builder's hasBounds and getBounds, so a repeated bounds record merges
              // into the one read earlier.
              case 82: {
                Bounds.BoundsBuilder subBuilder = Bounds.newBuilder();
                if (hasBounds()) {
                  subBuilder.mergeFrom(getBounds());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setBounds(subBuilder.buildPartial());
                break;
              }
              // Each record becomes one more point, kept in stream order. Its required x and y are
              // checked later by isInitialized, not here.
              case 90: {
                Floats.FloatsBuilder subBuilder = Floats.newBuilder();
                input.readMessage(subBuilder, extensionRegistry);
                addPages(subBuilder.buildPartial());
                break;
              }
              // Clip and bounds share the Bounds type but keep separate storage and separate
              // presence bits, 0x800 and 0x200.
              case 98: {
                Bounds.BoundsBuilder subBuilder = Bounds.newBuilder();
                if (hasClip()) {
                  subBuilder.mergeFrom(getClip());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setClip(subBuilder.buildPartial());
                break;
              }
            }
          }
        }

        private int bitField0;

        private ByteString name = ByteString.EMPTY;
        public PageBuilder setName(ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0 |= 0x00000001;
          name = value;

          return this;
        }

        private Layer layer = Layer.FORE;
        /**
         * Refuses null. mergeFrom calls it only when the other page has a layer, while the stream
         * parser assigns the field directly.
         */
        public PageBuilder setLayer(Layer value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0 |= 0x00000002;
          layer = value;

          return this;
        }

        private float scale ;
        /**
         * Stores any float, NaN and negative zero included, and sets presence regardless of the
         * value.
         */
        public PageBuilder setScale(float value) {
          bitField0 |= 0x00000004;
          scale = value;

          return this;
        }

        private int left ;
        public PageBuilder setLeft(int value) {
          bitField0 |= 0x00000008;
          left = value;

          return this;
        }

        private int top ;
        public PageBuilder setTop(int value) {
          bitField0 |= 0x00000010;
          top = value;

          return this;
        }

        private int right ;
        public PageBuilder setRight(int value) {
          bitField0 |= 0x00000020;
          right = value;

          return this;
        }

        private int bottom ;
        public PageBuilder setBottom(int value) {
          bitField0 |= 0x00000040;
          bottom = value;

          return this;
        }

        private int color ;
        public PageBuilder setColor(int value) {
          bitField0 |= 0x00000080;
          color = value;

          return this;
        }

        private int alpha ;
        public PageBuilder setAlpha(int value) {
          bitField0 |= 0x00000100;
          alpha = value;

          return this;
        }

        private Bounds bounds = Bounds.getDefaultInstance();
        public boolean hasBounds() { return (bitField0 & 0x00000200) == 0x00000200; }
        public Bounds getBounds() { return bounds; }
        public PageBuilder setBounds(Bounds value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bounds = value;
          bitField0 |= 0x00000200;

          return this;
        }
        public PageBuilder mergeBounds(Bounds value) {
          if (((bitField0 & 0x00000200) == 0x00000200) &&
              bounds != Bounds.getDefaultInstance()) {
            bounds = Bounds.newBuilder(bounds).mergeFrom(value).buildPartial();
          } else {
            bounds = value;
          }
          bitField0 |= 0x00000200;

          return this;
        }

        private java.util.List<Floats> pages = java.util.Collections.emptyList();
        /**
         * Copies the points list into an owned ArrayList on the first add after construction,
         * after a merge that adopted another list, or after buildPartial.
         */
        private void ensurePagesMutable() {
          if (!((bitField0 & 0x00000400) == 0x00000400)) {
            pages = new java.util.ArrayList<Floats>(pages);
            bitField0 |= 0x00000400;
          }
        }
        public PageBuilder addPages(Floats value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePagesMutable();
          pages.add(value);

          return this;
        }
        /**
         * ensurePagesMutable runs before build, so a build that throws has already switched
         * ownership to a fresh copy; the list contents stay as they were.
         */
        public PageBuilder addPages(
                    Floats.FloatsBuilder builderForValue) {
          ensurePagesMutable();
          pages.add(builderForValue.build());

          return this;
        }

        private Bounds clip = Bounds.getDefaultInstance();
        public boolean hasClip() { return (bitField0 & 0x00000800) == 0x00000800; }
        public Bounds getClip() { return clip; }
        public PageBuilder setClip(Bounds value) {
          if (value == null) {
            throw new NullPointerException();
          }
          clip = value;
          bitField0 |= 0x00000800;

          return this;
        }
        /**
         * Same rule as mergeBounds but on clip's 0x800 bit: an unset or default clip is replaced,
         * and a set one merges field by field.
         */
        public PageBuilder mergeClip(Bounds value) {
          if (((bitField0 & 0x00000800) == 0x00000800) &&
              clip != Bounds.getDefaultInstance()) {
            clip = Bounds.newBuilder(clip).mergeFrom(value).buildPartial();
          } else {
            clip = value;
          }
          bitField0 |= 0x00000800;

          return this;
        }
      }
    }

    /**
     * A point of two required floats, x as field 1 and y as field 2, both with wire type 5. With
     * both present the encoded size is always 10 bytes: two 1-byte tags and two 4-byte values.
     */
    public static final class Floats extends
                GeneratedMessageLite {
      private Floats(FloatsBuilder b) { super(b); }
      private Floats(boolean noInit) { }

      public static FloatsBuilder newBuilder() { return FloatsBuilder.create(); }

      private static final Floats defaultInstance = new Floats(true);
      static {
        defaultInstance.initFields();
      }

      public static Floats getDefaultInstance() { return defaultInstance; }
      public Floats getDefaultInstanceForType() { return getDefaultInstance(); }
      public FloatsBuilder newBuilderForType() { return newBuilder(); }
      public FloatsBuilder toBuilder() { return newBuilder().mergeFrom(this); }

      private int bitField0;

      private float x;
      public boolean hasX() { return (bitField0 & 0x00000001) == 0x00000001; }
      public float getX() { return x; }

      private float y;
      public boolean hasY() { return (bitField0 & 0x00000002) == 0x00000002; }
      public float getY() { return y; }

      private void initFields() {
        x = 0F;
        y = 0F;
      }

      private byte memoizedIsInitialized = -1;
      /**
       * Both coordinates are required. Either one missing makes the enclosing Page uninitialized,
       * and through it every Section, Tab, Group and Cache above that checks it.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        if (!hasX()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasY()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        getSerializedSize();
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeFloat(1, x);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeFloat(2, y);
        }
      }

      private int memoizedSerializedSize = -1;
      /**
       * Example: x set and y unset gives 5 bytes, and both set give 10. The result does not depend
       * on the float values.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeFloatSize(1, x);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeFloatSize(2, y);
        }
        memoizedSerializedSize = size;
        return size;
      }

      public static final class FloatsBuilder extends
                  GeneratedMessageLite.Builder<Floats, FloatsBuilder> {
        private FloatsBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static FloatsBuilder create() {
          return new FloatsBuilder();
        }

        @Override
        public FloatsBuilder clone() {
          return copy();
        }

        public Floats getDefaultInstanceForType() { return Floats.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public FloatsBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Floats build() {
          Floats result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Bits map one to one, since Floats has no repeated fields and so no ownership bits.
         */
        public Floats buildPartial() {
          Floats result = new Floats(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((from_bitField0 & 0x00000001) == 0x00000001)) {
            to_bitField0 |= 0x00000001;
          }
          result.x = x;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000002;
          }
          result.y = y;
          result.bitField0 = to_bitField0;
          return result;
        }

        public FloatsBuilder mergeFrom(Floats other) {
          if (other == Floats.getDefaultInstance()) return this;
          if (other.hasX()) {
            setX(other.getX());
          }
          if (other.hasY()) {
            setY(other.getY());
          }
          return this;
        }

        /**
         * 13 is field 1 and 21 is field 2, both wire type 5. A later duplicate overwrites the
         * earlier value.
         */
        public FloatsBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 13: {
                bitField0 |= 0x00000001;
                x = input.readFloat();
                break;
              }
              case 21: {
                bitField0 |= 0x00000002;
                y = input.readFloat();
                break;
              }
            }
          }
        }

        private int bitField0;

        private float x ;
        /**
         * Sets presence even for 0F, so the value is written and counts toward isInitialized.
         */
        public FloatsBuilder setX(float value) {
          bitField0 |= 0x00000001;
          x = value;

          return this;
        }

        private float y ;
        public FloatsBuilder setY(float value) {
          bitField0 |= 0x00000002;
          y = value;

          return this;
        }
      }
    }

    /**
     * Four required int32 values, x, y, width and height, as fields 1 to 4. The left, top, right
     * and bottom getters read the same fields, so getRight returns width and getBottom returns
     * height, with no edge computed from them.
     */
    public static final class Bounds extends
                GeneratedMessageLite {
      private Bounds(BoundsBuilder b) { super(b); }
      private Bounds(boolean noInit) { }

      public static BoundsBuilder newBuilder() { return BoundsBuilder.create(); }

      /**
       * Used by every mergeBounds and mergeClip to merge into a copy of the current value.
       */
      public static BoundsBuilder newBuilder(Bounds t) {
        return newBuilder().mergeFrom(t);
      }

      private static final Bounds defaultInstance = new Bounds(true);
      static {
        defaultInstance.initFields();
      }

      public static Bounds getDefaultInstance() { return defaultInstance; }
      public Bounds getDefaultInstanceForType() { return getDefaultInstance(); }
      public BoundsBuilder newBuilderForType() { return newBuilder(); }
      public BoundsBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      public int getLeft() { return x; }
      public int getTop() { return y; }
      public int getRight() { return width; }
      public int getBottom() { return height; }

      private int bitField0;

      private int x;
      public boolean hasX() { return (bitField0 & 0x00000001) == 0x00000001; }
      public int getX() { return x; }

      private int y;
      public boolean hasY() { return (bitField0 & 0x00000002) == 0x00000002; }
      public int getY() { return y; }

      private int width;
      public boolean hasWidth() { return (bitField0 & 0x00000004) == 0x00000004; }
      public int getWidth() { return width; }

      private int height;
      public boolean hasHeight() { return (bitField0 & 0x00000008) == 0x00000008; }
      public int getHeight() { return height; }

      private void initFields() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
      }

      private byte memoizedIsInitialized = -1;
      /**
       * All four fields are required. A Bounds with x, y and width but no height fails, and the
       * failure carries up to whichever Page, Tab, Group or Cache holds it as a present field.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        if (!hasX()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasY()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasWidth()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasHeight()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        getSerializedSize();
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeInt32(1, x);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeInt32(2, y);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          output.writeInt32(3, width);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          output.writeInt32(4, height);
        }
      }

      private int memoizedSerializedSize = -1;
      /**
       * Each present field costs a 1-byte tag plus its varint. For example, x 0, y 0, width 640
       * and height 480 sum to 2 + 2 + 3 + 3 = 10 bytes.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeInt32Size(1, x);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeInt32Size(2, y);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeInt32Size(3, width);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeInt32Size(4, height);
        }
        memoizedSerializedSize = size;
        return size;
      }

      public static final class BoundsBuilder extends
                  GeneratedMessageLite.Builder<Bounds, BoundsBuilder> {
        private BoundsBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static BoundsBuilder create() {
          return new BoundsBuilder();
        }
        /**
         * setLeft, setTop, setRight and setBottom write x, y, width and height directly, with no
         * conversion between edges and sizes.
         */
        public BoundsBuilder setLeft(int v) { return setX(v); }
        public BoundsBuilder setTop(int v) { return setY(v); }
        public BoundsBuilder setRight(int v) { return setWidth(v); }
        public BoundsBuilder setBottom(int v) { return setHeight(v); }

        @Override
        public BoundsBuilder clone() {
          return copy();
        }

        public Bounds getDefaultInstanceForType() { return Bounds.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public BoundsBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Bounds build() {
          Bounds result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        public Bounds buildPartial() {
          Bounds result = new Bounds(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((from_bitField0 & 0x00000001) == 0x00000001)) {
            to_bitField0 |= 0x00000001;
          }
          result.x = x;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000002;
          }
          result.y = y;
          if (((from_bitField0 & 0x00000004) == 0x00000004)) {
            to_bitField0 |= 0x00000004;
          }
          result.width = width;
          if (((from_bitField0 & 0x00000008) == 0x00000008)) {
            to_bitField0 |= 0x00000008;
          }
          result.height = height;
          result.bitField0 = to_bitField0;
          return result;
        }

        /**
         * Copies only the fields present in other, so merging two partial Bounds can produce a
         * complete one.
         */
        public BoundsBuilder mergeFrom(Bounds other) {
          if (other == Bounds.getDefaultInstance()) return this;
          if (other.hasX()) {
            setX(other.getX());
          }
          if (other.hasY()) {
            setY(other.getY());
          }
          if (other.hasWidth()) {
            setWidth(other.getWidth());
          }
          if (other.hasHeight()) {
            setHeight(other.getHeight());
          }
          return this;
        }

        /**
         * Tags 8, 16, 24 and 32 are fields 1 to 4 as varints; a later duplicate overwrites the
         * earlier value.
         */
        public BoundsBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 8: {
                bitField0 |= 0x00000001;
                x = input.readInt32();
                break;
              }
              case 16: {
                bitField0 |= 0x00000002;
                y = input.readInt32();
                break;
              }
              case 24: {
                bitField0 |= 0x00000004;
                width = input.readInt32();
                break;
              }
              case 32: {
                bitField0 |= 0x00000008;
                height = input.readInt32();
                break;
              }
            }
          }
        }

        private int bitField0;

        private int x ;
        public BoundsBuilder setX(int value) {
          bitField0 |= 0x00000001;
          x = value;

          return this;
        }

        private int y ;
        public BoundsBuilder setY(int value) {
          bitField0 |= 0x00000002;
          y = value;

          return this;
        }

        private int width ;
        public BoundsBuilder setWidth(int value) {
          bitField0 |= 0x00000004;
          width = value;

          return this;
        }

        private int height ;
        public BoundsBuilder setHeight(int value) {
          bitField0 |= 0x00000008;
          height = value;

          return this;
        }
      }
    }

    /**
     * Holds two lists of Page, a Tab, a visibility flag, a float opacity, an int32 order, a locked
     * flag and a Widths. Its own fields are all optional; it is initialized when every Page in
     * both lists is, and the Tab too when set.
     */
    public static final class Section extends
                GeneratedMessageLite {
      private Section(SectionBuilder b) { super(b); }
      private Section(boolean noInit) { }

      public static SectionBuilder newBuilder() { return SectionBuilder.create(); }

      public static SectionBuilder newBuilder(Section t) {
        return newBuilder().mergeFrom(t);
      }

      private static final Section defaultInstance = new Section(true);
      static {
        defaultInstance.initFields();
      }

      public static Section getDefaultInstance() { return defaultInstance; }
      public Section getDefaultInstanceForType() { return getDefaultInstance(); }
      public SectionBuilder newBuilderForType() { return newBuilder(); }
      public SectionBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      /**
       * foreground reads sectionList, background reads items, and pointerMode reads visible.
       */
      public java.util.List<Page> getForegroundList() { return getSectionListList(); }
      public java.util.List<Page> getBackgroundList() { return getItemsList(); }
      public boolean hasPointerMode() { return hasVisible(); }
      public boolean getPointerMode() { return visible; }

      /**
       * Message layout: 0x01 tab, 0x02 visible, 0x04 opacity, 0x08 order, 0x10 locked, 0x20
       * widths. Both Page lists are repeated and carry no bit.
       */
      private int bitField0;

      private java.util.List<Page> sectionList;
      public java.util.List<Page> getSectionListList() { return sectionList; }
      public int getSectionListCount() { return sectionList.size(); }
      public Page getSectionList(int index) {
        return sectionList.get(index);
      }

      private java.util.List<Page> items;
      public java.util.List<Page> getItemsList() { return items; }
      public int getItemsCount() { return items.size(); }
      public Page getItems(int index) {
        return items.get(index);
      }

      private Tab tab;
      public boolean hasTab() { return (bitField0 & 0x00000001) == 0x00000001; }
      public Tab getTab() { return tab; }

      /**
       * A bool field whose presence and value are separate, so hasVisible true with getVisible
       * false means false was set explicitly.
       */
      private boolean visible;
      public boolean hasVisible() { return (bitField0 & 0x00000002) == 0x00000002; }
      public boolean getVisible() { return visible; }

      private float opacity;
      public boolean hasOpacity() { return (bitField0 & 0x00000004) == 0x00000004; }
      public float getOpacity() { return opacity; }

      private int order;
      public boolean hasOrder() { return (bitField0 & 0x00000008) == 0x00000008; }
      public int getOrder() { return order; }

      private boolean locked;
      public boolean hasLocked() { return (bitField0 & 0x00000010) == 0x00000010; }
      public boolean getLocked() { return locked; }

      private Widths widths;
      public boolean hasWidths() { return (bitField0 & 0x00000020) == 0x00000020; }
      public Widths getWidths() { return widths; }

      private void initFields() {
        sectionList = java.util.Collections.emptyList();
        items = java.util.Collections.emptyList();
        tab = Tab.getDefaultInstance();
        visible = false;
        opacity = 0F;
        order = 0;
        locked = false;
        widths = Widths.getDefaultInstance();
      }

      private byte memoizedIsInitialized = -1;
      /**
       * Walks sectionList before items, then the tab. Widths is skipped because a Widths is always
       * initialized, and the cached result makes a second call cost one field read.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        for (int i = 0; i < getSectionListCount(); i++) {
          if (!getSectionList(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        for (int i = 0; i < getItemsCount(); i++) {
          if (!getItems(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasTab()) {
          if (!getTab().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        // Fields 1 and 2 become tags 10 and 18, with each Page its own length-delimited record.
        // Booleans cost a tag plus one byte.
        getSerializedSize();
        for (int i = 0; i < sectionList.size(); i++) {
          output.writeMessage(1, sectionList.get(i));
        }
        for (int i = 0; i < items.size(); i++) {
          output.writeMessage(2, items.get(i));
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeMessage(3, tab);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeBool(4, visible);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          output.writeFloat(5, opacity);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          output.writeInt32(6, order);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          output.writeBool(7, locked);
        }
        if (((bitField0 & 0x00000020) == 0x00000020)) {
          output.writeMessage(8, widths);
        }
      }

      private int memoizedSerializedSize = -1;
      /**
       * For example, visible and locked both present add 2 bytes each, opacity adds 5, and each
       * Page adds its own size plus a tag and length prefix.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < sectionList.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(1, sectionList.get(i));
        }
        for (int i = 0; i < items.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(2, items.get(i));
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeMessageSize(3, tab);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeBoolSize(4, visible);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeFloatSize(5, opacity);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeInt32Size(6, order);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream
            .computeBoolSize(7, locked);
        }
        if (((bitField0 & 0x00000020) == 0x00000020)) {
          size += CodedOutputStream
            .computeMessageSize(8, widths);
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * Builder layout: 0x01 and 0x02 mark sectionList and items as owned, then 0x04 tab, 0x08
       * visible, 0x10 opacity, 0x20 order, 0x40 locked and 0x80 widths. buildPartial shifts the
       * last six down by two places.
       */
      public static final class SectionBuilder extends
                  GeneratedMessageLite.Builder<Section, SectionBuilder> {
        private SectionBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static SectionBuilder create() {
          return new SectionBuilder();
        }
        /**
         * addForeground and addBackground finish the Page with build, so a page without a name
         * throws at the call; setPointerMode sets visible.
         */
        public SectionBuilder addForeground(Page.PageBuilder b) { return addSectionList(b); }
        public SectionBuilder addBackground(Page.PageBuilder b) { return addItems(b); }
        public SectionBuilder setPointerMode(boolean v) { return setVisible(v); }

        @Override
        public SectionBuilder clone() {
          return copy();
        }

        public Section getDefaultInstanceForType() { return Section.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public SectionBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Section build() {
          Section result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Example: builder bits 0x03 | 0x08 | 0x80, meaning both lists owned plus visible and
         * widths set, produce message bits 0x02 | 0x20 = 0x22, and both lists are wrapped
         * unmodifiable.
         */
        public Section buildPartial() {
          Section result = new Section(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((bitField0 & 0x00000001) == 0x00000001)) {
            sectionList = java.util.Collections.unmodifiableList(sectionList);
            bitField0 = (bitField0 & ~0x00000001);
          }
          result.sectionList = sectionList;
          if (((bitField0 & 0x00000002) == 0x00000002)) {
            items = java.util.Collections.unmodifiableList(items);
            bitField0 = (bitField0 & ~0x00000002);
          }
          result.items = items;
          if (((from_bitField0 & 0x00000004) == 0x00000004)) {
            to_bitField0 |= 0x00000001;
          }
          result.tab = tab;
          if (((from_bitField0 & 0x00000008) == 0x00000008)) {
            to_bitField0 |= 0x00000002;
          }
          result.visible = visible;
          if (((from_bitField0 & 0x00000010) == 0x00000010)) {
            to_bitField0 |= 0x00000004;
          }
          result.opacity = opacity;
          if (((from_bitField0 & 0x00000020) == 0x00000020)) {
            to_bitField0 |= 0x00000008;
          }
          result.order = order;
          if (((from_bitField0 & 0x00000040) == 0x00000040)) {
            to_bitField0 |= 0x00000010;
          }
          result.locked = locked;
          if (((from_bitField0 & 0x00000080) == 0x00000080)) {
            to_bitField0 |= 0x00000020;
          }
          result.widths = widths;
          result.bitField0 = to_bitField0;
          return result;
        }

        /**
         * Both Page lists append or adopt independently of each other. Tab and widths merge field
         * by field, while visible, opacity, order and locked overwrite when present.
         */
        public SectionBuilder mergeFrom(Section other) {
          if (other == Section.getDefaultInstance()) return this;
          if (!other.sectionList.isEmpty()) {
            if (sectionList.isEmpty()) {
              sectionList = other.sectionList;
              bitField0 = (bitField0 & ~0x00000001);
            } else {
              ensureSectionListMutable();
              sectionList.addAll(other.sectionList);
            }
          }
          if (!other.items.isEmpty()) {
            if (items.isEmpty()) {
              items = other.items;
              bitField0 = (bitField0 & ~0x00000002);
            } else {
              ensureItemsMutable();
              items.addAll(other.items);
            }
          }
          if (other.hasTab()) {
            mergeTab(other.getTab());
          }
          if (other.hasVisible()) {
            setVisible(other.getVisible());
          }
          if (other.hasOpacity()) {
            setOpacity(other.getOpacity());
          }
          if (other.hasOrder()) {
            setOrder(other.getOrder());
          }
          if (other.hasLocked()) {
            setLocked(other.getLocked());
          }
          if (other.hasWidths()) {
            mergeWidths(other.getWidths());
          }
          return this;
        }

        /**
         * Tags 10 and 18 add to the two Page lists, 26 and 66 merge a Tab and a Widths, 32 and 56
         * read booleans as varints, and 45 is field 5 as a 4-byte float.
         */
        public SectionBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 10: {
                Page.PageBuilder subBuilder = Page.newBuilder();
                input.readMessage(subBuilder, extensionRegistry);
                addSectionList(subBuilder.buildPartial());
                break;
              }
              case 18: {
                Page.PageBuilder subBuilder = Page.newBuilder();
                input.readMessage(subBuilder, extensionRegistry);
                addItems(subBuilder.buildPartial());
                break;
              }
              // Uses the builder's own hasTab and getTab on bit 0x04, so repeated tab records
              // merge in stream order.
              case 26: {
                Tab.TabBuilder subBuilder = Tab.newBuilder();
                if (hasTab()) {
                  subBuilder.mergeFrom(getTab());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setTab(subBuilder.buildPartial());
                break;
              }
              case 32: {
                bitField0 |= 0x00000008;
                visible = input.readBool();
                break;
              }
              case 45: {
                bitField0 |= 0x00000010;
                opacity = input.readFloat();
                break;
              }
              case 48: {
                bitField0 |= 0x00000020;
                order = input.readInt32();
                break;
              }
              case 56: {
                bitField0 |= 0x00000040;
                locked = input.readBool();
                break;
              }
              case 66: {
                Widths.WidthsBuilder subBuilder = Widths.newBuilder();
                if (hasWidths()) {
                  subBuilder.mergeFrom(getWidths());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setWidths(subBuilder.buildPartial());
                break;
              }
            }
          }
        }

        private int bitField0;

        private java.util.List<Page> sectionList = java.util.Collections.emptyList();
        private void ensureSectionListMutable() {
          if (!((bitField0 & 0x00000001) == 0x00000001)) {
            sectionList = new java.util.ArrayList<Page>(sectionList);
            bitField0 |= 0x00000001;
          }
        }
        public SectionBuilder addSectionList(Page value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSectionListMutable();
          sectionList.add(value);

          return this;
        }
        public SectionBuilder addSectionList(
                    Page.PageBuilder builderForValue) {
          ensureSectionListMutable();
          sectionList.add(builderForValue.build());

          return this;
        }

        private java.util.List<Page> items = java.util.Collections.emptyList();
        private void ensureItemsMutable() {
          if (!((bitField0 & 0x00000002) == 0x00000002)) {
            items = new java.util.ArrayList<Page>(items);
            bitField0 |= 0x00000002;
          }
        }
        public SectionBuilder addItems(Page value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureItemsMutable();
          items.add(value);

          return this;
        }
        public SectionBuilder addItems(
                    Page.PageBuilder builderForValue) {
          ensureItemsMutable();
          items.add(builderForValue.build());

          return this;
        }

        private Tab tab = Tab.getDefaultInstance();
        public boolean hasTab() { return (bitField0 & 0x00000004) == 0x00000004; }
        public Tab getTab() { return tab; }
        public SectionBuilder setTab(Tab value) {
          if (value == null) {
            throw new NullPointerException();
          }
          tab = value;
          bitField0 |= 0x00000004;

          return this;
        }
        public SectionBuilder setTab(
                    Tab.TabBuilder builderForValue) {
          tab = builderForValue.build();
          bitField0 |= 0x00000004;

          return this;
        }
        /**
         * Example: a set tab with id 7 merged with one holding only width 100 keeps id 7 and gains
         * width 100. A tab still at the shared default is replaced without merging.
         */
        public SectionBuilder mergeTab(Tab value) {
          if (((bitField0 & 0x00000004) == 0x00000004) &&
              tab != Tab.getDefaultInstance()) {
            tab = Tab.newBuilder(tab).mergeFrom(value).buildPartial();
          } else {
            tab = value;
          }
          bitField0 |= 0x00000004;

          return this;
        }

        private boolean visible ;
        public SectionBuilder setVisible(boolean value) {
          bitField0 |= 0x00000008;
          visible = value;

          return this;
        }

        private float opacity ;
        /**
         * No range check; any float, including values outside 0 to 1, is stored and written.
         */
        public SectionBuilder setOpacity(float value) {
          bitField0 |= 0x00000010;
          opacity = value;

          return this;
        }

        private int order ;
        public SectionBuilder setOrder(int value) {
          bitField0 |= 0x00000020;
          order = value;

          return this;
        }

        private boolean locked ;
        public SectionBuilder setLocked(boolean value) {
          bitField0 |= 0x00000040;
          locked = value;

          return this;
        }

        private Widths widths = Widths.getDefaultInstance();
        public boolean hasWidths() { return (bitField0 & 0x00000080) == 0x00000080; }
        public Widths getWidths() { return widths; }
        public SectionBuilder setWidths(Widths value) {
          if (value == null) {
            throw new NullPointerException();
          }
          widths = value;
          bitField0 |= 0x00000080;

          return this;
        }
        public SectionBuilder setWidths(
                    Widths.WidthsBuilder builderForValue) {
          widths = builderForValue.build();
          bitField0 |= 0x00000080;

          return this;
        }
        /**
         * A set widths merges by appending the value's list to the current one and overwriting
         * unit when the value has it.
         */
        public SectionBuilder mergeWidths(Widths value) {
          if (((bitField0 & 0x00000080) == 0x00000080) &&
              widths != Widths.getDefaultInstance()) {
            widths = Widths.newBuilder(widths).mergeFrom(value).buildPartial();
          } else {
            widths = value;
          }
          bitField0 |= 0x00000080;

          return this;
        }
      }
    }

    /**
     * Repeated float widths as field 1 and an optional int32 unit as field 2. Nothing is required,
     * so isInitialized returns true for any Widths and never blocks a build.
     */
    public static final class Widths extends
                GeneratedMessageLite {
      private Widths(WidthsBuilder b) { super(b); }
      private Widths(boolean noInit) { }

      public static WidthsBuilder newBuilder() { return WidthsBuilder.create(); }

      public static WidthsBuilder newBuilder(Widths t) {
        return newBuilder().mergeFrom(t);
      }

      private static final Widths defaultInstance = new Widths(true);
      static {
        defaultInstance.initFields();
      }

      public static Widths getDefaultInstance() { return defaultInstance; }
      public Widths getDefaultInstanceForType() { return getDefaultInstance(); }
      public WidthsBuilder newBuilderForType() { return newBuilder(); }
      public WidthsBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      public java.util.List<Float> getValuesList() { return getWidthsList(); }

      /**
       * Only unit has a presence bit, 0x01; the float list is repeated.
       */
      private int bitField0;

      private java.util.List<Float> widths;
      public java.util.List<Float> getWidthsList() { return widths; }

      private int unit;
      public boolean hasUnit() { return (bitField0 & 0x00000001) == 0x00000001; }
      public int getUnit() { return unit; }

      private void initFields() {
        widths = java.util.Collections.emptyList();
        unit = 0;
      }

      private byte memoizedIsInitialized = -1;
      /**
       * There is nothing to check, so the first call just stores 1.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        // Each float is written as its own record, tag 13 plus 4 bytes, rather than packed,
        // although mergeFrom accepts both forms.
        getSerializedSize();
        for (int i = 0; i < widths.size(); i++) {
          output.writeFloat(1, widths.get(i).floatValue());
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeInt32(2, unit);
        }
      }

      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        // Example: three widths and unit 2 give 3 × 4 + 3 × 1 = 15 bytes for the list plus 2 for
        // unit, 17 in all.
        size = 0;
        {
          // each value is a fixed 4-byte float plus a 1-byte tag
          int dataSize = 0;
          dataSize = 4 * getWidthsList().size();
          size += dataSize;
          size += 1 * getWidthsList().size();
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeInt32Size(2, unit);
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * 0x01 marks the widths list as owned and 0x02 is unit presence, which buildPartial moves to
       * message bit 0x01.
       */
      public static final class WidthsBuilder extends
                  GeneratedMessageLite.Builder<Widths, WidthsBuilder> {
        private WidthsBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static WidthsBuilder create() {
          return new WidthsBuilder();
        }
        public WidthsBuilder addValue(float v) { return addWidths(v); }

        @Override
        public WidthsBuilder clone() {
          return copy();
        }

        public Widths getDefaultInstanceForType() { return Widths.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public WidthsBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Widths build() {
          Widths result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Example: a builder with an owned list and unit set, bits 0x03, gives message bits 0x01
         * and an unmodifiable list.
         */
        public Widths buildPartial() {
          Widths result = new Widths(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((bitField0 & 0x00000001) == 0x00000001)) {
            widths = java.util.Collections.unmodifiableList(widths);
            bitField0 = (bitField0 & ~0x00000001);
          }
          result.widths = widths;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000001;
          }
          result.unit = unit;
          result.bitField0 = to_bitField0;
          return result;
        }

        /**
         * Example: current widths [1.5] merged with [2, 3] give [1.5, 2, 3]. An empty current list
         * adopts the other list instead, without copying.
         */
        public WidthsBuilder mergeFrom(Widths other) {
          if (other == Widths.getDefaultInstance()) return this;
          if (!other.widths.isEmpty()) {
            if (widths.isEmpty()) {
              widths = other.widths;
              bitField0 = (bitField0 & ~0x00000001);
            } else {
              ensureWidthsMutable();
              widths.addAll(other.widths);
            }
          }
          if (other.hasUnit()) {
            setUnit(other.getUnit());
          }
          return this;
        }

        public WidthsBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 10: {
                // packed floats: read until the pushed limit is used up, then restore the previous limit
                int limit = input.pushLimit(input.readRawVarint32());
                // Example: a length of 8 sets a limit 8 bytes ahead, so the loop reads exactly two
                // floats before getBytesUntilLimit reaches 0.
                while (input.getBytesUntilLimit() > 0) {
                  addWidths(input.readFloat());
                }
                input.popLimit(limit);
                break;
              }
              // Unpacked form, one float per tag. It appends to the same list as the packed form,
              // so both forms can mix in one stream.
              case 13: {
                ensureWidthsMutable();
                widths.add(input.readFloat());
                break;
              }
              case 16: {
                bitField0 |= 0x00000002;
                unit = input.readInt32();
                break;
              }
            }
          }
        }

        private int bitField0;

        private java.util.List<Float> widths = java.util.Collections.emptyList();
        private void ensureWidthsMutable() {
          if (!((bitField0 & 0x00000001) == 0x00000001)) {
            widths = new java.util.ArrayList<Float>(widths);
            bitField0 |= 0x00000001;
          }
        }
        /**
         * Boxes the float into the owned list; there is no null check because the argument is a
         * primitive.
         */
        public WidthsBuilder addWidths(float value) {
          ensureWidthsMutable();
          widths.add(value);

          return this;
        }

        private int unit ;
        public WidthsBuilder setUnit(int value) {
          bitField0 |= 0x00000002;
          unit = value;

          return this;
        }
      }
    }

    /**
     * A required int32 id as field 1, plus an optional Page, Bounds, width and height. The nested
     * Page and Bounds are checked only when present.
     */
    public static final class Tab extends
                GeneratedMessageLite {
      private Tab(TabBuilder b) { super(b); }
      private Tab(boolean noInit) { }

      public static TabBuilder newBuilder() { return TabBuilder.create(); }

      public static TabBuilder newBuilder(Tab t) {
        return newBuilder().mergeFrom(t);
      }

      private static final Tab defaultInstance = new Tab(true);
      static {
        defaultInstance.initFields();
      }

      public static Tab getDefaultInstance() { return defaultInstance; }
      public Tab getDefaultInstanceForType() { return getDefaultInstance(); }
      public TabBuilder newBuilderForType() { return newBuilder(); }
      public TabBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      /**
       * bitmapId reads the same id field and presence bit.
       */
      public boolean hasBitmapId() { return hasId(); }
      public int getBitmapId() { return id; }

      private int bitField0;

      private int id;
      public boolean hasId() { return (bitField0 & 0x00000001) == 0x00000001; }
      public int getId() { return id; }

      private Page page;
      public boolean hasPage() { return (bitField0 & 0x00000002) == 0x00000002; }
      public Page getPage() { return page; }

      private Bounds bounds;
      public boolean hasBounds() { return (bitField0 & 0x00000004) == 0x00000004; }
      public Bounds getBounds() { return bounds; }

      private int width;
      public boolean hasWidth() { return (bitField0 & 0x00000008) == 0x00000008; }
      public int getWidth() { return width; }

      private int height;
      public boolean hasHeight() { return (bitField0 & 0x00000010) == 0x00000010; }
      public int getHeight() { return height; }

      private void initFields() {
        id = 0;
        page = Page.getDefaultInstance();
        bounds = Bounds.getDefaultInstance();
        width = 0;
        height = 0;
      }

      private byte memoizedIsInitialized = -1;
      /**
       * Fails without id. With id set, a present Page must have its name and a present Bounds all
       * four of its fields.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        if (!hasId()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (hasPage()) {
          if (!getPage().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasBounds()) {
          if (!getBounds().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        getSerializedSize();
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeInt32(1, id);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeMessage(2, page);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          output.writeMessage(3, bounds);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          output.writeInt32(4, width);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          output.writeInt32(5, height);
        }
      }

      private int memoizedSerializedSize = -1;
      /**
       * Example: id 7 and width 1000 with nothing else cost 2 + 3 = 5 bytes.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeInt32Size(1, id);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeMessageSize(2, page);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeMessageSize(3, bounds);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeInt32Size(4, width);
        }
        if (((bitField0 & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream
            .computeInt32Size(5, height);
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * Bit layout matches the message exactly, so buildPartial copies the bits one for one.
       */
      public static final class TabBuilder extends
                  GeneratedMessageLite.Builder<Tab, TabBuilder> {
        private TabBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static TabBuilder create() {
          return new TabBuilder();
        }
        public TabBuilder setBitmapId(int v) { return setId(v); }

        @Override
        public TabBuilder clone() {
          return copy();
        }

        public Tab getDefaultInstanceForType() { return Tab.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public TabBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Tab build() {
          Tab result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        public Tab buildPartial() {
          Tab result = new Tab(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((from_bitField0 & 0x00000001) == 0x00000001)) {
            to_bitField0 |= 0x00000001;
          }
          result.id = id;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000002;
          }
          result.page = page;
          if (((from_bitField0 & 0x00000004) == 0x00000004)) {
            to_bitField0 |= 0x00000004;
          }
          result.bounds = bounds;
          if (((from_bitField0 & 0x00000008) == 0x00000008)) {
            to_bitField0 |= 0x00000008;
          }
          result.width = width;
          if (((from_bitField0 & 0x00000010) == 0x00000010)) {
            to_bitField0 |= 0x00000010;
          }
          result.height = height;
          result.bitField0 = to_bitField0;
          return result;
        }

        public TabBuilder mergeFrom(Tab other) {
          if (other == Tab.getDefaultInstance()) return this;
          if (other.hasId()) {
            setId(other.getId());
          }
          if (other.hasPage()) {
            mergePage(other.getPage());
          }
          if (other.hasBounds()) {
            mergeBounds(other.getBounds());
          }
          if (other.hasWidth()) {
            setWidth(other.getWidth());
          }
          if (other.hasHeight()) {
            setHeight(other.getHeight());
          }
          return this;
        }

        /**
         * 18 reads a Page and 26 a Bounds, each merged into any value read earlier; 8, 32 and 40
         * are varints for id, width and height.
         */
        public TabBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 8: {
                bitField0 |= 0x00000001;
                id = input.readInt32();
                break;
              }
              case 18: {
                Page.PageBuilder subBuilder = Page.newBuilder();
                if (hasPage()) {
                  subBuilder.mergeFrom(getPage());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setPage(subBuilder.buildPartial());
                break;
              }
              case 26: {
                Bounds.BoundsBuilder subBuilder = Bounds.newBuilder();
                if (hasBounds()) {
                  subBuilder.mergeFrom(getBounds());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setBounds(subBuilder.buildPartial());
                break;
              }
              case 32: {
                bitField0 |= 0x00000008;
                width = input.readInt32();
                break;
              }
              case 40: {
                bitField0 |= 0x00000010;
                height = input.readInt32();
                break;
              }
            }
          }
        }

        private int bitField0;

        private int id ;
        public TabBuilder setId(int value) {
          bitField0 |= 0x00000001;
          id = value;

          return this;
        }

        private Page page = Page.getDefaultInstance();
        public boolean hasPage() { return (bitField0 & 0x00000002) == 0x00000002; }
        public Page getPage() { return page; }
        public TabBuilder setPage(Page value) {
          if (value == null) {
            throw new NullPointerException();
          }
          page = value;
          bitField0 |= 0x00000002;

          return this;
        }
        /**
         * Merges through Page.newBuilder, so scalars in value overwrite, points append, and the
         * nested bounds and clip merge field by field.
         */
        public TabBuilder mergePage(Page value) {
          if (((bitField0 & 0x00000002) == 0x00000002) &&
              page != Page.getDefaultInstance()) {
            page = Page.newBuilder(page).mergeFrom(value).buildPartial();
          } else {
            page = value;
          }
          bitField0 |= 0x00000002;

          return this;
        }

        private Bounds bounds = Bounds.getDefaultInstance();
        public boolean hasBounds() { return (bitField0 & 0x00000004) == 0x00000004; }
        public Bounds getBounds() { return bounds; }
        public TabBuilder setBounds(Bounds value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bounds = value;
          bitField0 |= 0x00000004;

          return this;
        }
        /**
         * build runs the required-field check, so a BoundsBuilder missing any of its four fields
         * throws here.
         */
        public TabBuilder setBounds(
                    Bounds.BoundsBuilder builderForValue) {
          bounds = builderForValue.build();
          bitField0 |= 0x00000004;

          return this;
        }
        public TabBuilder mergeBounds(Bounds value) {
          if (((bitField0 & 0x00000004) == 0x00000004) &&
              bounds != Bounds.getDefaultInstance()) {
            bounds = Bounds.newBuilder(bounds).mergeFrom(value).buildPartial();
          } else {
            bounds = value;
          }
          bitField0 |= 0x00000004;

          return this;
        }

        private int width ;
        public TabBuilder setWidth(int value) {
          bitField0 |= 0x00000008;
          width = value;

          return this;
        }

        private int height ;
        public TabBuilder setHeight(int value) {
          bitField0 |= 0x00000010;
          height = value;

          return this;
        }
      }
    }

    /**
     * Holds a list of Section, int32 columns and rows, a single footer Section and an optional
     * Bounds. No field is required; it is initialized when every listed Section, and the footer
     * and bounds where set, are.
     */
    public static final class Group extends
                GeneratedMessageLite {
      private Group(GroupBuilder b) { super(b); }
      private Group(boolean noInit) { }

      public static GroupBuilder newBuilder() { return GroupBuilder.create(); }

      private static final Group defaultInstance = new Group(true);
      static {
        defaultInstance.initFields();
      }

      public static Group getDefaultInstance() { return defaultInstance; }
      public Group getDefaultInstanceForType() { return getDefaultInstance(); }
      public GroupBuilder newBuilderForType() { return newBuilder(); }
      public GroupBuilder toBuilder() { return newBuilder().mergeFrom(this); }
      /**
       * sections reads groupList, background reads footer, id reads columns and duration reads
       * rows.
       */
      public java.util.List<Section> getSectionsList() { return getGroupListList(); }
      public boolean hasBackground() { return hasFooter(); }
      public Section getBackground() { return footer; }
      public int getId() { return columns; }
      public int getDuration() { return rows; }

      private int bitField0;

      private java.util.List<Section> groupList;
      public java.util.List<Section> getGroupListList() { return groupList; }
      public int getGroupListCount() { return groupList.size(); }
      public Section getGroupList(int index) {
        return groupList.get(index);
      }

      private int columns;
      public boolean hasColumns() { return (bitField0 & 0x00000001) == 0x00000001; }
      public int getColumns() { return columns; }

      private int rows;
      public boolean hasRows() { return (bitField0 & 0x00000002) == 0x00000002; }
      public int getRows() { return rows; }

      private Section footer;
      public boolean hasFooter() { return (bitField0 & 0x00000004) == 0x00000004; }
      public Section getFooter() { return footer; }

      private Bounds bounds;
      public boolean hasBounds() { return (bitField0 & 0x00000008) == 0x00000008; }
      public Bounds getBounds() { return bounds; }

      private void initFields() {
        groupList = java.util.Collections.emptyList();
        columns = 0;
        rows = 0;
        footer = Section.getDefaultInstance();
        bounds = Bounds.getDefaultInstance();
      }

      private byte memoizedIsInitialized = -1;
      /**
       * Checks listed Sections first, then the footer and bounds only when their bits are set,
       * caching the first failure as 0.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        for (int i = 0; i < getGroupListCount(); i++) {
          if (!getGroupList(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasFooter()) {
          if (!getFooter().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasBounds()) {
          if (!getBounds().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        getSerializedSize();
        for (int i = 0; i < groupList.size(); i++) {
          output.writeMessage(1, groupList.get(i));
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          output.writeInt32(2, columns);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          output.writeInt32(3, rows);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          output.writeMessage(4, footer);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          output.writeMessage(5, bounds);
        }
      }

      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < groupList.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(1, groupList.get(i));
        }
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeInt32Size(2, columns);
        }
        if (((bitField0 & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeInt32Size(3, rows);
        }
        if (((bitField0 & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeMessageSize(4, footer);
        }
        if (((bitField0 & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeMessageSize(5, bounds);
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * 0x01 marks groupList as owned. Columns, rows, footer and bounds sit at 0x02 to 0x10 and
       * move down one place in buildPartial.
       */
      public static final class GroupBuilder extends
                  GeneratedMessageLite.Builder<Group, GroupBuilder> {
        private GroupBuilder() { initBuilder(); }
        private void initBuilder() {}

        private static GroupBuilder create() {
          return new GroupBuilder();
        }
        /**
         * addSection and setBackground finish the Section with build, so a Section holding a
         * nameless Page throws at the call; setId and setDuration set columns and rows.
         */
        public GroupBuilder addSection(Section.SectionBuilder b) { return addGroupList(b); }
        public GroupBuilder setBackground(Section.SectionBuilder b) { return setFooter(b); }
        public GroupBuilder setId(int v) { return setColumns(v); }
        public GroupBuilder setDuration(int v) { return setRows(v); }

        @Override
        public GroupBuilder clone() {
          return copy();
        }

        public Group getDefaultInstanceForType() { return Group.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public GroupBuilder copy() {
          return create().mergeFrom(buildPartial());
        }

        public Group build() {
          Group result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Example: builder bits 0x01 | 0x02 | 0x10 give message bits 0x01 | 0x08 = 0x09, that is
         * columns and bounds.
         */
        public Group buildPartial() {
          Group result = new Group(this);
          int from_bitField0 = bitField0;
          int to_bitField0 = 0;
          if (((bitField0 & 0x00000001) == 0x00000001)) {
            groupList = java.util.Collections.unmodifiableList(groupList);
            bitField0 = (bitField0 & ~0x00000001);
          }
          result.groupList = groupList;
          if (((from_bitField0 & 0x00000002) == 0x00000002)) {
            to_bitField0 |= 0x00000001;
          }
          result.columns = columns;
          if (((from_bitField0 & 0x00000004) == 0x00000004)) {
            to_bitField0 |= 0x00000002;
          }
          result.rows = rows;
          if (((from_bitField0 & 0x00000008) == 0x00000008)) {
            to_bitField0 |= 0x00000004;
          }
          result.footer = footer;
          if (((from_bitField0 & 0x00000010) == 0x00000010)) {
            to_bitField0 |= 0x00000008;
          }
          result.bounds = bounds;
          result.bitField0 = to_bitField0;
          return result;
        }

        public GroupBuilder mergeFrom(Group other) {
          if (other == Group.getDefaultInstance()) return this;
          if (!other.groupList.isEmpty()) {
            if (groupList.isEmpty()) {
              groupList = other.groupList;
              bitField0 = (bitField0 & ~0x00000001);
            } else {
              ensureGroupListMutable();
              groupList.addAll(other.groupList);
            }
          }
          if (other.hasColumns()) {
            setColumns(other.getColumns());
          }
          if (other.hasRows()) {
            setRows(other.getRows());
          }
          if (other.hasFooter()) {
            mergeFooter(other.getFooter());
          }
          if (other.hasBounds()) {
            mergeBounds(other.getBounds());
          }
          return this;
        }

        /**
         * 10 adds a Section, 16 and 24 read columns and rows, 34 merges a footer Section and 42
         * merges a Bounds.
         */
        public GroupBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!input.skipField(tag)) {
                  return this;
                }
                break;
              }
              case 10: {
                Section.SectionBuilder subBuilder = Section.newBuilder();
                input.readMessage(subBuilder, extensionRegistry);
                addGroupList(subBuilder.buildPartial());
                break;
              }
              case 16: {
                bitField0 |= 0x00000002;
                columns = input.readInt32();
                break;
              }
              case 24: {
                bitField0 |= 0x00000004;
                rows = input.readInt32();
                break;
              }
              case 34: {
                Section.SectionBuilder subBuilder = Section.newBuilder();
                if (hasFooter()) {
                  subBuilder.mergeFrom(getFooter());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setFooter(subBuilder.buildPartial());
                break;
              }
              case 42: {
                Bounds.BoundsBuilder subBuilder = Bounds.newBuilder();
                if (hasBounds()) {
                  subBuilder.mergeFrom(getBounds());
                }
                input.readMessage(subBuilder, extensionRegistry);
                setBounds(subBuilder.buildPartial());
                break;
              }
            }
          }
        }

        private int bitField0;

        private java.util.List<Section> groupList = java.util.Collections.emptyList();
        private void ensureGroupListMutable() {
          if (!((bitField0 & 0x00000001) == 0x00000001)) {
            groupList = new java.util.ArrayList<Section>(groupList);
            bitField0 |= 0x00000001;
          }
        }
        public GroupBuilder addGroupList(Section value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureGroupListMutable();
          groupList.add(value);

          return this;
        }
        /**
         * ensureGroupListMutable runs before build, so a Section that fails its check leaves the
         * list copied but unchanged.
         */
        public GroupBuilder addGroupList(
                    Section.SectionBuilder builderForValue) {
          ensureGroupListMutable();
          groupList.add(builderForValue.build());

          return this;
        }

        private int columns ;
        public GroupBuilder setColumns(int value) {
          bitField0 |= 0x00000002;
          columns = value;

          return this;
        }

        private int rows ;
        public GroupBuilder setRows(int value) {
          bitField0 |= 0x00000004;
          rows = value;

          return this;
        }

        private Section footer = Section.getDefaultInstance();
        public boolean hasFooter() { return (bitField0 & 0x00000008) == 0x00000008; }
        public Section getFooter() { return footer; }
        public GroupBuilder setFooter(Section value) {
          if (value == null) {
            throw new NullPointerException();
          }
          footer = value;
          bitField0 |= 0x00000008;

          return this;
        }
        public GroupBuilder setFooter(
                    Section.SectionBuilder builderForValue) {
          footer = builderForValue.build();
          bitField0 |= 0x00000008;

          return this;
        }
        /**
         * Merging Sections appends both of their Page lists, so two footer records produce one
         * footer holding the pages of both.
         */
        public GroupBuilder mergeFooter(Section value) {
          if (((bitField0 & 0x00000008) == 0x00000008) &&
              footer != Section.getDefaultInstance()) {
            footer = Section.newBuilder(footer).mergeFrom(value).buildPartial();
          } else {
            footer = value;
          }
          bitField0 |= 0x00000008;

          return this;
        }

        private Bounds bounds = Bounds.getDefaultInstance();
        public boolean hasBounds() { return (bitField0 & 0x00000010) == 0x00000010; }
        public Bounds getBounds() { return bounds; }
        public GroupBuilder setBounds(Bounds value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bounds = value;
          bitField0 |= 0x00000010;

          return this;
        }
        public GroupBuilder mergeBounds(Bounds value) {
          if (((bitField0 & 0x00000010) == 0x00000010) &&
              bounds != Bounds.getDefaultInstance()) {
            bounds = Bounds.newBuilder(bounds).mergeFrom(value).buildPartial();
          } else {
            bounds = value;
          }
          bitField0 |= 0x00000010;

          return this;
        }
      }
    }

    /**
     * Enum for Page field 5, with wire number 0 for FORE and 1 for BACK.
     */
    public static enum Layer implements Internal.EnumLite {
      FORE(0, 0), BACK(1, 1);

      /**
       * Lookup adapter for the library's enum interface. It delegates to forNumber, so it also
       * returns null for numbers other than 0 and 1.
       */
      private static Internal.EnumLiteMap<Layer> internalValueMap =
                  new Internal.EnumLiteMap<Layer>() {
        public Layer findValueByNumber(int n) { return forNumber(n); }
      };

      /**
       * Returns null instead of throwing for unknown numbers; the Page parser checks for null and
       * drops those values.
       */
      public static Layer forNumber(int n) {
        switch (n) {
          case 0: return FORE;
          case 1: return BACK;
          default: return null;
        }
      }

      public final int getNumber() { return number; }

      /**
       * n becomes the wire number that getNumber returns and writeEnum emits.
       */
      Layer(int i, int n) {
        number = n;
      }

      private final int number;
    }
  }
}
