/*
 * Config subtype that adds no fields; it is the argument type of RequestListener.onRequest.
 */
package com.velsatro.shared.communicate.config;

public class RequestConfig extends Config {
}
