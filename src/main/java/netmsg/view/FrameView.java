package netmsg.view;

/**
 * Declares no members of its own; implementers satisfy BaseView only.
 */
public interface FrameView extends BaseView {
}
