/*
 * Wraps a ByteBuffer as a Glide DataRewinder so the same buffer can be read again from its start.
 * The nested Factory builds one rewinder per buffer, and rewindAndGet moves the position back to
 * zero before returning that same buffer.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements com.bumptech.glide.load.data.DataRewinder<ByteBuffer> {
    public final ByteBuffer buffer;

    public static class Factory implements com.bumptech.glide.load.data.DataRewinder.Factory<ByteBuffer> {


        public com.bumptech.glide.load.data.DataRewinder<ByteBuffer> createFetcher(ByteBuffer byteBuffer) {
            return new ByteBufferFetcher(byteBuffer);
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public com.bumptech.glide.load.data.DataRewinder<ByteBuffer> build(ByteBuffer byteBuffer) {
            return createFetcher(byteBuffer);
        }

    }

    public ByteBufferFetcher(ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
    }

    /**
     * Nothing is released or cleared here, so the buffer stays usable after cleanup.
     */
    @Override
    public void cleanup() {

    }
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }


}
