/*
 * Adapts a stream decoder to Glide's untyped ResourceDecoder. handles and decode cast the Object
 * source to InputStream and forward it, with the same options and size, to the wrapped decoder,
 * which does all the real work. The pool is stored but not touched by the code shown.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class StreamResourceDecoderWrapper implements ResourceDecoder {

    public final ResourceDecoder decoder;
    public final ArrayPool pool;

    public StreamResourceDecoderWrapper(ResourceDecoder decoder, ArrayPool pool) {
        this.decoder = decoder;
        this.pool = pool;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
        // The cast throws ClassCastException for any source that is not an InputStream, so this
        // wrapper only works where the sources are streams.
        return this.canDecodeStream((InputStream)source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        return this.decodeStream((InputStream)source, width, height, options);
    }

    public Resource decodeStream(InputStream source, int width, int height, Options options) throws IOException {
        return decoder.decode(source, width, height, options);
    }

    public boolean canDecodeStream(InputStream source, Options options) throws IOException {
        return decoder.handles(source, options);
    }

}
