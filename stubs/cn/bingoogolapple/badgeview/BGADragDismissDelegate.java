// Stands in for BGABadgeView's drag-dismiss callback (not served).
package cn.bingoogolapple.badgeview;

public interface BGADragDismissDelegate {
    void onDismiss(BGABadgeable badgeable);
}
