package io.selvedex.sdk.domain.model;

/** A server's reply: the HTTP status and the body. */
public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        // The body is printed in full, so a large reply makes a long string.
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
