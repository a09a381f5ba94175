/*
 * Callback that receives a ContextResult, a result keyed by a context name.
 */
package com.velsatro.shared.communicate.listener;

import com.velsatro.shared.communicate.result.ContextResult;

public interface ContextListener {
    void onContext(ContextResult result);
}
