package coldfusion.runtime;

/**
 * A number that keeps the text it was made from.
 */
public interface CFNumber {
}
