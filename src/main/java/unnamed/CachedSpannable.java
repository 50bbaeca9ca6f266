/*
 * Declares an abstract Spannable whose only shown member is TextParams, a set of text measurement
 * settings: a TextPaint plus text direction, break strategy and hyphenation frequency. On SDK 29
 * and above the settings are also wrapped in a platform PrecomputedText.Params. Its Builder fills
 * in version-dependent defaults before build. matches decides whether two settings measure text
 * the same way, and equals, hashCode and toString work from the same paint attributes. Every
 * branch tests Build.VERSION.SDK_INT, so the same inputs can give different results on different
 * devices.
 */
package unnamed;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/**
 * Abstract: implementers supply every Spannable method, and this class adds only the nested
 * TextParams.
 */
public abstract class CachedSpannable implements Spannable {
    public static final class TextParams {
        /**
         * Set only on SDK 29 and above and null otherwise, so readers must check for null on older
         * devices.
         */
        public final PrecomputedText.Params params;
        public final TextPaint textPaint;
        public final TextDirectionHeuristic textDirection;
        public final int breakStrategy;
        public final int hyphenationFrequency;

        /**
         * Builder class for creating new TextParams.
         */
        public static class Builder {
            /**
             * The paint is fixed at construction; the other three fields can change through the
             * setters, or directly because they are public.
             */
            public final TextPaint textPaint;
            public TextDirectionHeuristic textDirection;
            public int breakStrategy;
            public int hyphenationFrequency;

            /**
             * Builder constructor
             *
             * @param paint the paint to be used to draw the text
             */
            public Builder(TextPaint paint) {
                textPaint = paint;
                // On SDK 23 and above the defaults are high-quality breaking with normal
                // hyphenation; below that, simple breaking and no hyphenation, so build() gives
                // different params for the same paint on an old device.
                if (Build.VERSION.SDK_INT >= 23) {
                    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                } else {
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
                    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
                }
                // The direction defaults to first-strong with a left-to-right fallback, whatever
                // the SDK.
                textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * Set the break strategy.
             */
            public Builder setBreakStrategy(int strategy) {
                breakStrategy = strategy;
                return this;
            }

            /**
             * Set the hyphenation frequency.
             */
            public Builder setHyphenationFrequency(int frequency) {
                hyphenationFrequency = frequency;
                return this;
            }

            /**
             * Set the text direction heuristic
             */
            public Builder setTextDirection(TextDirectionHeuristic textDir) {
                textDirection = textDir;
                return this;
            }

            /**
             * Build the {@link TextParams}
             *
             * @return the layout parameter
             */
            public TextParams build() {
                // Each call creates a new TextParams from the current builder values, so one
                // builder can produce several params if setters are called in between.
                return new TextParams(textPaint, textDirection, breakStrategy, hyphenationFrequency);
            }
        }

        /**
         * Constructor
         *
         * @param textPaint              the base paint used for building the text
         * @param textDir                the text direction
         * @param strategy               the measuring strategy
         * @param frequency              the hyphenation frequency
         */
        public TextParams(TextPaint textPaint, TextDirectionHeuristic textDir, int strategy, int frequency) {
            // The builder settings are applied to the platform object only from SDK 29; on SDK 28
            // and below the fields still hold the values but params stays null.
            if (Build.VERSION.SDK_INT >= 29) {
                this.params = new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(strategy).setHyphenationFrequency(frequency).setTextDirection(textDir).build();
            } else {
                this.params = null;
            }
            this.textPaint = textPaint;
            this.textDirection = textDir;
            this.breakStrategy = strategy;
            this.hyphenationFrequency = frequency;
        }

        /**
         * Returns the text direction algorithm.
         */
        public TextDirectionHeuristic getTextDirection() {
            return textDirection;
        }

        /**
         * Copies every setting from an existing platform Params; below SDK 29 the reference is
         * dropped, so params is null, as in the other constructor.
         */
        public TextParams(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            this.params = Build.VERSION.SDK_INT < 29 ? null : params;
        }

