/*
 * Protocol buffer lite message classes for a cache manifest: a Manifest with an optional name, an
 * optional url and a list of PageRecord entries, each with a required title, two floats, an int
 * and a Layer enum. Data enters through a builder, either by setters or by parsing wire-format
 * bytes in mergeFrom. buildPartial then copies the builder's fields and presence bits into a
 * message. Messages serialize back through getSerializedSize and writeTo, which emit only fields
 * whose presence bit is set. Validation is deferred: parsing accepts pages without a title, and
 * build or buildParsed rejects them through isInitialized.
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
 * Outer holder class with no state of its own; it only scopes the nested message and enum types.
 */
public final class CacheProto {

  /**
   * Its fields are set only by the builder, apart from cached string conversions and memo fields.
   */
  public static final class Manifest extends
      GeneratedMessageLite {
    /**
     * Shared empty instance, created with the no-init constructor so its fields stay null until
     * the static block at the end of the class runs initFields.
     */
    private static final Manifest DEFAULT_INSTANCE =
      new Manifest(true);
    public static Manifest getDefaultInstance() {
      return DEFAULT_INSTANCE; }
    public Manifest getDefaultInstanceForType() { return getDefaultInstance(); }
    public ManifestBuilder newBuilderForType() { return newBuilder(); }
    public ManifestBuilder toBuilder() { return newBuilder().mergeFrom(this); }

    // Use Manifest.newBuilder() to construct.
    private Manifest(ManifestBuilder builder) {
      super(builder);
    }

    /**
     * Used only for the default instance; it bypasses the builder, leaving fields unset until
     * initFields.
     */
    private Manifest(boolean noInit) {
    }

    /**
     * Parses the bytes into a builder, then buildParsed throws InvalidProtocolBufferException if
     * any page lacks its title; an empty array yields a manifest with no fields set.
     */
    public static Manifest parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }

