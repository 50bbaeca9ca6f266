package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StreamResourceDecoderWrapper implements ResourceDecoder {

    public final StreamResourceDecoder decoder;
    public final ByteArrayPool pool;

    public StreamResourceDecoderWrapper(StreamResourceDecoder decoder, ByteArrayPool pool) {
        this.decoder = decoder;
        this.pool = pool;
    }

    @Override
    public boolean canDecode(Object source, DecodeOptions options) throws IOException {
        return this.canDecodeStream((InputStream)source, options);
    }

    @Override
    public DecodedResource decode(Object source, int width, int height, DecodeOptions options) throws IOException {
        return this.decodeStream((InputStream)source, width, height, options);
    }

    public DecodedResource decodeStream(InputStream source, int width, int height, DecodeOptions options) throws IOException {
        return decoder.decode(source, width, height, options);
    }

    public boolean canDecodeStream(InputStream source, DecodeOptions options) throws IOException {
        return decoder.canDecode(source, options);
    }

}