        /**
         * Returns the break strategy used for measuring text.
         */
        public int getBreakStrategy() {
            return breakStrategy;
        }

        /**
         * Returns the hyphenation frequency.
         */
        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }

        /**
         * Check if two {@link TextParams} can be used in the same text.
         * <p>
         * Two {@link TextParams} can be used in the same text if the text can be measured in one pass.
         *
         * @param other other param
         * @return true if two Parameters can measure same text in one pass.
         */
        public boolean matches(TextParams other) {
            // Break strategy and hyphenation frequency are compared only on SDK 23 and above; on
            // older devices two params that differ only in these still match.
            if (Build.VERSION.SDK_INT >= 23) {
                if (breakStrategy != other.getBreakStrategy()) {
                    return false;
                }

                if (hyphenationFrequency != other.getHyphenationFrequency()) {
                    return false;
                }
            }

            // Floats are compared with !=, so a text size of 14.0 against 14.5 fails the match,
            // and a NaN value never matches, not even itself.
            if (textPaint.getTextSize() != other.getTextPaint().getTextSize()) {
                return false;
            }

            if (textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
                return false;
            }

            if (textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
                return false;
            }

            if (textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
                return false;
            }


            // TextUtils.equals treats two null feature settings as equal.
            if (!TextUtils.equals(textPaint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
                return false;
            }

            if (textPaint.getFlags() != other.getTextPaint().getFlags()) {
                return false;
            }

            // Checking Locale
            if (Build.VERSION.SDK_INT >= 24) {
                // On SDK 24 and above the whole locale list must be equal; below that only the
                // single text locale is compared.
                if (!textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else {
                if (!textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                    return false;
                }
            }

            // Two null typefaces match; a null typeface against a non-null one does not.
            if (textPaint.getTypeface() == null) {
                if (other.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else {
                if (!textPaint.getTypeface().equals(other.getTextPaint().getTypeface())) {
                    return false;
                }
            }

            // Reached only when every checked attribute agrees; the text direction is not part of
            // this test.
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof TextParams)) {
                return false;
            }

            final TextParams other = (TextParams) o;
            // equals is matches plus the text direction, compared by reference, so two params that
            // differ only in direction match but are not equal.
            return matches(other) && textDirection == other.getTextDirection();
        }

        @Override
        public int hashCode() {
            // Hashes the paint attributes together with direction, break strategy and hyphenation
            // frequency, using the locale list on SDK 24 and above and the single locale below
            // that.
            if (Build.VERSION.SDK_INT >= 24) {
                return ObjectsCompat.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(), textPaint.getLetterSpacing(),
                        textPaint.getFlags(), textPaint.getTextLocales(),
                        textPaint.getTypeface(), textPaint.isElegantTextHeight(),
                        textDirection, breakStrategy, hyphenationFrequency
                );
            } else {
                return ObjectsCompat.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getLetterSpacing(),
                        textPaint.getFlags(),
                        textPaint.getTextLocale(),
                        textPaint.getTypeface(),
                        textPaint.isElegantTextHeight(),
                        textDirection, breakStrategy, hyphenationFrequency
                );
            }
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=" + textPaint.getTextSize());
            builder.append(", textScaleX=" + textPaint.getTextScaleX());
            builder.append(", textSkewX=" + textPaint.getTextSkewX());
            builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
            builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());

            if (Build.VERSION.SDK_INT >= 24) {
                builder.append(", textLocale=" + textPaint.getTextLocales());
            } else {
                builder.append(", textLocale=" + textPaint.getTextLocale());
            }
            builder.append(", typeface=" + textPaint.getTypeface());
            // Variation settings are printed only on SDK 26 and above, just as the locale line
            // above shows the list or the single locale depending on SDK 24.
            if (Build.VERSION.SDK_INT >= 26) {
                builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
            }

            builder.append(", textDir=" + textDirection);
            builder.append(", breakStrategy=" + breakStrategy);
            builder.append(", hyphenationFrequency=" + hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }

        /**
         * Return the text paint used for text measurement.
         */
        public TextPaint getTextPaint() {
            return textPaint;
        }
    }
}
