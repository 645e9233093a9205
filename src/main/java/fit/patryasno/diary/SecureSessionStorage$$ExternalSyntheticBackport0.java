/*
 * Declares an empty public final class with no fields or methods.
 */
package fit.patryasno.diary;

public final class SecureSessionStorage$$ExternalSyntheticBackport0 {
}
