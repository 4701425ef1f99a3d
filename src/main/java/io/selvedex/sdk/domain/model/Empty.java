package io.selvedex.sdk.domain.model;

/** The value of a success that carries none. */
public final class Empty {
    /**
     * The constructor is private, so this is the only instance and it can be compared by identity.
     */
    public static final Empty INSTANCE = new Empty();

    private Empty() {
    }
}
