/*
 * Glide asset fetcher that opens an asset path as an AssetFileDescriptor through
 * AssetManager.openFd and closes that descriptor again afterwards. The inherited fetcher passes
 * its manager and path to loadResource and hands the loaded descriptor back to close.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.bumptech.glide.load.data.AssetPathFetcher;

import java.io.IOException;

/**
 * A simple class for providing the ability to retrieve {@link AssetFileDescriptor} objects from an android app's file assets.
 */
public class AssetFileDescriptorLoader extends AssetPathFetcher<AssetFileDescriptor> {
    public AssetFileDescriptorLoader(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override
    public Class<AssetFileDescriptor> getDataClass() {
        return AssetFileDescriptor.class;
    }

    @Override
    public void close(AssetFileDescriptor data) throws IOException {
        closeDescriptor(data);
    }

    @Override
    public AssetFileDescriptor loadResource(AssetManager assetManager, String path) throws IOException {
        // openFd works only for assets stored uncompressed in the APK; for a compressed asset it
        // throws an IOException.
        return assetManager.openFd(path);
    }

    /**
     * close delegates here, so any IOException from closing the descriptor propagates to whoever
     * called close.
     */
    public void closeDescriptor(AssetFileDescriptor assetFileDescriptor) throws IOException {
        assetFileDescriptor.close();
    }
}
