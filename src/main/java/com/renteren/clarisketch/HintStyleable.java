package com.renteren.clarisketch;

public final class HintStyleable {
    public static final int[] DrawingSeekBar = R.styleable.DrawingSeekBar;
}
