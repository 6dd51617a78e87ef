package com.pribevia;

final class StyleAttrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