    /**
     * Gives the default instance empty strings and an empty immutable list, so its getters return
     * values instead of null.
     */
    private void initFields() {
      name = "";
      pages = java.util.Collections.emptyList();
      url = "";
    }
    /**
     * Tri-state memo: -1 not yet checked, 0 invalid, 1 valid.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      // A manifest has no required fields of its own, so it is valid exactly when every page has a
      // title; with no pages it is valid.
      for (int i = 0; i < getPagesCount(); i++) {
        if (!getPages(i).isInitialized()) {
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
      // Computes and memoizes sizes first, including those of nested pages, so the length prefix
      // writeMessage emits for each page can come from the memo.
      getSerializedSize();
      // Fields are written in field-number order and only when present; pages have no presence
      // bit, so every list entry is written, and none when the list is empty.
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getNameBytes());
      }
      for (int i = 0; i < pages.size(); i++) {
        output.writeMessage(2, pages.get(i));
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(3, getUrlBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        // A string costs tag plus length prefix plus UTF-8 bytes; for example "ab" as field 1
        // takes 1 + 1 + 2 = 4 bytes.
        size += CodedOutputStream
          .computeBytesSize(1, getNameBytes());
      }
      for (int i = 0; i < pages.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, pages.get(i));
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(3, getUrlBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Presence bits of the built message: 0x1 name, 0x2 url. They differ from the builder's bits,
     * where 0x2 tracks page-list ownership and url uses 0x4.
     */
    private int bits;
    // optional string name = 1;
    private Object name;
    public boolean hasName() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    /**
     * name holds either a String or the raw ByteString read from the wire; the decoded String
     * replaces the bytes only when they are valid UTF-8, so invalid input is decoded again on
     * every call while the original bytes stay available for re-serialization.
     */
    public String getName() {
      Object ref = name;
      if (!(ref instanceof String)) {
        String s = ((ByteString) ref).toStringUtf8();
        if (Internal.isValidUtf8((ByteString) ref)) {
          name = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * Reverse conversion for serialization: a String is encoded once and the ByteString replaces
     * it, so later size computations and writes reuse it.
     */
    private ByteString getNameBytes() {
      Object ref = name;
      if (ref instanceof String) {
        ByteString b =
          ByteString.copyFromUtf8((String) ref);
        name = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // repeated PageRecord pages = 2;
    private java.util.List<PageRecord> pages;
    /**
     * Returns the stored list without copying; buildPartial leaves it unmodifiable, so callers
     * cannot add to it.
     */
    public java.util.List<PageRecord> getPagesList() {
      return pages;
    }
    public int getPagesCount() { return pages.size(); }
    public PageRecord getPages(int index) {
      return pages.get(index);
    }

    // optional string url = 3;
    private Object url;
    public boolean hasUrl() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    /**
     * Same lazy String/ByteString caching as getName.
     */
    public String getUrl() {
      Object ref = url;
      if (!(ref instanceof String)) {
        String s = ((ByteString) ref).toStringUtf8();
        if (Internal.isValidUtf8((ByteString) ref)) {
          url = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    private ByteString getUrlBytes() {
      Object ref = url;
      if (ref instanceof String) {
        ByteString b =
          ByteString.copyFromUtf8((String) ref);
        url = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static ManifestBuilder newBuilder() { return ManifestBuilder.create(); }

    /**
     * Collects field values and presence bits; buildPartial hands them to a new Manifest, and the
     * builder stays usable afterwards.
     */
    public static final class ManifestBuilder extends
        GeneratedMessageLite.Builder<Manifest, ManifestBuilder> {
      // Construct using com.renteren.cache.CacheProto.Manifest.newBuilder()
      private ManifestBuilder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static ManifestBuilder create() {
        return new ManifestBuilder();
      }

      /**
       * Copies by building a partial message and merging it into a fresh builder; this also
       * freezes this builder's page list, so the next addPages here copies it.
       */
      public ManifestBuilder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Manifest getDefaultInstanceForType() { return Manifest.getDefaultInstance(); }
      /**
       * Builds a partial message on every call just to check it, which also freezes the current
       * page list.
       */
      public boolean isInitialized() { return buildPartial().isInitialized(); }

      /**
       * Throws the library's uninitialized-message exception if any page lacks a title;
       * buildPartial alone never checks.
       */
      public Manifest build() {
        Manifest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Same check as build, converted to InvalidProtocolBufferException so parse callers see a
       * page without a title as a parse failure.
       */
      private Manifest buildParsed()
          throws InvalidProtocolBufferException {
        Manifest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
        }
        return result;
      }

      /**
       * Copies field references, not values, into the message; because the page list is then
       * shared, a later addPages on this builder must copy it rather than alter the built message.
       */
      public Manifest buildPartial() {
        Manifest result = new Manifest(this);
        int from_bitField0_ = bits;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.name = name;
        // Bit 0x2 here means the builder owns a mutable ArrayList; wrapping it and clearing the
        // bit hands it to the message, and ensurePagesIsMutable copies before the next change.
        if (((bits & 0x00000002) == 0x00000002)) {
          pages = java.util.Collections.unmodifiableList(pages);
          bits = (bits & ~0x00000002);
        }
        result.pages = pages;
        // The builder's url bit 0x4 moves to 0x2 in the message; for example builder bits 0x7
        // (name, owned pages, url) become message bits 0x3.
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        result.url = url;
        result.bits = to_bitField0_;
        return result;
      }

      /**
       * Set name and url overwrite, pages append; for example a builder with 2 pages merged with a
       * 3-page manifest holds 5. Merging the default instance changes nothing.
       */
      public ManifestBuilder mergeFrom(Manifest other) {
        if (other == Manifest.getDefaultInstance()) return this;
        if (other.hasName()) {
          setName(other.getName());
        }
        if (!other.pages.isEmpty()) {
          // With no local pages, the other message's unmodifiable list is shared directly and
          // marked not owned, so a later add copies it first.
          if (pages.isEmpty()) {
            pages = other.pages;
            bits = (bits & ~0x00000002);
          } else {
            ensurePagesIsMutable();
            pages.addAll(other.pages);
          }
        }
        if (other.hasUrl()) {
          setUrl(other.getUrl());
        }
        return this;
      }

      /**
       * Reads tags until input ends; each tag is (field number << 3) | wire type, so 10, 18 and 26
       * are fields 1, 2 and 3, all length-delimited. A repeated name or url tag overwrites the
       * earlier value; repeated page tags append.
       */
      public ManifestBuilder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input.
            case 0:
              return this;
            default: {
              // Unknown fields are skipped and not kept; skipField returns false on an end-group
              // tag, which ends this message.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            case 10: {
              bits |= 0x00000001;
              name = input.readBytes();
              break;
            }
            case 18: {
              // Each page is built with buildPartial, so a missing title does not fail here;
              // buildParsed checks later.
              PageRecord.PageRecordBuilder subBuilder = PageRecord.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addPages(subBuilder.buildPartial());
              break;
            }
            case 26: {
              bits |= 0x00000004;
              url = input.readBytes();
              break;
            }
          }
        }
      }

      /**
       * Builder bits: 0x1 name, 0x2 page list is a private mutable copy, 0x4 url.
       */
      private int bits;

      // optional string name = 1;
      private Object name = "";
      /**
       * Null is rejected; an empty string still counts as present and is serialized.
       */
      public ManifestBuilder setName(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bits |= 0x00000001;
        name = value;

        return this;
      }

      // repeated PageRecord pages = 2;
      private java.util.List<PageRecord> pages =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: the first change after construction, sharing or freezing copies the list
       * into a new ArrayList, and later changes reuse it until buildPartial clears the bit.
       */
      private void ensurePagesIsMutable() {
        if (!((bits & 0x00000002) == 0x00000002)) {
          pages = new java.util.ArrayList<PageRecord>(pages);
          bits |= 0x00000002;
         }
      }

      /**
       * Null pages are rejected, so serialization never meets a null element.
       */
      public ManifestBuilder addPages(PageRecord value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePagesIsMutable();
        pages.add(value);

        return this;
      }
      /**
       * Uses build(), so a page without a title throws here rather than at the manifest's build.
       */
      public ManifestBuilder addPages(
          PageRecord.PageRecordBuilder builderForValue) {
        ensurePagesIsMutable();
        pages.add(builderForValue.build());

        return this;
      }

      // optional string url = 3;
      private Object url = "";
      public ManifestBuilder setUrl(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bits |= 0x00000004;
        url = value;

        return this;
      }
    }

    static {
      // Runs after DEFAULT_INSTANCE is assigned and fills in its fields.
      DEFAULT_INSTANCE.initFields();
    }

    /**
     * Nested message with a required title and optional score, weight, hits and layer; it uses the
     * same builder, presence-bit and lazy-string scheme as Manifest, but its builder and message
     * bits line up one to one.
     */
    public static final class PageRecord extends
        GeneratedMessageLite {
      // Use PageRecord.newBuilder() to construct.
      private PageRecord(PageRecordBuilder builder) {
        super(builder);
      }

      private PageRecord(boolean noInit) {}

      private static final PageRecord DEFAULT_INSTANCE =
        new PageRecord(true);
      public static PageRecord getDefaultInstance() {
        return DEFAULT_INSTANCE; }
      public PageRecord getDefaultInstanceForType() { return getDefaultInstance(); }
      public PageRecordBuilder newBuilderForType() { return newBuilder(); }
      public PageRecordBuilder toBuilder() { return newBuilder().mergeFrom(this); }


      /**
       * Default values for an unset record, with FORE for layer to match its declared default.
       */
      private void initFields() {
        title = "";
        score = 0F;
        weight = 0F;
        hits = 0;
        layer = Layer.FORE;
      }
      private byte memoizedIsInitialized = -1;
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        // Only title is required; every other field may be absent.
        if (!hasTitle()) {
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
        // Presence decides what is written, not value: a score explicitly set to 0 is written, an
        // unset one is not.
        if (((bits & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, getTitleBytes());
        }
        if (((bits & 0x00000002) == 0x00000002)) {
          output.writeFloat(2, score);
        }
        if (((bits & 0x00000004) == 0x00000004)) {
          output.writeFloat(3, weight);
        }
        if (((bits & 0x00000008) == 0x00000008)) {
          output.writeInt32(4, hits);
        }
        if (((bits & 0x00000010) == 0x00000010)) {
          output.writeEnum(5, layer.getNumber());
        }
      }

      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bits & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeBytesSize(1, getTitleBytes());
        }
        if (((bits & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeFloatSize(2, score);
        }
        if (((bits & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeFloatSize(3, weight);
        }
        if (((bits & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream
            .computeInt32Size(4, hits);
        }
        if (((bits & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream
            .computeEnumSize(5, layer.getNumber());
        }
        memoizedSerializedSize = size;
        return size;
      }

      /**
       * Presence bits: 0x1 title, 0x2 score, 0x4 weight, 0x8 hits, 0x10 layer.
       */
      private int bits;
      // required string title = 1;
      private Object title;
      public boolean hasTitle() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      /**
       * Same lazy decode-and-cache rule as Manifest.getName.
       */
      public String getTitle() {
        Object ref = title;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          if (Internal.isValidUtf8((ByteString) ref)) {
            title = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      private ByteString getTitleBytes() {
        Object ref = title;
        if (ref instanceof String) {
          ByteString b =
            ByteString.copyFromUtf8((String) ref);
          title = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      // optional float score = 2;
      private float score;
      public boolean hasScore() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public float getScore() {
        return score;
      }

      // optional float weight = 3;
      private float weight;
      public boolean hasWeight() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public float getWeight() {
        return weight;
      }

      // optional int32 hits = 4;
      private int hits;
      public boolean hasHits() {
        return ((bits & 0x00000008) == 0x00000008);
      }
      public int getHits() {
        return hits;
      }

      // optional Layer layer = 5 [default = FORE];
      private Layer layer;
      public boolean hasLayer() {
        return ((bits & 0x00000010) == 0x00000010);
      }
      /**
       * A record built from a builder that was never given a layer returns FORE, even though
       * hasLayer is false.
       */
      public Layer getLayer() {
        return layer;
      }

      public static PageRecordBuilder newBuilder() { return PageRecordBuilder.create(); }

      public static final class PageRecordBuilder extends
          GeneratedMessageLite.Builder<PageRecord, PageRecordBuilder> {
        // Construct using com.renteren.cache.CacheProto.Manifest.PageRecord.newBuilder()
        private PageRecordBuilder() {
          maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
        }
        private static PageRecordBuilder create() {
          return new PageRecordBuilder();
        }

        public PageRecordBuilder clone() {
          return create().mergeFrom(buildPartial());
        }

        public PageRecord getDefaultInstanceForType() { return PageRecord.getDefaultInstance(); }
        public boolean isInitialized() { return buildPartial().isInitialized(); }

        public PageRecord build() {
          PageRecord result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Each presence bit keeps its position, so the builder bits pass through unchanged.
         */
        public PageRecord buildPartial() {
          PageRecord result = new PageRecord(this);
          int from_bitField0_ = bits;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.title = title;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.score = score;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.weight = weight;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.hits = hits;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.layer = layer;
          result.bits = to_bitField0_;
          return result;
        }

        /**
         * Only fields present in the other record overwrite this builder's values; absent ones
         * leave them as they are.
         */
        public PageRecordBuilder mergeFrom(PageRecord other) {
          if (other == PageRecord.getDefaultInstance()) return this;
          if (other.hasTitle()) {
            setTitle(other.getTitle());
          }
          if (other.hasScore()) {
            setScore(other.getScore());
          }
          if (other.hasWeight()) {
            setWeight(other.getWeight());
          }
          if (other.hasHits()) {
            setHits(other.getHits());
          }
          if (other.hasLayer()) {
            setLayer(other.getLayer());
          }
          return this;
        }

        /**
         * Floats are fixed 32-bit, wire type 5, so score is tag 21 = 2<<3|5 and weight is 29 =
         * 3<<3|5; hits and layer are varints, with tags 32 = 4<<3 and 40 = 5<<3.
         */
        public PageRecordBuilder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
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
                bits |= 0x00000001;
                title = input.readBytes();
                break;
              }
              case 21: {
                bits |= 0x00000002;
                score = input.readFloat();
                break;
              }
              case 29: {
                bits |= 0x00000004;
                weight = input.readFloat();
                break;
              }
              case 32: {
                bits |= 0x00000008;
                hits = input.readInt32();
                break;
              }
              // Numbers other than 0 and 1 map to null; such a value is read and dropped, leaving
              // layer and its presence bit unchanged.
              case 40: {
                int rawValue = input.readEnum();
                Layer value = Layer.valueOf(rawValue);
                if (value != null) {
                  bits |= 0x00000010;
                  layer = value;
                }
                break;
              }
            }
          }
        }

        /**
         * Same bit layout as the message's bits.
         */
        private int bits;

        // required string title = 1;
        private Object title = "";
        /**
         * Null is rejected; an empty title still counts as set and satisfies isInitialized.
         */
        public PageRecordBuilder setTitle(String value) {
          if (value == null) {
      throw new NullPointerException();
    }
    bits |= 0x00000001;
          title = value;

          return this;
        }

        // optional float score = 2;
        private float score;
        /**
         * Sets presence even for 0, so the value is serialized.
         */
        public PageRecordBuilder setScore(float value) {
          bits |= 0x00000002;
          score = value;

          return this;
        }

        // optional float weight = 3;
        private float weight;
        public PageRecordBuilder setWeight(float value) {
          bits |= 0x00000004;
          weight = value;

          return this;
        }

        // optional int32 hits = 4;
        private int hits;
        public PageRecordBuilder setHits(int value) {
          bits |= 0x00000008;
          hits = value;

          return this;
        }

        // optional Layer layer = 5 [default = FORE];
        private Layer layer = Layer.FORE;
        /**
         * Null is rejected so writeTo can call getNumber without a check.
         */
        public PageRecordBuilder setLayer(Layer value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bits |= 0x00000010;
          layer = value;

          return this;
        }
      }

      static {
        // Gives the default record its field values, including layer FORE.
        DEFAULT_INSTANCE.initFields();
      }
    }

    /**
     * Wire enum for a page's layer; the constructor's index argument is not stored, only the wire
     * number.
     */
    public enum Layer implements Internal.EnumLite {
      FORE(0, 0),
      BACK(1, 1),
      ;


      public final int getNumber() { return value; }

      /**
       * Maps wire numbers back to constants and returns null for any other number, which the
       * parser treats as absent.
       */
      public static Layer valueOf(int value) {
        switch (value) {
          case 0: return FORE;
          case 1: return BACK;
          default: return null;
        }
      }

      /**
       * Exposes valueOf through the library's EnumLiteMap lookup interface.
       */
      private static Internal.EnumLiteMap<Layer>
          NUMBER_PARSER =
              new Internal.EnumLiteMap<Layer>() {
          public Layer findValueByNumber(int number) {
            return Layer.valueOf(number);
          }
        };

      private final int value;

      private Layer(int index, int value) {
        this.value = value;
      }
    }
  }

}
