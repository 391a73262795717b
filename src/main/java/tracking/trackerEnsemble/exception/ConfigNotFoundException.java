/*
 * Checked exception with a message; the no-argument form stores an empty message.
 */
package tracking.trackerEnsemble.exception;

public class ConfigNotFoundException extends Exception {

  private final String msg;

  public ConfigNotFoundException() {
    this.msg = "";
  }

  public ConfigNotFoundException(String msg) {
    super(msg);
    this.msg = msg;
  }
}
