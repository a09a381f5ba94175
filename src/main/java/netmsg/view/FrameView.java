/*
 * Marker interface that declares nothing beyond BaseView and only gives frame views their own
 * type.
 */
package netmsg.view;

import scanner.BaseView;

public interface FrameView extends BaseView {
}
