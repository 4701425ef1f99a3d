package io.selvedex.sdk.core;

/** Holds the SDK's parts; AppComponent is the one implementation. */
public interface ComponentContainer {

    /** The parts could not be built. */
    class ContainerException extends Exception {
        /**
         * Checked, so callers must handle a failed build.
         */
        public ContainerException(String message) {
            super(message);
        }
    }
}
