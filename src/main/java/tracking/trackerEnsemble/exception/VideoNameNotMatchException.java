/*
 * Checked exception declaring no fields, constructors or methods of its own.
 */
package tracking.trackerEnsemble.exception;

public class VideoNameNotMatchException extends Exception {}
