package unnamed;

/**
 * An expander that asks a TargetCheck before it writes each file.
 */
public interface TargetCheckable {

    void setTargetCheck(TargetCheck check);
}
