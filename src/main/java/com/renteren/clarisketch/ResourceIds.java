package com.renteren.clarisketch;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] MenuCommand = R.styleable.MenuCommand;
        public static final int[] StrokeWidthBar = R.styleable.StrokeWidthBar;
    }
}
