package io.selvedex.sdk.domain.model;

/** A clicked remote push, with the deep link it opens. */
public class RemotePush {
    public final String deeplinkUrl;

    public RemotePush(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    @Override
    public String toString() {
        // Prints the deep link in full.
        return "RemotePush{deeplinkUrl=" + deeplinkUrl + "}";
    }
}
