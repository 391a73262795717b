/*
 * Base ensembler: keeps one box slot per tracker id, filled by setResult; subclasses fuse the
 * slots in ensemble into res and hand boxes back per tracker through getResult.
 */
package tracking.trackerEnsemble.impl;

import java.util.ArrayList;

public abstract class AbstractTrackerEnsembler implements TrackerEnsembler {

  protected final ArrayList<BoundingBox> bbs;

  protected BoundingBox res;

  protected int trackerNum;

  AbstractTrackerEnsembler(int trackerNum) {
    bbs = new ArrayList<BoundingBox>();
    // Slots are prefilled so setResult can replace by index; ids must run from 0 to trackerNum-1.
    for (int i = 0; i < trackerNum; i++) {
      bbs.add(new BoundingBox());
    }
    this.trackerNum = trackerNum;
  }

  public void setResult(int trackerId, BoundingBox bb) {
    this.bbs.set(trackerId, bb);
  }

  public abstract BoundingBox getResult(int trackerId);

  @Override
  public abstract void ensemble();

  public abstract void endTracking();
}
