package unnamed;

import cc.shinichi.library.view.subsampling.SubsamplingScaleImageView;

/**
 * No-op base for image events, so subclasses override only the callbacks they need.
 */
public abstract class ImageEventAdapter implements SubsamplingScaleImageView.OnImageEventListener {
    @Override
    public void a(Exception e) {
    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    @Override
    public void d(Exception e) {
    }

    @Override
    public void f(Exception e) {
    }
}
