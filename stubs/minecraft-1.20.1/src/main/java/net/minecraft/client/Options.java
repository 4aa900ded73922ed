// Stand-in for Minecraft 1.20.1's Options (SRG member names), written from the mod's callers; defaults
// are vanilla's.
package net.minecraft.client;

/**
 * Holds a few client settings at vanilla's defaults. Unlike vanilla, nothing is loaded from or
 * saved to options.txt, and the key list starts with only the forward key. The camera type has no
 * setter, so it stays first person.
 */
public class Options {
    /** hideGui */
    public boolean f_92062_;
    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    /** keyMappings: every registered key (a launcher appends the mods' keys). */
    public KeyMapping[] f_92059_ = {f_92085_};
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("options.vsync", true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit", 120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("options.simulationDistance", 12);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0D);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Boolean> m_231817_() { return enableVsync; }
    public OptionInstance<Integer> m_232035_() { return framerateLimit; }
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }
    public OptionInstance<Double> m_232018_() { return entityDistanceScaling; }
    public OptionInstance<CloudStatus> m_232050_() { return cloudStatus; }
    public OptionInstance<Boolean> m_231830_() { return bobView; }

    /** getCameraType */
    public CameraType m_92176_() { return cameraType; }
}
