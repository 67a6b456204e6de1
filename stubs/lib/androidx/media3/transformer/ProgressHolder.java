// Replacement of media3-transformer's ProgressHolder (androidx.media3:media3-transformer is not served
// by this registry): the holder that Transformer.getProgress fills with a percentage.
package androidx.media3.transformer;

public final class ProgressHolder {

    /** The progress in percent, 0 to 100; valid when getProgress returned PROGRESS_STATE_AVAILABLE. */
    public int progress;

    public ProgressHolder() {
    }
}
