package unnamed;

import java.io.File;

/**
 * The overwrite decision for one target file: a missing target is always installed; an existing
 * one according to the mode.
 */
public class TargetCheck {

    public static final int OVERWRITE_ALWAYS = 0;
    public static final int OVERWRITE_NEVER = 1;
    /** Overwrite only a target older than the source. */
    public static final int OVERWRITE_OLDER = 2;

    private final int mode;
    private String targetPath;
    private long sourceTime = -1;
    private String reason = "";

    public TargetCheck(int mode) {
        this.mode = mode;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setSourceTime(long sourceTime) {
        this.sourceTime = sourceTime;
    }

    public boolean shouldInstall() {
        File target = new File(targetPath);
        if (!target.exists()) {
            reason = "target does not exist";
            return true;
        }
        if (mode == OVERWRITE_NEVER) {
            reason = "existing file is never overwritten";
            return false;
        }
        if (mode == OVERWRITE_OLDER && sourceTime >= 0 && target.lastModified() >= sourceTime) {
            reason = "existing file is not older than the source";
            return false;
        }
        reason = "existing file is overwritten";
        return true;
    }

    /** Why the last shouldInstall gave its answer. */
    public String getReason() {
        return reason;
    }
}
