/*
 * Subclass of Glide's RequestOptions that adds nothing.
 */
package unnamed;

public final class GlideOptions extends com.bumptech.glide.request.RequestOptions {}
