package com.cepheuen.progresspageindicator;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr(){
        }

        public static final int dotGap = 2130968773;

        public static final int fillColor = 2130968816;

        public static final int radius = 2130969064;

        public static final int strokeColor = 2130969112;

        public static final int strokeRadius = 2130969113;
    }

    public static final class string {
        private string(){
        }

        public static final int app_name = 2131820594;
    }

    public static final class styleable {
        private styleable(){
        }

        public static final int[] ProgressPageIndicator = new int[]{com.cepheuen.progresspageindicator.R.attr.dotGap,
                com.cepheuen.progresspageindicator.R.attr.fillColor, com.cepheuen.progresspageindicator.R.attr.radius,
                com.cepheuen.progresspageindicator.R.attr.strokeColor, com.cepheuen.progresspageindicator.R.attr.strokeRadius};

        public static final int ProgressPageIndicator_dotGap = 0;

        public static final int ProgressPageIndicator_fillColor = 1;

        public static final int ProgressPageIndicator_radius = 2;

        public static final int ProgressPageIndicator_strokeColor = 3;

        public static final int ProgressPageIndicator_strokeRadius = 4;
    }
}
