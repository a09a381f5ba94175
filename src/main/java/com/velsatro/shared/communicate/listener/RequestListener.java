/*
 * Callback that takes a RequestConfig and must return a RequestResult, unlike the void action and
 * context callbacks.
 */
package com.velsatro.shared.communicate.listener;

import com.velsatro.shared.communicate.config.RequestConfig;
import com.velsatro.shared.communicate.result.RequestResult;

public interface RequestListener {
    RequestResult onRequest(RequestConfig config);
}
