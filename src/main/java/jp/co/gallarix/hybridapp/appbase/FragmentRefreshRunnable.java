package jp.co.gallarix.hybridapp.appbase;

/**
 * Reloads the start URL of the target fragment.
 * @hide
 */
public final class FragmentRefreshRunnable implements Runnable {
    /**
     * The action this runnable performs.
     */
    public final int mode;

    /**
     * The target fragment.
     */
    public final ContentsFragment fragment;

    /**
     * Constructor.
     *
     * @param fragment The target fragment.
     * @param mode  The action this runnable performs.
     */
    public FragmentRefreshRunnable(ContentsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Both branches do the same thing, so mode has no effect here. Each reloads the fragment's
        // current loadUrl through loadStartUrl.
        switch (mode) {
            case 0:
                this.fragment.loadStartUrl(this.fragment.loadUrl);
                break;
            default:
                this.fragment.loadStartUrl(this.fragment.loadUrl);
                break;
        }
    }
}
