/*
 * Immutable holder of the base log tag, built through Builder; the tag is the empty string if
 * tag() is never called.
 */
package unnamed;

/**
 * 日志格式：日志输出所用的标签
 */
public final class LogFormatStrategy {
    public final String tag;

    private LogFormatStrategy(String tag) {
        this.tag = tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String tag = "";

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public LogFormatStrategy build() {
            return new LogFormatStrategy(tag);
        }
    }
}
