/*
 * Holds a payment query's trade_state, which is public and also readable through getTradeState.
 */
package com.velsatro.model;

public class PayQueryResult {
    public String trade_state;

    public String getTradeState() {
        return trade_state;
    }
}
