package com.renteren.cache;

import com.google.a.d;
import com.google.a.e;
import com.google.a.f;
import com.google.a.g;
import com.google.a.h;
import com.google.a.k;

public final class CacheProto {

  public static final class Manifest extends
      f {
    private static final Manifest DEFAULT_INSTANCE =
      new Manifest(true);
    public static Manifest getDefaultInstance() {
      return DEFAULT_INSTANCE; }

    // Use Manifest.newBuilder() to construct.
    private Manifest(ManifestBuilder builder) {
      super(builder);
    }

    private Manifest(boolean noInit) {
    }

    public static Manifest parseFrom(byte[] data)
        throws h {
      return ((ManifestBuilder) newBuilder().a(data)).buildParsed();
    }

    private void initFields() {
      name = "";
      pages = java.util.Collections.emptyList();
      url = "";
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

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
    public void a(d output)
        throws java.io.IOException {
      b();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.a(1, getNameBytes());
      }
      for (int i = 0; i < pages.size(); i++) {
        output.a(2, pages.get(i));
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.a(3, getUrlBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    @Override
    public int b() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += d
          .b(1, getNameBytes());
      }
      for (int i = 0; i < pages.size(); i++) {
        size += d
          .b(2, pages.get(i));
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += d
          .b(3, getUrlBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    private int bits;
    // optional string name = 1;
    private Object name;
    public boolean hasName() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public String getName() {
      Object ref = name;
      if (!(ref instanceof String)) {
        String s = ((com.google.a.b_2) ref).c();
        if (g.a((com.google.a.b_2) ref)) {
          name = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    private com.google.a.b_2 getNameBytes() {
      Object ref = name;
      if (ref instanceof String) {
        com.google.a.b_2 b =
          com.google.a.b_2.a((String) ref);
        name = b;
        return b;
      } else {
        return (com.google.a.b_2) ref;
      }
    }

    // repeated PageRecord pages = 2;
    private java.util.List<PageRecord> pages;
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
    public String getUrl() {
      Object ref = url;
      if (!(ref instanceof String)) {
        String s = ((com.google.a.b_2) ref).c();
        if (g.a((com.google.a.b_2) ref)) {
          url = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    private com.google.a.b_2 getUrlBytes() {
      Object ref = url;
      if (ref instanceof String) {
        com.google.a.b_2 b =
          com.google.a.b_2.a((String) ref);
        url = b;
        return b;
      } else {
        return (com.google.a.b_2) ref;
      }
    }

    public static ManifestBuilder newBuilder() { return ManifestBuilder.create(); }

    public static final class ManifestBuilder extends
        f.a_2 {
      // Construct using com.renteren.cache.CacheProto.Manifest.newBuilder()
      private ManifestBuilder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static ManifestBuilder create() {
        return new ManifestBuilder();
      }

      public ManifestBuilder clone() {
        return create().mergeManifest(buildPartial());
      }

      // Entry points the message library calls for copying and parsing.
      @Override
      public com.google.a.a_2.a_3 a() {
        return clone();
      }

      @Override
      public com.google.a.a_2.a_3 a(com.google.a.c input, e extensionRegistry) {
        return mergeFrom(input, extensionRegistry);
      }

      @Override
      public f.a_2 b() {
        return clone();
      }

      @Override
      public k.a_2 b(com.google.a.c input, e extensionRegistry) {
        return mergeFrom(input, extensionRegistry);
      }

      public Manifest build() {
        Manifest result = buildPartial();
        if (!result.isInitialized()) {
          throw a((k) result);
        }
        return result;
      }

      private Manifest buildParsed()
          throws h {
        Manifest result = buildPartial();
        if (!result.isInitialized()) {
          throw a(
            (k) result).a();
        }
        return result;
      }

      public Manifest buildPartial() {
        Manifest result = new Manifest(this);
        int from_bitField0_ = bits;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.name = name;
        if (((bits & 0x00000002) == 0x00000002)) {
          pages = java.util.Collections.unmodifiableList(pages);
          bits = (bits & ~0x00000002);
        }
        result.pages = pages;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        result.url = url;
        result.bits = to_bitField0_;
        return result;
      }

      public ManifestBuilder mergeManifest(Manifest other) {
        if (other == Manifest.getDefaultInstance()) return this;
        if (other.hasName()) {
          setName(other.getName());
        }
        if (!other.pages.isEmpty()) {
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

      public ManifestBuilder mergeFrom(
          com.google.a.c input,
          e extensionRegistry) {
        while (true) {
          int tag = input.a();
          switch (tag) {
            case 0:
              return this;
            default: {
              if (!a(input, extensionRegistry, tag)) {
                return this;
              }
              break;
            }
            case 10: {
              bits |= 0x00000001;
              name = input.f();
              break;
            }
            case 18: {
              PageRecord.PageRecordBuilder subBuilder = PageRecord.newBuilder();
              input.a(subBuilder, extensionRegistry);
              addPages(subBuilder.buildPartial());
              break;
            }
            case 26: {
              bits |= 0x00000004;
              url = input.f();
              break;
            }
          }
        }
      }

      private int bits;

      // optional string name = 1;
      private Object name = "";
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
      private void ensurePagesIsMutable() {
        if (!((bits & 0x00000002) == 0x00000002)) {
          pages = new java.util.ArrayList<PageRecord>(pages);
          bits |= 0x00000002;
         }
      }

      public ManifestBuilder addPages(PageRecord value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePagesIsMutable();
        pages.add(value);

        return this;
      }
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
      DEFAULT_INSTANCE.initFields();
    }

    public static final class PageRecord extends
        f {
      // Use PageRecord.newBuilder() to construct.
      private PageRecord(PageRecordBuilder builder) {
        super(builder);
      }

      private PageRecord(boolean noInit) {}

      private static final PageRecord DEFAULT_INSTANCE =
        new PageRecord(true);
      public static PageRecord getDefaultInstance() {
        return DEFAULT_INSTANCE; }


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

        if (!hasTitle()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void a(d output)
          throws java.io.IOException {
        b();
        if (((bits & 0x00000001) == 0x00000001)) {
          output.a(1, getTitleBytes());
        }
        if (((bits & 0x00000002) == 0x00000002)) {
          output.a(2, score);
        }
        if (((bits & 0x00000004) == 0x00000004)) {
          output.a(3, weight);
        }
        if (((bits & 0x00000008) == 0x00000008)) {
          output.a(4, hits);
        }
        if (((bits & 0x00000010) == 0x00000010)) {
          output.b(5, layer.getNumber());
        }
      }

      private int memoizedSerializedSize = -1;
      @Override
      public int b() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bits & 0x00000001) == 0x00000001)) {
          size += d
            .b(1, getTitleBytes());
        }
        if (((bits & 0x00000002) == 0x00000002)) {
          size += d
            .b(2, score);
        }
        if (((bits & 0x00000004) == 0x00000004)) {
          size += d
            .b(3, weight);
        }
        if (((bits & 0x00000008) == 0x00000008)) {
          size += d
            .c(4, hits);
        }
        if (((bits & 0x00000010) == 0x00000010)) {
          size += d
            .d(5, layer.getNumber());
        }
        memoizedSerializedSize = size;
        return size;
      }

      private int bits;
      // required string title = 1;
      private Object title;
      public boolean hasTitle() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public String getTitle() {
        Object ref = title;
        if (!(ref instanceof String)) {
          String s = ((com.google.a.b_2) ref).c();
          if (g.a((com.google.a.b_2) ref)) {
            title = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      private com.google.a.b_2 getTitleBytes() {
        Object ref = title;
        if (ref instanceof String) {
          com.google.a.b_2 b =
            com.google.a.b_2.a((String) ref);
          title = b;
          return b;
        } else {
          return (com.google.a.b_2) ref;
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
      public Layer getLayer() {
        return layer;
      }

      public static PageRecordBuilder newBuilder() { return PageRecordBuilder.create(); }

      public static final class PageRecordBuilder extends
          f.a_2 {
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
          return create().mergePageRecord(buildPartial());
        }

        // Entry points the message library calls for copying and parsing.
        @Override
        public com.google.a.a_2.a_3 a() {
          return clone();
        }

        @Override
        public com.google.a.a_2.a_3 a(com.google.a.c input, e extensionRegistry) {
          return mergeFrom(input, extensionRegistry);
        }

        @Override
        public f.a_2 b() {
          return clone();
        }

        @Override
        public k.a_2 b(com.google.a.c input, e extensionRegistry) {
          return mergeFrom(input, extensionRegistry);
        }

        public PageRecord build() {
          PageRecord result = buildPartial();
          if (!result.isInitialized()) {
            throw a((k) result);
          }
          return result;
        }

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

        public PageRecordBuilder mergePageRecord(PageRecord other) {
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

        public PageRecordBuilder mergeFrom(
            com.google.a.c input,
            e extensionRegistry) {
          while (true) {
            int tag = input.a();
            switch (tag) {
              case 0:
                return this;
              default: {
                if (!a(input, extensionRegistry, tag)) {
                  return this;
                }
                break;
              }
              case 10: {
                bits |= 0x00000001;
                title = input.f();
                break;
              }
              case 21: {
                bits |= 0x00000002;
                score = input.c();
                break;
              }
              case 29: {
                bits |= 0x00000004;
                weight = input.c();
                break;
              }
              case 32: {
                bits |= 0x00000008;
                hits = input.d();
                break;
              }
              case 40: {
                int rawValue = input.g();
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

        private int bits;

        // required string title = 1;
        private Object title = "";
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
        DEFAULT_INSTANCE.initFields();
      }
    }

    public enum Layer {
      FORE(0, 0),
      BACK(1, 1),
      ;


      public final int getNumber() { return value; }

      public static Layer valueOf(int value) {
        switch (value) {
          case 0: return FORE;
          case 1: return BACK;
          default: return null;
        }
      }

      private static g.a_2<Layer>
          NUMBER_PARSER =
              new g.a_2<Layer>() {
          public Layer a(int number) {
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
