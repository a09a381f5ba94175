/*
 * Pairs a page of items with its PageRequest; the constructor swaps a null list for an empty one,
 * so data starts out non-null.
 */
package com.velsatro.model;

import android.util.Pair;

import util.ListUtils;

import java.util.List;

public class PageResult<T> {
    public List<T> data;
    public PageRequest pageInfo;

    public static class PageRequest {
        public int offset;
        public int limit = 15;
        public int total;

        /**
         * With the defaults this gives [("limit","15"), ("offset","0")]; total is not sent.
         */
        public List<Pair<String, String>> toQueryParams() {
            return ListUtils.listOf(new Pair<>("limit", limit + ""),
                    new Pair<>("offset", offset + ""));
        }
    }

    public PageResult(List<T> data, PageRequest pageInfo) {
        this.data = data == null ? ListUtils.emptyList() : data;
        this.pageInfo = pageInfo;
    }
}
