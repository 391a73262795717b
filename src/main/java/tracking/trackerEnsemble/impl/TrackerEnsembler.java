/*
 * Declares ensemble, the step each implementation uses to fuse stored boxes.
 */
package tracking.trackerEnsemble.impl;

public interface TrackerEnsembler {

  public void ensemble();
}
