package core;

/**
 * Names a set of segments in the segmentation server's answer, e.g. "PUBLISHER".
 */
public final class SegmentationSpec {
    public final String name;

    private SegmentationSpec(String name) {
        this.name = name;
    }

    /**
     * Specs are matched by name, so two specs created with the same name select the same set.
     */
    public static SegmentationSpec create(String name) {
        return new SegmentationSpec(name);
    }
}
