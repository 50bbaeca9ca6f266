/*
 * Gives empty bodies for the SubsamplingScaleImageView image-event callbacks, so a subclass
 * overrides only the events it needs. Load errors are dropped unless a subclass overrides them.
 */
package unnamed;

import cc.shinichi.library.view.subsampling.SubsamplingScaleImageView;

public abstract class ImageEventAdapter implements SubsamplingScaleImageView.OnImageEventListener {
    @Override
    public void onImageLoadError(Exception e) {
    }

    @Override
    public void onImageLoaded() {

    }

    @Override
    public void onPreviewReleased() {

    }

    @Override
    public void onPreviewLoadError(Exception e) {
    }

    @Override
    public void onTileLoadError(Exception e) {
    }
}
