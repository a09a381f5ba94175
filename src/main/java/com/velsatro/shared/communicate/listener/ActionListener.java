/*
 * Callback that receives an ActionResult, a result keyed by an action name.
 */
package com.velsatro.shared.communicate.listener;

import com.velsatro.shared.communicate.result.ActionResult;

public interface ActionListener {
    void onAction(ActionResult result);
}
