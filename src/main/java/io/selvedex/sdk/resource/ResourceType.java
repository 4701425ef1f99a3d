package io.selvedex.sdk.resource;

/** The kinds of app resource a picture can be loaded from, each with its URI prefix. */
public enum ResourceType {
    /**
     * A URI starting with this prefix names a drawable resource.
     */
    DRAWABLE("drawable://");

    public final String prefix;

    ResourceType(String prefix) {
        this.prefix = prefix;
    }
}
