package com.renteren.clarisketch;

public final class CustomStyleables {
    public static final class Styleable {
        public static final int[] MenuCommand = R.styleable.MenuCommand;
        public static final int[] PageSortingView = R.styleable.PageSortingView;
    }

    public static final class HintStyleable {
        public static final int[] Hint = R.styleable.Hint;
        public static final int[] MenuCommand = R.styleable.MenuCommand;
        public static final int[] QuestionDialog = R.styleable.QuestionDialog;
        public static final int[] RecStatus = R.styleable.RecStatus;
        public static final int[] ScrimInsetsView = R.styleable.ScrimInsetsView;
        public static final int[] PremiumFeatureView = R.styleable.PremiumFeatureView;
        public static final int[] PriceButton = R.styleable.PriceButton;
    }
}
