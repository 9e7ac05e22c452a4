package com.tencent.http;

public class HttpResponse {

    /**
     * Answer of the mixing API: code and merge_code are 0 on success.
     */
    public static class MergeStream {
        public int code;
        public String message;
        public int merge_code;
    }
}
