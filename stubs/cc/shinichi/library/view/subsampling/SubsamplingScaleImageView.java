// Stand-in for BigImageViewPager's SubsamplingScaleImageView (only its image event listener).
package cc.shinichi.library.view.subsampling;

public class SubsamplingScaleImageView {
    public interface OnImageEventListener {
        void onReady();
        void onImageLoaded();
        void onPreviewLoadError(Exception e);
        void onImageLoadError(Exception e);
        void onTileLoadError(Exception e);
        void onPreviewReleased();
    }
}
