package unnamed;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * 标题栏图标的 Glide 目标（原始类型，子类以 onResourceReady(Object, Transition) 接收 Drawable）
 */
public abstract class DrawableTarget extends CustomTarget {
}
