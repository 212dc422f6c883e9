package com.mivorio.dev614087.app999747;

// The attribute arrays the custom views read, by index (aapt orders R.styleable by attribute id).
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class Styleable {
        // 0 adjust (flags width=1, height=2), 1 heightRatio, 2 parentId, 3 widthRatio
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
